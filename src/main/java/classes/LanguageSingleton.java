package classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Idioma de la app ("es" o "ca"), guardado en las preferencias. Por defecto, como lo elige
 * LoginActivity: "ca" si el dispositivo está en catalán, si no "es".
 */
public class LanguageSingleton {
    private static final String PREFERENCES = "es.lannerio.after.language";
    private static final String KEY_LANGUAGE = "language";
    private static LanguageSingleton mInstance;
    private final SharedPreferences mPreferences;

    private LanguageSingleton(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized LanguageSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LanguageSingleton(context);
        }
        return mInstance;
    }

    public String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (!language.equalsIgnoreCase("ca")) {
            language = "es";
        }
        return mPreferences.getString(KEY_LANGUAGE, language);
    }

    public void setLanguage(String language) {
        mPreferences.edit().putString(KEY_LANGUAGE, language).apply();
    }

    /** Hace que los recursos de la actividad usen el idioma guardado. */
    public void setViewLanguage(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(getLanguage()));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
