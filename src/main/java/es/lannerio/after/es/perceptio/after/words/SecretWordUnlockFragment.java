/*
 * An activity that shows the result of unlocking or sharing a secret word, picked by boolean flags
 * in its launching intent's extras. onCreate reads the extras and calls setLayout, which fills one
 * image, three texts and three buttons for whichever flags are set. The buttons open web content,
 * jump to another navigation section, close the screen, or start a Facebook link share. A share
 * reported as successful to the dialog callback calls addPoints, which sends a signed GET request,
 * stores the returned points and re-runs setLayout with mShareWord set. Share results reach that
 * callback only because onActivityResult forwards them to callbackManager.
 */
package es.lannerio.after.es.perceptio.after.words;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import classes.Game;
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

import es.lannerio.after.NavigationActivity;
import es.lannerio.after.R;
import es.lannerio.after.UnexpectedStateException;
import es.lannerio.after.WebActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it is named as a fragment, this is a FragmentActivity, so it is started with an Intent
 * and reads its state from that Intent's extras.
 */
public class SecretWordUnlockFragment extends FragmentActivity {

    /**
     * Extra keys read in onCreate; the book and clue keys are also written into the Intent for
     * WebActivity in goToQuestionContent and goToLevelContent.
     */
    public static final String ARG_BOOK_NUMBER = "bookNumber";
    public static final String ARG_CLUE_NUMBER = "clueNumber";
    public static final String ARG_LEVEL_ENDED = "levelEnded";
    public static final String ARG_UNLOCK = "unlockWord";
    public static final String ARG_SHARE_LEVEL = "shareLevel";
    public static final String ARG_SHARE_WORD = "shareWord";
    public static final String ARG_POINTS = "sharePoints";
    public static final String ARG_SHARE_RANKING = "shareRanking";
    public static final String ARG_SHARE_INSTAGRAM = "shareInstagram";
    private static final String TAG = SecretWordUnlockFragment.class.getSimpleName();

    /**
     * Book and clue numbers are used as lookup keys into Game.getInstance().getLevels() and each
     * level's getQuestions(); they stay null only when the activity starts with no extras.
     */
    private Integer mBookNumber;
    private Integer mClueNumber;
    /**
     * Starts as the launcher's points value and is replaced by the server's "punts" value after a
     * successful share.
     */
    private Integer mPoints = null;
    /**
     * Each flag selects one block in setLayout; several can be true at once, and addPoints sets
     * mShareWord at runtime.
     */
    private Boolean mUnlock = false;
    private Boolean mLevelEnded = false;
    private Boolean mShareWord = false;
    private Boolean mSharedInstagram = false;
    private Boolean mSharedLevel = false;
    private Boolean mSharedRanking = false;

