package classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * El jugador con la sesión abierta. Los tres primeros datos son los del servidor (respuesta del
 * login); los otros, los del perfil de Facebook.
 */
public class User {
    private static final String TAG = User.class.getSimpleName();
    private static final String PREFERENCES = "es.lannerio.after.user";
    private static final String[] KEYS = {"id", "punts", "posicio", "FBid", "email", "nom", "sexe", "canal"};
    private static User mInstance;

    // id, punts, posicio, FBid, email, nom, sexe y canal de push del país
    private final String[] mValues = new String[KEYS.length];

    public static synchronized User getInstance() {
        if (mInstance == null) {
            mInstance = new User();
        }
        return mInstance;
    }

    public void setUser(String id, String punts, String posicio, String fbid, String email, String name, String gender) {
        String[] values = {id, punts, posicio, fbid, email, name, gender, getSubscribedCountryChannel()};
        System.arraycopy(values, 0, mValues, 0, values.length);
    }

    /** Lee los datos del servidor de la respuesta del login. */
    public void setUserJSON(JSONObject json) {
        for (int i = 0; i < 3; i++) {
            if (!json.isNull(KEYS[i])) {
                mValues[i] = json.optString(KEYS[i]);
            }
        }
    }

    /** La parte del usuario en la llamada al login: "&nombre=valor" codificados. */
    public String getLoginParameters() {
        StringBuilder parameters = new StringBuilder();
        for (int i = 3; i < 7; i++) {
            try {
                parameters.append('&').append(KEYS[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(mValues[i]), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return parameters.toString();
    }

    public String getFbid() {
        return mValues[3];
    }

    public String getSubscribedCountryChannel() {
        return mValues[7];
    }

    public void setSubscribedCountryChannel(String channel) {
        mValues[7] = channel;
    }

    public void storeUser(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], mValues[i]);
        }
        editor.apply();
    }

    /** Carga el usuario guardado; true si lo había. */
    public static Boolean retrieveUser(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences.getString("FBid", null) == null) {
            return false;
        }
        User user = getInstance();
        for (int i = 0; i < KEYS.length; i++) {
            user.mValues[i] = preferences.getString(KEYS[i], null);
        }
        return true;
    }

    public boolean deleteUser(Context context) {
        Arrays.fill(mValues, null);
        return preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
