/*
 * Holds one Volley request queue, built on the application context with a disk cache in the app's
 * cache directory and started once, which callers share through addToRequestQueue. Ranking calls
 * build their URL with rankingUrl. It signs each call with the SHA-1 of the current time in
 * milliseconds followed by a key from resources, and adds the language and the player's Facebook
 * id. getFriendList and RankingSingleton.retrieveRankings fill RankingSingleton from the responses
 * and announce it with local broadcasts. Their failures only go to LOG_ERROR.
 */
package classes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;

import es.lannerio.after.PointsFriendsFragment;
import es.lannerio.after.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Cola única de peticiones de Volley, sobre el contexto de la aplicación, y la firma de las
 * llamadas a la API.
 */
public class NetworkSingleton {
    private static final String TAG = NetworkSingleton.class.getSimpleName();
    private static NetworkSingleton mInstance;
    private final RequestQueue mRequestQueue;

    // Los rankings se piden sin avisar al usuario: un fallo solo se registra
    static final Response.ErrorListener LOG_ERROR = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error goes to the crash log and the debug log, and the empty-string prefix turns
            // a null message into text.
            Crashlytics.logException(error);
            Log.d(TAG, "" + error.getMessage());
        }
    };

    private NetworkSingleton(Context context) {
        // The application context is kept, so the singleton holds no Activity beyond its life.
        Context appContext = context.getApplicationContext();
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // A RequestQueue built with its constructor does not run requests until it is started.
        mRequestQueue.start();
    }

    public static synchronized NetworkSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    /**
     * SHA-1 en hexadecimal (minúsculas) del texto: s = sha1(st + sign_key).
     */
    public static String sha1(String text) {
        try {
            // Every Java platform must provide SHA-1, so the catch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Gives two lowercase hex digits per byte, with a leading zero and negative bytes
                // taken as unsigned: 20 bytes give 40 characters, as in the test value for "abc".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL firmada de una llamada de rankings del jugador con la sesión abierta.
     */
    static String rankingUrl(Context context, String call, String language) {
        // The same value is signed and sent as st, so that s = sha1(st + sign_key) holds for the
        // pair the server receives.
        long timestamp = System.currentTimeMillis();
        String sign = sha1(timestamp + context.getResources().getString(R.string.sign_key));
        return "https://api.books-app.example/api/" + call + "?&idioma=" + language
                + "&st=" + timestamp
                + "&s=" + sign
                + "&FBid=" + User.getInstance().getFbid();
    }

    /**
     * Descarga el ranking de amigos del jugador en RankingSingleton y avisa a PointsFriendsFragment.
     */
    public static void getFriendList(final Context context, String language, String tag) {
        String url = rankingUrl(context, "amics", language);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing "amics" array gives an empty list, so the friends ranking never
                // becomes null.
                RankingSingleton.getInstance().setFriendsRanking(UserRanking.listFromJSON(response.optJSONArray("amics")));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PointsFriendsFragment.BROADCAST_RELOAD_FRIENDS));
            }
        }, LOG_ERROR);
        request.setTag(tag);
        getInstance(context).addToRequestQueue(request);
    }
}
