// Stand-in for the Parse push service, whose backend is gone: it logs the channel it subscribes
// or unsubscribes under its tag.
package com.parse;

import android.util.Log;

public class ParsePush {
    private static final String TAG = "ParsePush";

    public static void subscribeInBackground(String channel) {
        Log.d(TAG, "subscribe " + channel);
    }

    public static void unsubscribeInBackground(String channel) {
        Log.d(TAG, "unsubscribe " + channel);
    }
}