    private ImageView mImageView;
    private TextView mTxtTitle;
    private TextView mTxtSubTitle;
    private TextView mTxtMessage;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    /**
     * The Facebook callback is registered on this dialog instance in onCreate.
     */
    ShareDialog shareDialog;
    CallbackManager callbackManager;
    /**
     * Non-null only while the indeterminate dialog from addPoints is showing;
     * dismissProgressDialog clears it.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_secret_word_unlock);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mImageView = (ImageView) findViewById(R.id.imgUnlock);
        mTxtTitle = (TextView) findViewById(R.id.txtUnlockTitleMessage);
        mTxtSubTitle = (TextView) findViewById(R.id.txtUnlockSubtitleMessage);
        mTxtMessage = (TextView) findViewById(R.id.txtUnlockMessage);
        mButton1 = (Button) findViewById(R.id.btnUnlock1);
        mButton2 = (Button) findViewById(R.id.btnUnlock2);
        mButton3 = (Button) findViewById(R.id.btnUnlock3);

        // With no extras, setLayout is skipped and the views keep their state from the layout XML.
        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a launcher that omits book, clue or
            // points gets 0 rather than null.
            mBookNumber = bundle.getInt(ARG_BOOK_NUMBER);
            mClueNumber = bundle.getInt(ARG_CLUE_NUMBER);
            mPoints = bundle.getInt(ARG_POINTS);
            mLevelEnded = bundle.getBoolean(ARG_LEVEL_ENDED, false);
            mSharedLevel = bundle.getBoolean(ARG_SHARE_LEVEL, false);
            mSharedRanking = bundle.getBoolean(ARG_SHARE_RANKING, false);
            mUnlock = bundle.getBoolean(ARG_UNLOCK, false);
            mShareWord = bundle.getBoolean(ARG_SHARE_WORD, false);
            mSharedInstagram = bundle.getBoolean(ARG_SHARE_INSTAGRAM, false);

            // Runs only after every flag is read, because setLayout checks all of them.
            setLayout();
        }

        // The SDK is initialised before the CallbackManager and ShareDialog are created from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("Activity", "Success!");
                // The progress dialog is shown inside addPoints and dismissed when the request
                // succeeds or fails.
                addPoints();
            }

            @Override
            public void onCancel() {
                // Because dismissProgressDialog checks for null, this is a no-op when no request
                // dialog is showing.
                dismissProgressDialog();
                FlurryAgent.logEvent("exclusive_share_cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
                dismissProgressDialog();
                Crashlytics.logException(error);
            }
        });
        // Applied after the views are looked up, so it acts on the inflated layout.
        LanguageSingleton.getInstance(this).setViewLanguage(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both reload broadcasts go out when this screen is destroyed, so receivers of these
        // actions can refresh once it closes.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(SecretWordMainFragment.BROADCAST_RELOAD));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(SecretWordDetailFragment.BROADCAST_RELOAD_VIEW));
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // This session start pairs with onEndSession in onStop, so each visible period becomes one
        // analytics session.
        FlurryAgent.onStartSession(getApplicationContext(), getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections are consumed; only the home button
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook SDK could not deliver the share result to the
        // callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The flag blocks are separate ifs run in order, so when several flags are true the later
     * block wins for every view it sets. A listener set earlier stays on a button a later block
     * only hides or does not touch. For example, with mUnlock and mShareWord both true, the star
     * icon and the points button replace the heart and share button. With no flag true, nothing
     * changes.
     */
    private void setLayout() {
        // Unlock layout: heart icon, title and points message, with one button for extra content
        // and one for sharing to earn more.
        if (mUnlock) {
            mImageView.setVisibility(View.VISIBLE);
            mTxtTitle.setVisibility(View.VISIBLE);
            mTxtSubTitle.setVisibility(View.GONE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.GONE);
            mButton3.setVisibility(View.VISIBLE);

            mImageView.setImageResource(R.drawable.icon_heart);
            // mPoints is concatenated as an Integer here, so its value shows between the two
            // message resources.
            mTxtMessage.setText(getResources().getString(R.string.secret_word_unlock_message1) + " " + mPoints + " " + getResources().getString(R.string.secret_word_unlock_message2));
            mButton1.setOnClickListener(goToQuestionContent);
            mButton1.setText(getResources().getString(R.string.secret_word_unlock_button_extra_content));
            mButton3.setOnClickListener(shareQuestionUnlock);
            mButton3.setText(getResources().getString(R.string.secret_word_unlock_button_share_and_win));
        }
        // Share-word layout, reached from the launching extras or from addPoints after a share:
        // star icon, message without title, and buttons for content and points.
        if (mShareWord) {
            mImageView.setVisibility(View.VISIBLE);
            mTxtTitle.setVisibility(View.GONE);
            mTxtSubTitle.setVisibility(View.GONE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.GONE);
            mButton3.setVisibility(View.VISIBLE);

            mImageView.setImageResource(R.drawable.icon_star);
            mTxtMessage.setText(getResources().getString(R.string.secret_word_share_message_shared1) + " " + mPoints.intValue() + " " + getResources().getString(R.string.secret_word_share_message_shared2));
            mButton1.setOnClickListener(goToQuestionContent);
            mButton1.setText(getResources().getString(R.string.secret_word_unlock_button_extra_content));
            mButton3.setOnClickListener(goToMyPoints);
            mButton3.setText(getResources().getString(R.string.secret_word_share_button_points));
        }
        // Level-ended layout is the only one that shows all seven views, adding a second button
        // for the level's own content.
        if (mLevelEnded) {
            mImageView.setVisibility(View.VISIBLE);
            mTxtTitle.setVisibility(View.VISIBLE);
            mTxtSubTitle.setVisibility(View.VISIBLE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.VISIBLE);
            mButton3.setVisibility(View.VISIBLE);

            mImageView.setImageResource(R.drawable.icon_star);
            mTxtMessage.setText(getResources().getString(R.string.secret_word_unlock_message1) + " " + mPoints + " " + getResources().getString(R.string.secret_word_unlock_message2));
            mButton1.setOnClickListener(goToQuestionContent);
            mButton1.setText(getResources().getString(R.string.secret_word_unlock_button_extra_content_word));
            mButton2.setOnClickListener(goToLevelContent);
            mButton2.setText(getResources().getString(R.string.secret_word_unlock_button_extra_content_level));
            mButton3.setOnClickListener(goToMyPoints);
            mButton3.setText(getResources().getString(R.string.secret_word_share_button_points));
        }
        // Instagram-shared layout keeps a single button, rewired to the points section.
        if (mSharedInstagram) {
            mImageView.setVisibility(View.VISIBLE);
            mTxtTitle.setVisibility(View.GONE);
            mTxtSubTitle.setVisibility(View.GONE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.GONE);
            mButton3.setVisibility(View.GONE);

            mImageView.setImageResource(R.drawable.icon_star);
            mTxtMessage.setText(getResources().getString(R.string.secret_word_share_message_shared1) + " " + mPoints + " " + getResources().getString(R.string.instagram_shared_text));
            mButton1.setOnClickListener(goToMyPoints);
            mButton1.setText(getResources().getString(R.string.secret_word_share_button_points));
        }
        // Already-shared level layout hides the image; its first button only closes the screen.
        if (mSharedLevel) {
            mImageView.setVisibility(View.GONE);
            mTxtTitle.setVisibility(View.GONE);
            mTxtSubTitle.setVisibility(View.GONE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.GONE);
            mButton3.setVisibility(View.VISIBLE);

            // The message is two lines: the already-shared notice, then the points sentence ending
            // with the share message resource.
            mTxtMessage.setText(getResources().getString(R.string.secret_word_share_message_already_shared) + "\n" + getResources().getString(R.string.secret_word_share_message_shared1) + " " + mPoints + " " + getResources().getString(R.string.secret_word_share_message));
            mButton1.setOnClickListener(unlockMoreWords);
            mButton2.setText(getResources().getString(R.string.secret_word_share_button_points));
            mButton3.setOnClickListener(goToMyPoints);
            mButton3.setText(getResources().getString(R.string.secret_word_share_button_points));
        }
        // Already-shared ranking layout is like the level one but hides the third button, leaving
        // only the close button.
        if (mSharedRanking) {
            mImageView.setVisibility(View.GONE);
            mTxtTitle.setVisibility(View.GONE);
            mTxtSubTitle.setVisibility(View.GONE);
            mTxtMessage.setVisibility(View.VISIBLE);
            mButton1.setVisibility(View.VISIBLE);
            mButton2.setVisibility(View.GONE);
            mButton3.setVisibility(View.GONE);

            mTxtMessage.setText(getResources().getString(R.string.secret_word_share_message_already_shared) + "\n" + getResources().getString(R.string.secret_word_share_message_shared1) + " " + mPoints + " " + getResources().getString(R.string.points_shared_text));
            mButton1.setOnClickListener(unlockMoreWords);
            mButton2.setText(getResources().getString(R.string.secret_word_share_button_points));
        }
    }

