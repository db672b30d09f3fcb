/*
 * Signs a user in through Facebook and then against the login API, once the user has switched on
 * the conditions switch. onCreate wires the views, registers the Facebook callbacks and builds a
 * per-launch token and language code. It jumps straight to NavigationActivity when
 * User.retrieveUser reports a stored user. A successful Facebook login runs a Graph "me" request;
 * its JSON, plus an email taken from Graph or typed into promptEmailAlert, flows through login
 * into performLogin. performLogin signs and sends a Volley GET, and its response is stored on User
 * before NavigationActivity opens. Social buttons open each network's app when an activity can
 * handle the intent, else a web page; setSocialListeners is static so other screens can reuse it.
 */
package es.lannerio.after;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import classes.NetworkSingleton;
import classes.User;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.parse.ParsePush;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
    /**
     * Log tag, also passed to NetworkSingleton.getFriendList in performLogin.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Set only by performLogin, and only when no stored user was found; closed by the Volley
     * listeners or by onDestroy.
     */
    private ProgressDialog progressDialog;
    private Spinner mSpinnerCountries = null;
    private Switch mSwitch = null;
    private Button mBtnConditions = null;
    private Button mBtnBooktrailer = null;
    private Button mBtnInstagram = null;
    private Button mBtnTwitter = null;
    private Button mBtnYoutube = null;
    private Button mBtnFB = null;
    private Button mBtnTumblr = null;
    private Button mBtnCheck = null;
    private LoginButton mBtnLogin = null;
    /**
     * Receives the results forwarded from onActivityResult; without that forwarding the
     * LoginButton callbacks registered in onCreate never run.
     */
    CallbackManager callbackManager;
    /**
     * Built once per onCreate and sent as the lopd query parameter; the conditions screen receives
     * the same value as its "token" extra.
     */
    private String mToken = null;
    /**
     * Always either "ca" or "es" after onCreate; sent as idioma and passed to getFriendList.
     */
    private String mLanguage = null;
    /**
     * Result of User.retrieveUser, set at the end of onCreate; when true, performLogin shows no
     * progress dialog and onResponse does not navigate.
     */
    private Boolean mUserRetrieved = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        this.mSwitch = (Switch) this.findViewById(R.id.switchConditions);
        this.mBtnConditions = (Button) this.findViewById(R.id.btnConditions);
        this.mBtnLogin = (LoginButton) this.findViewById(R.id.authButton);
        this.mBtnBooktrailer = (Button) this.findViewById(R.id.btnBooktrailer);
        this.mBtnInstagram = (Button) this.findViewById(R.id.btnInstagram);
        this.mBtnTwitter = (Button) this.findViewById(R.id.btnTwitter);
        this.mBtnYoutube = (Button) this.findViewById(R.id.btnYoutube);
        this.mBtnFB = (Button) this.findViewById(R.id.btnFB);
        this.mBtnTumblr = (Button) this.findViewById(R.id.btnTumblr);
        this.mBtnCheck = (Button) this.findViewById(R.id.btnCheck);
        this.mSpinnerCountries = (Spinner) this.findViewById(R.id.spinnerCountry);

        // Preselects the fifth country entry; getCleanCountry later reads the same position from
        // R.array.clean_countries.
        this.mSpinnerCountries.setSelection(4);

        // Initializes the Facebook SDK before the callback manager is created and the callbacks
        // are registered.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Create a CallbackManager to handle the login responses.
        this.callbackManager = CallbackManager.Factory.create();
        // Email is requested up front because onSuccess only continues when that permission is in
        // the granted set.
        this.mBtnLogin.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));

        this.mBtnLogin.registerCallback(this.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Si, tras el login, el permiso "email" está OK, procedemos al login:
                        final AccessToken accessToken = loginResult.getAccessToken();
                        // Continues only with a non-null, unexpired token whose permissions
                        // include email; otherwise the else branch offers to ask for email again.
                        if (accessToken != null && !accessToken.isExpired() && accessToken.getPermissions().contains("email")) {
                            // The me request runs asynchronously; its callback gets either the
                            // profile JSON or an error in the GraphResponse.
                            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject user, GraphResponse graphResponse) {
                                    // A Graph error is sent to Crashlytics with device details and
                                    // shown to the user, and the Facebook session is dropped when
                                    // they dismiss it.
                                    if (graphResponse.getError() != null) {
                                        String errorString = getPhoneInfo();
                                        Crashlytics.log(1, "Error from GraphRequest", errorString);
                                        Crashlytics.logException(graphResponse.getError().getException());
                                        new AlertDialog.Builder(LoginActivity.this)
                                                .setTitle(R.string.alert_title_KO)
                                                .setMessage(graphResponse.getError().getErrorMessage())
                                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        LoginManager.getInstance().logOut();
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    } else if (user != null) {
                                        // isNull is true both when the key is absent and when it
                                        // holds JSON null, so either case falls through to the
                                        // typed-email prompt. If user is null and there is no
                                        // error, nothing happens.
                                        if (!user.isNull("email")) {
                                            try {
                                                String email = user.getString("email");
                                                login(email, user);
                                            } catch (JSONException e) {
                                                // A failed email read is only logged, and login is
                                                // not attempted.
                                                String errorString = getPhoneInfo();
                                                Crashlytics.log(1, "Parse email from GraphRequest", errorString);
                                                Crashlytics.logException(e);
                                            }
                                        } else {
                                            promptEmailAlert(user);
                                        }
                                    }
                                }
                            });
                            request.executeAsync();
                        } else {
                            // The positive button re-runs the Facebook login asking only for
                            // email; the negative button logs out so the next tap starts fresh.
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(R.string.alert_title_KO)
                                    .setMessage(R.string.alert_KO_email)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            LoginManager.getInstance()
                                                    .logInWithReadPermissions(LoginActivity.this,
                                                            Collections.singletonList("email"));
                                        }
                                    })
                                    .setNegativeButton(R.string.ko, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            LoginManager.getInstance().logOut();
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling shows a notice and clears the Facebook session.
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.cancelled)
                                .setMessage(R.string.permission_not_granted)
                                .setPositiveButton(R.string.ok, null).show();
                        LoginManager.getInstance().logOut();
                    }


                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only logged and the session cleared; no message reaches the
                        // user.
                        Log.d(TAG, "error");
                        Crashlytics.log(1, "FB Login", exception.getLocalizedMessage());
                        Crashlytics.logException(exception);
                        LoginManager.getInstance().logOut();
                    }
                });

        // Any device language other than Catalan maps to "es", so "en" or "fr" become "es" while
        // "ca" stays.
        this.mLanguage = Locale.getDefault().getLanguage();
        if (!this.mLanguage.equalsIgnoreCase("ca")) {
            this.mLanguage = "es";
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("es"));
        String dateString = dateFormat.format(new Date());
        Random r = new Random();
        // nextInt(999) yields 0 to 998, zero-padded to three digits so 7 becomes "007"; the
        // four-digit groups use nextInt(9999), giving 0 to 9998.
        String random1 = String.format("%03d", r.nextInt(999));
        String random2 = String.format("%04d", r.nextInt(9999));
        String random3 = String.format("%04d", r.nextInt(9999));
        String random4 = String.format("%03d", r.nextInt(999));
        // The result is 29 characters: the 14-digit timestamp, three digits, an underscore, then
        // groups of 4, 4 and 3 digits, e.g. timestamp + "007_00421234056".
        this.mToken = dateString + random1 + "_" + random2 + random3 + random4;

        // Login starts enabled only if the conditions switch is already on; the switch listener
        // keeps it in step afterwards.
        this.mBtnLogin.setEnabled(this.mSwitch.isChecked());

        // Listeners are set before the stored-user check, which may finish the activity straight
        // away.
        this.setListeners();
        // A stored user skips the Facebook flow entirely, and finish removes this screen so back
        // does not return to it.
        this.mUserRetrieved = User.retrieveUser(this);
        if (this.mUserRetrieved) {
            Intent intent = new Intent(LoginActivity.this, NavigationActivity.class);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each visible period is a Flurry session, paired with onEndSession in onStop; Flurry is
        // told not to capture uncaught exceptions.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getApplicationContext(), this.getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing progress dialog so it does not outlive the activity window.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login result to the callback manager, which dispatches it to
        // onSuccess, onCancel or onError.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for an email when Graph returned none. The dialog is not cancelable, so back and
     * outside taps are ignored and the user must pick log in or cancel.
     */
    private void promptEmailAlert(final JSONObject user) {
        FlurryAgent.logEvent("user_email_alert_prompted");
        // Inflated with no parent; the EditText is looked up inside this view, not in the activity
        // layout.
        final View promptsView = LayoutInflater.from(this).inflate(R.layout.alert_email_header, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.alert_title_KO);
        builder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editText);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("user_used_email_alert");
                String email = userInput.getText().toString();
                // Empty or invalid input opens a fresh prompt, and invalid input also shows a
                // toast, so the loop ends only on a valid address or on cancel.
                if (TextUtils.isEmpty(email)) {
                    promptEmailAlert(user);
                } else {
                    Pattern pattern = Patterns.EMAIL_ADDRESS;
                    if (pattern.matcher(email).matches()) {
                        login(email, user);
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.error_email_alert, Toast.LENGTH_SHORT).show();
                        promptEmailAlert(user);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("user_cancelled_email_alert");
                // Cancelling drops the Facebook session so the login button starts over.
                LoginManager.getInstance().logOut();
                dialog.dismiss();
            }
        });
        // The prompt is dropped once the activity is finishing, since showing a dialog there can
        // fail with a window error.
        if (!this.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Returns the string at identifier, or "undefined" when the key is missing, holds JSON null,
     * or reading it throws (that last case is also reported to Crashlytics).
     */
    private String getPropertyFromUser(final JSONObject user, String identifier) {
        String property = "undefined";
        if (!user.isNull(identifier)) {
            try {
                property = user.getString(identifier);
            } catch (JSONException e) {
                String errorString = getPhoneInfo();
                Crashlytics.log(1, String.format("Parse %s from GraphRequest", identifier), errorString);
                Crashlytics.logException(e);
            }
        }
        return property;
    }

    /**
     * Records the Facebook profile on the shared User, subscribes to the country's push channel
     * and starts the API login; id, name and gender fall back to "undefined" when absent.
     */
    private void login(String email, final JSONObject user) {
        Log.d(TAG, user.toString());
        // Prepare the API call
        String gender = this.getPropertyFromUser(user, "gender");
        String name = this.getPropertyFromUser(user, "name");
        String id = this.getPropertyFromUser(user, "id");

        User.getInstance().setUser(null, null, null, id, email, name, gender);
        // The displayed country name is URL-encoded for the query, e.g. "Estados Unidos" becomes
        // "Estados+Unidos"; if encoding throws, the raw name is sent.
        String pais = this.mSpinnerCountries.getSelectedItem().toString();
        try {
            pais = URLEncoder.encode(pais, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
        }
        // The push channel comes from a parallel array indexed by the spinner position, not from
        // the displayed text.
        String cleanCountry = this.getCleanCountry(this.mSpinnerCountries.getSelectedItemPosition());
        ParsePush.subscribeInBackground(cleanCountry);
        // Call the API
        this.performLogin("&pais=" + pais + User.getInstance().getLoginParameters());
    }

    /**
     * Builds a one-line device summary attached to Crashlytics logs, shaped "OS_VERSION: … -
     * SDK_INT: 23 - DEVICE: … - MODEL: … - PRODUCT: …".
     */
    private String getPhoneInfo() {
        return "OS_VERSION: " + System.getProperty("os.version")
                + " - SDK_INT: " + Build.VERSION.SDK_INT
                + " - DEVICE: " + Build.DEVICE
                + " - MODEL: " + Build.MODEL
                + " - PRODUCT: " + Build.PRODUCT;
    }

    /**
     * The index must be valid in R.array.clean_countries; a spinner with more entries than that
     * array would throw ArrayIndexOutOfBoundsException.
     */
    private String getCleanCountry(Integer spinnerIndex) {
        String[] list = this.getResources().getStringArray(R.array.clean_countries);
        return list[spinnerIndex];
    }


    /**
     * Sends the signed login GET. aditionalParameters is appended straight onto the query, so it
     * must start with "&", as login's "&pais=…" does.
     */
    private void performLogin(String aditionalParameters) {
        // The progress dialog appears only for a fresh login, and never over a finishing activity.
        if (!this.mUserRetrieved && !this.isFinishing()) {
            this.progressDialog = ProgressDialog.show(this, "", null, true);
        }
        // The signature is NetworkSingleton.sha1 of the millisecond timestamp followed by the
        // sign_key resource; e.g. timestamp 1000 with key K hashes "1000K". The same timestamp
        // goes out as st.
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        String sign_hash = "" + timestamp + sign_key;
        String sign = NetworkSingleton.sha1(sign_hash);
        // Query carries idioma (mLanguage), st (timestamp), s (signature), lopd (mToken), then the
        // caller's extra parameters.
        String url = "https://api.books-portal.example/api/login?&idioma=" + this.mLanguage
                + "&st=" + timestamp
                + "&s=" + sign
                + "&lopd=" + this.mToken
                + aditionalParameters;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // On success the API JSON becomes the User's data, the country channel is
                        // recorded and the user is persisted before the dialog closes.
                        Log.d(TAG, jsonObject.toString());
                        String cleanCountry = getCleanCountry(mSpinnerCountries.getSelectedItemPosition());
                        ParsePush.subscribeInBackground(cleanCountry);
                        User.getInstance().setUserJSON(jsonObject);
                        User.getInstance().setSubscribedCountryChannel(cleanCountry);
                        User.getInstance().storeUser(LoginActivity.this);
                        // Dismissal can throw IllegalArgumentException once the dialog's window is
                        // gone; it is swallowed so the flow continues.
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                        }
                        // Navigation happens only for a fresh login; a stored user already left
                        // through onCreate.
                        if (!LoginActivity.this.mUserRetrieved) {
                            Intent intent = new Intent(LoginActivity.this, NavigationActivity.class);
                            startActivity(intent);
                            FlurryAgent.logEvent("login_fb_completed");
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure only logs, closes the dialog and shows a connection toast; the
                        // activity stays open.
                        if (error != null) {
                            Log.d(TAG, "" + error.getMessage());
                        }
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                        }
                        Toast.makeText(LoginActivity.this, R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                    }
                });

        // Timeout is 10 seconds: SECOND_IN_MILLIS (1000) is cast to int then multiplied by 10,
        // giving 10000 ms; retries and backoff use Volley defaults.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy((int) DateUtils.SECOND_IN_MILLIS * 10,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        NetworkSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
        // The friend-list request starts at once, without waiting for the login response.
        NetworkSingleton.getFriendList(this.getApplicationContext(), this.mLanguage, TAG);
    }

    /**
     * Indicates whether the specified action can be used as an intent. This
     * method queries the package manager for installed packages that can
     * respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param ctx    The application's environment.
     * @param intent The Intent action to check for availability.
     * @return True if an Intent with the specified action can be sent and
     * responded to, false otherwise.
     */
    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        // Starts empty so a null PackageManager or a null intent yields false with no query.
        List<ResolveInfo> list = new ArrayList<>();
        if (packageManager != null && intent != null) {
            list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        return list.size() > 0;
    }

    private void setListeners() {
        this.mBtnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Warns only while the switch is off; once it is on, the switch listener hides
                // this button.
                if (!LoginActivity.this.mSwitch.isChecked()) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.alert_title_KO)
                            .setMessage(R.string.alert_KO_conditions)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                }
            }
        });

        this.mBtnBooktrailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra(WebActivity.URL_KEY, LoginActivity.this.getResources().getString(R.string.booktrailer_url));
                LoginActivity.this.startActivity(intent);
                FlurryAgent.logEvent("login_booktrailer");
            }
        });

        // Checking the switch enables login and hides and disables the check button; unchecking
        // reverses all three.
        this.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginActivity.this.mBtnLogin.setEnabled(isChecked);
                LoginActivity.this.mBtnCheck.setEnabled(!isChecked);
                LoginActivity.this.mBtnCheck.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        this.mBtnConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                // Opens WebActivity with only the token extra and no URL_KEY, unlike the
                // booktrailer button.
                intent.putExtra("token", LoginActivity.this.mToken);
                LoginActivity.this.startActivity(intent);
                FlurryAgent.logEvent("login_conditions");
            }
        });
        // The social buttons use the static handler that other screens share.
        setSocialListeners(this, this.mBtnInstagram, this.mBtnTwitter, this.mBtnFB, this.mBtnYoutube, this.mBtnTumblr);
    }

    /**
     * Botones de las redes sociales, también los de ShareFragment: abren la app de la red si está
     * instalada y, si no, su página.
     */
    static void setSocialListeners(final Activity activity, Button instagram, Button twitter, Button fb,
                                   Button youtube, Button tumblr) {
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the app is not installed; that null
                // intent makes isIntentAvailable false, so the web page opens.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                if (intent != null) {
                    // When installed, the launch intent is pointed at the app's URL handler
                    // activity with a profile URI.
                    intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
                    intent.setData(Uri.parse("http://instagram.com/_u/samplenovel"));
                }
                // The "installed" flag in the Flurry event records which branch ran.
                Map<String, String> params = new HashMap<>();
                if (isIntentAvailable(activity, intent)) {
                    activity.startActivity(intent);
                    params.put("installed", "true");
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/samplenovel")));
                    params.put("installed", "false");
                }
                FlurryAgent.logEvent("login_social_instagram", params);
            }
        });
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app-scheme URI resolves only if an installed app claims it; otherwise the
                // https page opens.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=samplenovel"));
                Map<String, String> params = new HashMap<>();
                if (isIntentAvailable(activity, intent)) {
                    activity.startActivity(intent);
                    params.put("installed", "true");
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/samplenovel")));
                    params.put("installed", "false");
                }
                FlurryAgent.logEvent("login_social_twitter", params);
            }
        });
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as the Twitter button, with an app-scheme page URI and a web
                // fallback.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/0000000000000000"));
                Map<String, String> params = new HashMap<>();
                if (isIntentAvailable(activity, intent)) {
                    activity.startActivity(intent);
                    params.put("installed", "true");
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/samplenovel")));
                    params.put("installed", "false");
                }
                FlurryAgent.logEvent("login_social_fb", params);
            }
        });
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No app check: always sends a view intent for the channel page.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/")));
                FlurryAgent.logEvent("login_social_youtube");
            }
        });
        tumblr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also opens the web page directly, without checking for an app.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://samplenovel.example")));
                FlurryAgent.logEvent("login_social_tumblr");
            }
        });
    }
}
