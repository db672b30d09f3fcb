// Stand-in for the Facebook SDK (a sign-in and sharing service that cannot be used here): only
// the members the app calls. The sign-in and share screens are activities started for a result;
// their answer comes back through the activity's onActivityResult and the CallbackManager.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** The "me" request answers, on the main thread, with the profile the sign-in screen gave. */
public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = accessToken == null ? null : accessToken.getProfile();
                if (profile == null || accessToken.isExpired()) {
                    callback.onCompleted(null, new GraphResponse(new FacebookRequestError("No profile for this session")));
                } else {
                    callback.onCompleted(profile, new GraphResponse(null));
                }
            }
        });
    }
}
