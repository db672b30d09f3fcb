package classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Una fila de un ranking. En el global, una fila sin id es un separador entre los primeros y el
 * puesto del jugador.
 */
public class UserRanking {
    private final String mId;
    private final String mName;
    private final Integer mPunts;
    private final Integer mPosicio;
    private final String mFbid;

    private UserRanking(JSONObject json) {
        mId = json.isNull("id") ? null : json.optString("id");
        mName = json.optString("nom");
        mPunts = json.optInt("punts");
        mPosicio = json.optInt("posicio");
        mFbid = json.optString("FBid");
    }

    public static ArrayList<UserRanking> listFromJSON(JSONArray rows) {
        ArrayList<UserRanking> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            list.add(new UserRanking(rows.optJSONObject(i)));
        }
        return list;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Integer getPunts() {
        return mPunts;
    }

    public Integer getPosicio() {
        return mPosicio;
    }

    public String getFbid() {
        return mFbid;
    }

    /** La fila es la del jugador con la sesión abierta. */
    public boolean isSelf() {
        return mId != null && mFbid.equals(User.getInstance().getFbid());
    }
}
