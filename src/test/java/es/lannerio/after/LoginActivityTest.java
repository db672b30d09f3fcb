/*
 * Drives the login screen with a faked Facebook sign-in. tapFacebook captures the for-result
 * request the button starts. answerSignIn feeds back a result whose extras carry a JSON profile
 * and, optionally, the granted permissions. The tests then read the dialogs, toasts and started
 * intents that follow. The login call and the profile read finish later, so several checks wait
 * with idleUntil rather than asserting at once. webViewOf and assertSocialPages are
 * package-visible so that the other screen tests reuse them.
 */
package es.lannerio.after;

import static es.lannerio.after.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import classes.NetworkSingleton;
import classes.RankingSingleton;
import classes.User;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The screen under test, rebuilt by setUp for every test.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the build because the screen acts on stored state while it is set
        // up, as storedUserGoesStraightToNavigation shows.
        TestSupport.freshProcess();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Accepts the conditions, taps the Facebook button and returns the sign-in screen's request. */
    private Intent tapFacebook() {
        ((Switch) activity.findViewById(R.id.switchConditions)).setChecked(true);
        // The click only yields a sign-in request with the conditions switch on; the button starts
        // disabled.
        activity.findViewById(R.id.authButton).performClick();
        // Popping the request consumes it, so each tapFacebook call takes exactly one. The
        // returned intent is what receiveResult later matches.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, signIn.getAction());
        return signIn;
    }

    private void answerSignIn(Intent signIn, int resultCode, Intent data) {
        // Idling after delivery lets the callbacks posted from the result handling run before the
        // caller looks for dialogs or intents.
        shadowOf(activity).receiveResult(signIn, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent profile(String json, String... granted) {
        Intent data = new Intent().putExtra(LoginManager.EXTRA_PROFILE, json);
        // With no granted names the extra is left out, not sent as an empty list. For example,
        // profile(json) carries only EXTRA_PROFILE.
        if (granted.length > 0) {
            data.putStringArrayListExtra(LoginManager.EXTRA_GRANTED, new ArrayList<>(Arrays.asList(granted)));
        }
        return data;
    }

    private static void clickPositive(AlertDialog dialog) {
        // The idle lets the click's posted follow-up (a new dialog, a toast or a start) happen
        // before the test inspects it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // Throws ClassCastException for any dialog that is not an AlertDialog.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void signInCallsLoginStoresUserAndOpensNavigation() throws Exception {
        String fbid = TestSupport.newFbid();
        answerSignIn(tapFacebook(), Activity.RESULT_OK,
                profile("{\"id\":\"" + fbid + "\",\"name\":\"Zoe Test\",\"email\":\"zoe@example.es\",\"gender\":\"female\"}"));

        // Blocks until NavigationActivity is started, since the login finishes asynchronously.
        TestSupport.waitForStart(activity, NavigationActivity.class);
        assertTrue(activity.isFinishing());
        // Waits for the ranking that the sign-in fills, so that work ends before the reset below.
        idleUntil(() -> !RankingSingleton.getInstance().getFriendsRanking().isEmpty());
        // the user is stored, with the country's push channel
        TestSupport.freshProcess();
        // Finding the user after the reset shows it was persisted, not only held in the singleton.
        assertTrue(User.retrieveUser(activity));
        assertEquals(fbid, User.getInstance().getFbid());
        assertEquals("espana", User.getInstance().getSubscribedCountryChannel());
        // The subscription is checked through the ParsePush log tag, matching the channel asserted
        // just above.
        assertTrue(ShadowLog.getLogsForTag("ParsePush").toString().contains("subscribe espana"));
    }

    @Test
    public void refusedEmailPermissionOffersToAskAgain() {
        // Only public_profile is granted, so the email permission counts as refused.
        answerSignIn(tapFacebook(), Activity.RESULT_OK, profile("{\"id\":\"1\"}", "public_profile"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_KO_email), message(alert));
        clickPositive(alert);
        // The positive button restarts sign-in asking for the email permission alone.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("email"), again.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
    }

    @Test
    public void profileWithoutEmailAsksForOneUntilItIsValid() throws Exception {
        answerSignIn(tapFacebook(), Activity.RESULT_OK, profile("{\"id\":\"" + TestSupport.newFbid() + "\",\"name\":\"Sin Email\"}"));

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        clickPositive(prompt);
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog returns the newest dialog. A different instance proves the empty entry
        // opened a new prompt rather than leaving the old one.
        assertTrue("empty asks again", empty != prompt);

        ((EditText) empty.findViewById(R.id.editText)).setText("not-an-email");
        clickPositive(empty);
        // A malformed address is rejected with a toast and another prompt.
        assertEquals(activity.getString(R.string.error_email_alert), ShadowToast.getTextOfLatestToast());
        AlertDialog malformed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("malformed asks again", malformed != empty);

        ((EditText) malformed.findViewById(R.id.editText)).setText("given@example.es");
        clickPositive(malformed);
        // A valid address completes the sign-in and moves on.
        TestSupport.waitForStart(activity, NavigationActivity.class);
    }

    @Test
    public void cancelledOrFailedSignInShowsAnAlert() throws Exception {
        // A cancelled sign-in returns null data and shows the permission alert at once.
        answerSignIn(tapFacebook(), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.permission_not_granted), message(ShadowAlertDialog.getLatestAlertDialog()));

        // signed in, but the profile can't be read
        answerSignIn(tapFacebook(), Activity.RESULT_OK, new Intent());
        idleUntil(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals("No profile for this session"));
    }

    @Test
    public void failedLoginCallShowsToast() throws Exception {
        // a profile without id: the server registers no player
        answerSignIn(tapFacebook(), Activity.RESULT_OK, profile("{\"name\":\"Nadie\",\"email\":\"nadie@example.es\"}"));
        // The server's refusal surfaces only as a toast; the screen stays open for another try.
        idleUntil(() -> activity.getString(R.string.alert_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void conditionsMustBeAcceptedAndOpenTheLegalForm() {
        assertFalse(activity.findViewById(R.id.authButton).isEnabled());
        activity.findViewById(R.id.btnCheck).performClick();
        // With the switch off, the check button explains why instead of signing in.
        assertEquals(activity.getString(R.string.alert_KO_conditions), message(ShadowAlertDialog.getLatestAlertDialog()));

        activity.findViewById(R.id.btnConditions).performClick();
        Intent conditions = shadowOf(activity).getNextStartedActivity();
        String token = conditions.getStringExtra("token");
        assertNotNull(token);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, conditions).setup().get();
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The legal form URL must carry the token from the intent as its final id parameter.
        assertTrue(url, url.startsWith("https://forms.publisher.example/ALopd.aspx?") && url.endsWith("&id=" + token));
    }

    @Test
    public void booktrailerOpensSignedTrailer() {
        activity.findViewById(R.id.btnBooktrailer).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, trailer).setup().get();
        String url = shadowOf(webViewOf(web)).getLastLoadedUrl();
        // The loaded query starts with "?&". Replacing that with "?" gives Uri a plain query to
        // read st and s from.
        Uri uri = Uri.parse(url.replace("?&", "?"));
        assertTrue(url, url.startsWith(activity.getString(R.string.booktrailer_url) + "?&st="));
        // The signature s must equal sha1 of the st value followed by the sign_key string.
        assertEquals(NetworkSingleton.sha1(uri.getQueryParameter("st") + activity.getString(R.string.sign_key)), uri.getQueryParameter("s"));
    }

    static android.webkit.WebView webViewOf(Activity web) {
        // Relies on the WebActivity layout: the content view's first child is a layout whose first
        // child is the web view.
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        return (android.webkit.WebView) layout.getChildAt(0);
    }

    /** Each social button, without the network's app, opens the network's page. */
    static void assertSocialPages(Activity activity) {
        int[] buttons = {R.id.btnInstagram, R.id.btnTwitter, R.id.btnFB, R.id.btnYoutube, R.id.btnTumblr};
        String[] pages = {"http://instagram.com/samplenovel", "https://twitter.com/samplenovel", "https://www.facebook.com/samplenovel",
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/", "http://samplenovel.example"};
        // The arrays are parallel: buttons[i] must open pages[i]. Each click must start one
        // activity, or the next read returns null and fails.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void socialLinksOpenTheAppOrThePage() {
        assertSocialPages(activity);
        // with the Twitter app present, its profile opens there
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.ProfileActivity");
        // Registering the app's component plus a filter for the twitter scheme makes twitter:
        // links resolve. The button then prefers the app over the web page.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("twitter");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        activity.findViewById(R.id.btnTwitter).performClick();
        assertEquals("twitter://user?screen_name=samplenovel", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storedUserGoesStraightToNavigation() throws Exception {
        TestSupport.storeNewUser();
        TestSupport.freshProcess();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A stored user makes the screen forward to navigation during setup and finish itself.
        assertEquals(NavigationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