    /**
     * Before reading the question's content URL, every step of the chain from the level list to
     * getContent() is checked for null. The URL goes to WebActivity with the share button enabled,
     * along with the book and clue numbers.
     */
    private final View.OnClickListener goToQuestionContent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FlurryAgent.logEvent("content_word_exclusive");

            Intent intent = new Intent(getApplicationContext(), WebActivity.class);

            if (Game.getInstance().getLevels() != null && mBookNumber != null && mClueNumber != null && Game.getInstance().getLevels().get(mBookNumber) != null && Game.getInstance().getLevels().get(mBookNumber).getQuestions() != null && Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber) != null && Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent() != null) {

                String url = Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent();
                intent.putExtra(WebActivity.URL_KEY, url);
                intent.putExtra(WebActivity.KEY_SHOWSHAREBUTTON, true);
                intent.putExtra(ARG_BOOK_NUMBER, mBookNumber);
                intent.putExtra(ARG_CLUE_NUMBER, mClueNumber);
                startActivity(intent);

            } else {
                // On failure the user sees a generic error toast, and the chain is logged to
                // Crashlytics one step at a time.
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                Crashlytics.logException(new UnexpectedStateException(""));
                try {

                    // Each nested check logs one step of the chain and goes deeper only when that
                    // step is non-null. The log then shows how far the lookup got before the first
                    // null.
                    if (mBookNumber != null) {
                        Crashlytics.log("mbooknumber: " + ((mBookNumber != null) ? mBookNumber : "unavailable"));

                        if (Game.getInstance().getLevels() != null) {
                            Crashlytics.log("Game.getInstance().getLevels() size: " + ((Game.getInstance().getLevels() != null) ? Game.getInstance().getLevels().size() : "unavailable"));

                            if (Game.getInstance().getLevels().get(mBookNumber) != null) {
                                Crashlytics.log("Game.getInstance().getLevels().get(mBookNumber) id: " + ((Game.getInstance().getLevels().get(mBookNumber) != null) ? Game.getInstance().getLevels().get(mBookNumber).getId() : "unavailable"));

                                if (Game.getInstance().getLevels().get(mBookNumber).getQuestions() != null) {
                                    Crashlytics.log("Game.getInstance().getLevels().get(mBookNumber).getQuestions() size: " + ((Game.getInstance().getLevels().get(mBookNumber).getQuestions() != null) ? Game.getInstance().getLevels().get(mBookNumber).getQuestions().size() : "unavailable"));

                                    if (mClueNumber != null) {
                                        Crashlytics.log("mClueNumber: " + ((mClueNumber != null) ? mClueNumber : "unavailable"));

                                        if (Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber) != null) {
                                            Crashlytics.log("Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber) id: " + ((Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber) != null) ? Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getId() : "unavailable"));

                                            if (Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent() != null) {
                                                Crashlytics.log("Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent(): " + ((Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent() != null) ? Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getContent() : "unavailable"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                }
            }
        }
    };

    /**
     * Opens the level's own content URL rather than the question's, so only the book number is
     * passed on to WebActivity.
     */
    private final View.OnClickListener goToLevelContent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FlurryAgent.logEvent("content_word_level_exclusive");

            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            String url = Game.getInstance().getLevels().get(mBookNumber).getContent();
            intent.putExtra(WebActivity.URL_KEY, url);
            intent.putExtra(WebActivity.KEY_SHOWSHAREBUTTON, true);
            intent.putExtra(ARG_BOOK_NUMBER, mBookNumber);
            startActivity(intent);
        }
    };

    /**
     * Asks NavigationActivity, by local broadcast, to switch to section position 1, then closes
     * this screen so that section is visible.
     */
    private final View.OnClickListener goToMyPoints = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FlurryAgent.logEvent("content_word_points");

            Intent intent = new Intent(NavigationActivity.BROADCAST_GO_TO_SECTION);
            intent.putExtra("position", 1);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            finish();
        }
    };

    /**
     * Only closes the screen, returning to the activity that launched it.
     */
    private final View.OnClickListener unlockMoreWords = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Builds the fixed share text, link and picture into a Bundle. The "caption" entry is never
     * read by publishStory.
     */
    private final View.OnClickListener shareQuestionUnlock = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FlurryAgent.logEvent("content_word_share");

            Bundle param = new Bundle();
            param.putString("name", "Serie AFTER");
            param.putString("caption", "");
            param.putString("description", "Tengo un nuevo contenido extra de SERIE AFTER ¡Descárgate la App AFTER, consigue contenidos extra y gana premios!");
            param.putString("link", "https://goo.gl/Fm5YmR");
            param.putString("picture", "http://api.quizapp.example/share-after.jpg");

            publishStory(param);
        }
    };

    /**
     * Copies the four Bundle values into a ShareLinkContent, parsing the picture and link strings
     * as Uris, and shows the share dialog over this activity.
     */
    private void publishStory(Bundle params) {
        final String name = params.getString("name");
        final String description = params.getString("description");
        final String picture = params.getString("picture");
        final String link = params.getString("link");

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(name)
                .setContentDescription(description)
                .setImageUrl(Uri.parse(picture))
                .setContentUrl(Uri.parse(link))
                .build();

        ShareDialog.show(SecretWordUnlockFragment.this, content);
    }

    /**
     * Called from the share callback's onSuccess. It reports the shared question to the server
     * and, on a response, switches the layout to the share-word state.
     */
    private void addPoints() {
        progressDialog = ProgressDialog.show(this, "", null, true);
        // The same timestamp value is sent as st and hashed into s, so both must come from this
        // single read.
        long timestamp = System.currentTimeMillis();
        String sign_key = getResources().getString(R.string.sign_key);
        // request signature: sha1 of timestamp followed by the signing key
        String sign_hash = timestamp + sign_key;
        // For example, timestamp 1000 with key k gives the sha1 of the string "1000k".
        String sign = NetworkSingleton.sha1(sign_hash);

        // The query carries the timestamp, the signature, the user's Facebook id and a code made
        // of "paraula_" plus the current question's id.
        final String url = "https://api.quizapp.example/api/compartir" + "?&st=" + timestamp + "&s=" + sign + "&FBid=" + User.getInstance().getFbid() + "&codi=paraula_" + Game.getInstance().getLevels().get(mBookNumber).getQuestions().get(mClueNumber).getId();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                dismissProgressDialog();
                // A missing or null "punts" leaves mPoints unchanged. If getInt throws, the error
                // is only logged and the earlier value is kept too.
                if (!jsonObject.isNull("punts")) {
                    try {
                        mPoints = jsonObject.getInt("punts");
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage() + e.getClass().getSimpleName() + " - " + Arrays.asList(e.getStackTrace()).toString());
                    }
                }

                // mUnlock stays true as well, but the share-word block runs after the unlock block
                // in setLayout, so the share-word layout replaces it.
                mShareWord = true;

                setLayout();

                FlurryAgent.logEvent("content_word_share_completed");
            }
        }, new Response.ErrorListener() {
            // On failure the flags and layout are left as they were, so the share button still
            // points at shareQuestionUnlock and the user can share again.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Crashlytics.logException(volleyError);
                dismissProgressDialog();
                if (volleyError != null) {
                    Log.d(TAG, "" + volleyError.getMessage());
                }
                Toast.makeText(SecretWordUnlockFragment.this, R.string.alert_connection_error, Toast.LENGTH_LONG).show();


            }
        });

        // Sets a 10000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is added to the shared application queue rather than a queue owned by this
        // activity.
        NetworkSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The null check and reset make repeated calls safe, so the cancel, error and response paths
     * can all call this.
     */
    private void dismissProgressDialog() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
