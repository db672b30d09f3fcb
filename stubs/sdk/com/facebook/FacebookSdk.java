// Stand-in for the Facebook SDK (a sign-in and sharing service that cannot be used here): only
// the members the app calls. The sign-in and share screens are activities started for a result;
// their answer comes back through the activity's onActivityResult and the CallbackManager.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
