/*
 * Keeps the global and friends rankings in memory, both starting as empty lists, and refreshes
 * them from the API. retrieveRankings builds a signed "ranking" URL in the saved language and
 * queues a GET. On success it replaces both lists and sends one local broadcast per ranking so
 * each fragment reloads. On failure it only logs, and the old lists stay.
 * NetworkSingleton.getFriendList replaces the friends list the same way.
 */
package classes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import es.lannerio.after.PointsFriendsFragment;
import es.lannerio.after.PointsGlobalFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rankings global y de amigos del jugador. Nunca son null: los fragments crean sus adapters con
 * ellos en cuanto se muestran.
 */
public class RankingSingleton {
    private static RankingSingleton mInstance;
    private ArrayList<UserRanking> mGlobalRanking = new ArrayList<>();
    private ArrayList<UserRanking> mFriendsRanking = new ArrayList<>();

    public static synchronized RankingSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RankingSingleton();
        }
        return mInstance;
    }

    /**
     * Returns the current list object. A download replaces it with a new list instead of filling
     * this one, so holders of the old list must fetch it again after the reload broadcast.
     */
    public ArrayList<UserRanking> getGlobalRanking() {
        return mGlobalRanking;
    }

    public ArrayList<UserRanking> getFriendsRanking() {
        return mFriendsRanking;
    }

    public void setFriendsRanking(ArrayList<UserRanking> friendsRanking) {
        mFriendsRanking = friendsRanking;
    }

    /**
     * Descarga los dos rankings y avisa a PointsGlobalFragment y PointsFriendsFragment.
     */
    public static void retrieveRankings(final Context context) {
        String url = NetworkSingleton.rankingUrl(context, "ranking", LanguageSingleton.getInstance(context).getLanguage());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RankingSingleton rankings = getInstance();
                // listFromJSON returns an empty list when the array is missing, which keeps both
                // rankings non-null.
                rankings.mGlobalRanking = UserRanking.listFromJSON(response.optJSONArray("global"));
                rankings.mFriendsRanking = UserRanking.listFromJSON(response.optJSONArray("amics"));
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                // Both lists are set before either broadcast, so a fragment that reloads on the
                // first one already sees both up to date.
                broadcastManager.sendBroadcast(new Intent(PointsGlobalFragment.BROADCAST_RELOAD_GLOBAL));
                broadcastManager.sendBroadcast(new Intent(PointsFriendsFragment.BROADCAST_RELOAD_FRIENDS));
            }
        }, NetworkSingleton.LOG_ERROR);
        NetworkSingleton.getInstance(context).addToRequestQueue(request);
    }
}
