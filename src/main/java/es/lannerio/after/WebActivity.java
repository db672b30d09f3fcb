/*
 * Shows a web page for a clue and offers a Facebook share that earns points. onCreate reads the
 * launching extras, looks up the Question in the Game singleton, and picks one of two views. With
 * a token, it loads a fixed form page with the token appended into the layout's WebView. Without
 * one, it loads the given content URL, signed with a timestamp and a NetworkSingleton.sha1 hash,
 * in an HTML5WebView whose state survives recreation. A progress dialog covers loading and
 * sharing, and the share callback's success handler asks the server to add points for the
 * question.
 */
package es.lannerio.after;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import classes.Game;
import classes.HTML5WebView;
import classes.LanguageSingleton;
import classes.Level;
import classes.NetworkSingleton;
import classes.Question;
import classes.User;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.es.perceptio.after.words.SecretWordUnlockFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {
    private static final String TAG = WebActivity.class.getSimpleName();
    /**
     * Intent extra key for the page URL, also filled by QuestionViewHolder.
     */
    public static final String URL_KEY = "es.lannerio.after:URL";
    /**
     * Intent extra key; when true, the share action is added to the menu.
     */
    public static final String KEY_SHOWSHAREBUTTON = "es.lannerio.after:showShareButton";

    private static final String URL_BASE = "https://forms.publisher.example/ALopd.aspx?idform=20120326111320BKSAQT&idEmpr=20120326111247GGRIIQ&vOri=http://www.books.example/registro_express_multipais.php?id=237&tam=0x2&id=";

    /**
     * Only set in the content branch, so null here means the token branch was taken;
     * onSaveInstanceState, onStop and onKeyDown check for that.
     */
    private HTML5WebView mWebView;
    /**
     * Replaced on each show; dismissProgressDialog also nulls it, while the page callbacks only
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts empty rather than null, so an activity started with no extras takes the token branch
     * with nothing appended to URL_BASE.
     */
    private String mToken = "";
    /**
     * The clue being viewed; canPublish requires it and addPoints sends its id.
     */
    private Question mQuestion;
    private Boolean mShowShareButton;
    private String mUrl;

    /**
     * Receives the results forwarded from onActivityResult so that Facebook SDK callbacks are
     * delivered.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the ActionBar.
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // getInt yields 0 for a missing book or clue number, and getString yields null for a
        // missing token.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Integer mBookNumber = extras.getInt("bookNumber");
            Integer mClueNumber = extras.getInt("clueNumber");

            // The question is only looked up when levels are loaded; otherwise mQuestion stays
            // null and canPublish refuses to share.
            if (Game.getInstance().getLevels() != null)
                mQuestion = Game.getInstance()
                        .getLevels()
                        .get(mBookNumber)
                        .getQuestions()
                        .get(mClueNumber);

            mToken = extras.getString("token");

            mUrl = getIntent().getStringExtra(URL_KEY);
            mShowShareButton = getIntent().getBooleanExtra(KEY_SHOWSHAREBUTTON, false);

        }

        LanguageSingleton.getInstance(this).setViewLanguage(this);

        // Signature for the content URL: for a timestamp of 1000 and a sign key k, the hashed body
        // is the string 1000k, and both timestamp and hash go into the query.
        long timestamp = System.currentTimeMillis();
        String key = getResources().getString(R.string.sign_key);
        String body = timestamp + key;
        String sign = NetworkSingleton.sha1(body);

        // The share content is built once here and read back by publishStory through the params
        // field declared further down.
        params = new Bundle();
        params.putString("name", "Serie AFTER");
        params.putString("caption", "");
        params.putString("description", "¡Nivel completado! He desbloqueado todas las pistas. ¡Descarga la App AFTER, consigue contenidos extra y gana premios!");
        params.putString("link", "https://goo.gl/Fm5YmR");
        params.putString("picture", "http://api.books.example/share-after.jpg");

        // A null token, as QuestionViewHolder produces by sending none, selects the content branch
        // below.
        if (mToken != null) {

            setContentView(R.layout.activity_web);

            WebView myWebView = (WebView) findViewById(R.id.webView);
            myWebView.setWebChromeClient(new WebChromeClient());
            // Both callbacks close the loading dialog when the page ends, whether it loaded or
            // failed.
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    super.onPageFinished(view, url);
                }
            });
            myWebView.getSettings().setJavaScriptEnabled(true);

            // Within this branch the page is URL_BASE followed by the token.
            if (mToken != null)
                mUrl = URL_BASE + mToken;
            else
                mUrl += "?&st=" + timestamp + "&s=" + sign;

            myWebView.loadUrl(mUrl);
        } else {
            // Exclusividad
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("content", mUrl);
            // This is a timed event that onStop ends; its content parameter is the URL before
            // signing.
            FlurryAgent.logEvent("exclusive_seen", articleParams, true);

            mWebView = new HTML5WebView(this);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // The dismiss is skipped while finishing, and an IllegalArgumentException
                        // from dismiss is swallowed, so a page that ends during teardown does not
                        // crash.
                        if (!WebActivity.this.isFinishing()
                                && progressDialog != null)
                            progressDialog.dismiss();
                    } catch (final IllegalArgumentException e) {
                        // Ignored
                    }
                    super.onPageFinished(view, url);
                }
            });

            // On recreation the saved WebView state is restored instead of reloading, so no new
            // signature is computed or appended.
            if (savedInstanceState != null) {
                mWebView.restoreState(savedInstanceState);
            } else {
                mUrl += "?&st=" + timestamp + "&s=" + sign;
                mWebView.loadUrl(mUrl);
            }
            // The content view comes from the HTML5WebView's own layout rather than activity_web.
            setContentView(mWebView.getLayout());
        }

        // Shown after either branch starts loading; the page callbacks dismiss it once the page
        // ends.
        progressDialog = ProgressDialog.show(
                WebActivity.this, "", null, true);

        // The SDK is initialized before the CallbackManager and ShareDialog that depend on it are
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Log.i("Activity", "Success!");
                        // addPoints closes the progress dialog itself when its request ends.
                        addPoints();
                    }

                    @Override
                    public void onCancel() {
                        dismissProgressDialog();
                        FlurryAgent.logEvent("exclusive_share_cancelled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e("Activity", String.format("Error: %s", e.toString()));
                        dismissProgressDialog();
                        Crashlytics.logException(e);
                    }
                }
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the content branch's HTML5WebView has state to save, and onCreate restores it from
        // this bundle.
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen stops any page load and ends the timed exclusive_seen event.
        super.onStop();
        if (mWebView != null) {
            mWebView.stopLoading();
        }

        // Exclusividad
        FlurryAgent.endTimedEvent("exclusive_seen");
    }

    // Back leaves the full-screen HTML5 custom view first, if one is shown.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mWebView != null && mWebView.inCustomView()) {
            mWebView.hideCustomView();
            return true;
        }
        // Otherwise default handling applies, so Back finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item only appears when the launching intent set KEY_SHOWSHAREBUTTON to true.
        if (mShowShareButton)
            inflater.inflate(R.menu.menu_share, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the activity; every item is reported as handled by returning true.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_share) {
            // Exclusividad
            FlurryAgent.logEvent("exclusive_share");
            prepareSharing();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what lets the Facebook share result reach the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Filled in onCreate, so it is set before any menu action can reach prepareSharing.
     */
    private Bundle params = null;

    private void prepareSharing() {

        // The dialog stays up until canPublish refuses, a share callback fails or is cancelled, or
        // the addPoints request ends.
        progressDialog = ProgressDialog.show(
                WebActivity.this, "", null, true);

        publishStory(params);
    }

    private void publishStory(Bundle params) {
        // On refusal, canPublish has already closed the dialog and shown a toast, so nothing more
        // is done here.
        if (canPublish()) {
            String name = params.getString("name");
            String description = params.getString("description");
            String picture = params
                    .getString("picture");
            String link = params.getString("link");

            // Title, description, image and link come from the Bundle keys filled in onCreate; the
            // caption key is not read.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(name)
                    .setContentDescription(description)
                    .setImageUrl(Uri.parse(picture))
                    .setContentUrl(Uri.parse(link))
                    .build();

            ShareDialog.show(this, content);
        }
    }

    private void addPoints() {

        // Signed like the content URL; FBid comes from the User singleton, and codi joins paraula_
        // with the question id, so question 42 sends paraula_42.
        long timestamp = System.currentTimeMillis();
        String key = getResources().getString(R.string.sign_key);
        String body = timestamp + key;
        String sign = NetworkSingleton.sha1(body);

        String url = "https://api.books.example/api/compartir?&st=" + timestamp + "&s=" + sign + "&FBid=" + User.getInstance().getFbid() + "&codi=paraula_" + mQuestion.getId();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        dismissProgressDialog();

                        // A missing or null punts field means no reward, and nothing follows
                        // beyond closing the dialog.
                        if (!response.isNull("punts")) {

                            try {
                                // The awarded points and a share flag go to
                                // SecretWordUnlockFragment as intent extras.
                                Integer mPoints = response.getInt("punts");
                                Intent i = new Intent(getApplicationContext(), SecretWordUnlockFragment.class);
                                i.putExtra(SecretWordUnlockFragment.ARG_POINTS, mPoints);
                                i.putExtra(SecretWordUnlockFragment.ARG_SHARE_WORD, true);
                                startActivity(i);
                                // Exclusividad
                                FlurryAgent.logEvent("exclusive_share_completed");

                            } catch (JSONException e) {
                                // A punts value that cannot be read as an int is only logged.
                                Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
                            }
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.logException(error);

                        dismissProgressDialog();

                        if (error != null) {
                            Log.d(TAG, error.getMessage() + "");
                        }

                        // Every network failure shows the same connection-error message that
                        // canPublish uses.
                        Toast.makeText(getApplicationContext(), R.string.alert_connection_error, Toast.LENGTH_LONG).show();
                    }
                });

        // A 10000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through singleton class.
        NetworkSingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes later calls no-ops, since several callbacks may try to close
            // the same dialog.
            progressDialog = null;
        }
    }

    /**
     * Refuses sharing when there is no user or no question, since addPoints needs the question id;
     * on refusal it also closes the dialog and shows the connection-error toast.
     */
    private boolean canPublish() {
        Boolean returnValue = true;

        if (User.getInstance() == null ||
                mQuestion == null) {
            returnValue = false;
            dismissProgressDialog();

            // sin usuario o sin pista no se puede compartir
            Toast.makeText(getApplicationContext(), R.string.alert_connection_error, Toast.LENGTH_LONG).show();
        }

        return returnValue;
    }
}
