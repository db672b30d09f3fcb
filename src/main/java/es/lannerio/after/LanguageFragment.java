/*
 * Settings screen for choosing the app language between Catalan and Spanish, logging out, and
 * showing the installed version name. The save button maps the spinner's entry to a language code
 * stored in LanguageSingleton, and onCreateView preselects the spinner from the stored code.
 * Logout signs out of Facebook and unsubscribes the user's push channel. It returns to
 * LoginActivity only when deleting the stored user succeeds.
 */
package es.lannerio.after;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import classes.LanguageSingleton;
import classes.User;

import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.parse.ParsePush;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LanguageFragment extends Fragment {
    private static final String TAG = LanguageFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView and read by buttonClick, so the save listener depends on the view
     * having been created.
     */
    private Spinner mSpinner = null;

    private final OnClickListener buttonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String language;
            String[] languages = getResources().getStringArray(R.array.languages);

            // Only the entry labelled "Català", compared without case, maps to "ca"; every other
            // entry falls back to "es".
            if (languages[mSpinner.getSelectedItemPosition()].equalsIgnoreCase("Catal\u00e0")) {
                language = "ca";
            } else {
                language = "es";
            }

            LanguageSingleton.getInstance(getActivity().getApplicationContext()).setLanguage(language);
            Toast.makeText(getActivity().getApplicationContext(), R.string.language_message, Toast.LENGTH_SHORT).show();

            Map<String, String> params = new HashMap<>();
            params.put("language", language);
            FlurryAgent.logEvent("language_changed", params);
        }
    };

    private final OnClickListener logoutClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logOut();
            // The channel is read before deleteUser runs, while the user data is still there to
            // read.
            String cleanCountry = User.getInstance().getSubscribedCountryChannel();
            ParsePush.unsubscribeInBackground(cleanCountry);

            // If deleting fails, no navigation happens and the logout event is not logged, even
            // though Facebook logout and the unsubscribe have already run.
            if (User.getInstance().deleteUser(getActivity())) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity, SINGLE_TOP
                // reuses that instance instead of creating a new one, and NEW_TASK is added as
                // well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                FlurryAgent.logEvent("logout");
            }
        }
    };

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        mSpinner = (Spinner) view.findViewById(R.id.languageSpinner);
        Button mButton = (Button) view.findViewById(R.id.languagesBtnSave);
        Button mLogout = (Button) view.findViewById(R.id.logoutButton);

        mButton.setOnClickListener(buttonClick);
        mLogout.setOnClickListener(logoutClickListener);

        // LANGUAGE
        if (LanguageSingleton.getInstance(getActivity().getApplicationContext()).getLanguage().
                equalsIgnoreCase("ca")) {
            // A stored "ca" selects index 1; any other code leaves the spinner on its default
            // first entry.
            mSpinner.setSelection(1);
        }

        // VERSION INFO
        TextView mVersion = (TextView) view.findViewById(R.id.txtVersion);

        // Stays empty if the package lookup fails, so the version label shows blank text.
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() +
                    " - " + Arrays.asList(e.getStackTrace()).toString());
        }

        mVersion.setText(version);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each Flurry session started here is closed in onStop, with Flurry's exception capture
        // turned off first.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity().getApplicationContext());
    }
}
