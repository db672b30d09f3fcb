// Stand-in for the Crashlytics crash-reporting service (not served here): it only writes what it
// is given to android.util.Log under its own tag.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(Log.DEBUG, TAG, priority + " " + tag + ": " + msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.d(TAG, "exception", throwable);
    }
}
