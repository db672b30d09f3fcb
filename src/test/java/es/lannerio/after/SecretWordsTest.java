/*
 * Covers the secret-words flow: the levels grid, each level's clue grid, the clue dialog, the
 * unlock screen and the exclusive content page. Tests also call the API directly through
 * TestSupport.api, answering clues ("pregunta") or loading levels ("nivells") into the Game
 * singleton. This sets server state that the app only sees after a reload. startNavigation must
 * run before cell, openLevel and answer, since they read the activity it stores. The unlock screen
 * is followed by stopping the navigation controller and building SecretWordUnlockFragment from the
 * started intent. The controller is then restarted and the result delivered back before resuming.
 */
package es.lannerio.after;

import static es.lannerio.after.TestSupport.api;
import static es.lannerio.after.TestSupport.idleUntil;
import static es.lannerio.after.TestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import classes.Game;

import com.facebook.share.widget.ShareDialog;

import es.lannerio.after.es.perceptio.after.words.SecretWordDetailFragment;
import es.lannerio.after.es.perceptio.after.words.SecretWordUnlockFragment;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The secret words: levels, clues, the unlock screen and the exclusive content. */
@RunWith(RobolectricTestRunner.class)
public class SecretWordsTest {
    /**
     * The stored user's id, put into direct API calls so they act for the same player the app
     * uses.
     */
    private String fbid;
    /**
     * Kept so tests can pause, stop, restart and destroy the navigation screen around the unlock
     * screen.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        fbid = TestSupport.storeNewUser();
    }

    private void startNavigation() throws Exception {
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
        // The levels arrive asynchronously, so the grid has no adapter right after setup.
        idleUntil(() -> grid().getAdapter() != null);
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    private View cell(int position) {
        // The idle runs pending layout first. getChildAt indexes attached children, so position
        // equals adapter position only while the grid is unscrolled.
        shadowOf(Looper.getMainLooper()).idle();
        return grid().getChildAt(position);
    }

    private void openLevel(int position) {
        cell(position).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(String word) {
        ((EditText) activity.findViewById(R.id.clueEditTxt)).setText(word);
        activity.findViewById(R.id.clueButton).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void levelsGridShowsEachLevelAndOpensItsClues() throws Exception {
        startNavigation();
        assertEquals(2, grid().getAdapter().getCount());
        ImageButton level = (ImageButton) cell(1).findViewById(R.id.imageButton);
        // Each level's image loads asynchronously, so the test waits for it before tapping.
        idleUntil(() -> level.getDrawable() != null);
        openLevel(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SecretWordDetailFragment);
        // Positions are zero-based: the level at position 1 carries the second level's title.
        assertEquals(activity.getString(R.string.secret_words_main_level2), text(activity, R.id.toolbar_title));
        assertEquals(2, grid().getAdapter().getCount());
    }

    @Test
    public void levelShowsItsCluesAndOnceSolvedItsContentShareAndShop() throws Exception {
        startNavigation();
        openLevel(1);
        // a new clue is marked, an unsolved one shows its number; the level's header is hidden
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.txtNew).getVisibility());
        // Clue numbers are shown one-based: cell 1 reads "2".
        assertEquals("2", ((TextView) cell(1).findViewById(R.id.txtNumber)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShare).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        // The buy link names the open level in its nivell parameter, with position 1 giving
        // nivell=2.
        assertEquals("https://api.reader-game.example/comprar.php?idioma=es&nivell=2&device=android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // These answers go to the server directly, so the open screen only reflects them after
        // going back and reopening the level.
        api("pregunta", "&FBid=" + fbid + "&p=21&resposta=puente");
        api("pregunta", "&FBid=" + fbid + "&p=22&resposta=llave");
        activity.onBackPressed();
        // After going back, the grid holds the levels again rather than the clues.
        idleUntil(() -> grid().getAdapter().getCount() == 2);
        openLevel(1);
        assertEquals(View.GONE, cell(0).findViewById(R.id.txtNumber).getVisibility());
        // Once every clue is solved, the numbers hide and the level's content and share area
        // appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout).getVisibility());
        activity.findViewById(R.id.btnExtraContent).performClick();
        Intent content = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://api.books.example/contingut/nivell_2", content.getStringExtra(WebActivity.URL_KEY));
        // bookNumber is the zero-based level position.
        assertEquals(1, content.getIntExtra("bookNumber", -1));

        activity.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("https", Uri.parse(share.getStringExtra(ShareDialog.EXTRA_LINK)).getScheme());
        // A successful share opens the unlock screen in share-level mode with 25 points.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        Intent unlock = waitForStart(activity, SecretWordUnlockFragment.class);
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_SHARE_LEVEL, false));
        assertEquals(25, unlock.getIntExtra(SecretWordUnlockFragment.ARG_POINTS, 0));
    }

    @Test
    public void aClueCellRecycledForAnotherClueKeepsThatCluesImage() throws Exception {
        api("pregunta", "&FBid=" + fbid + "&p=21&resposta=puente");
        startNavigation();
        openLevel(1);
        ListAdapter clues = grid().getAdapter();
        // Passing null as the convert view makes the adapter inflate two separate cells for the
        // same solved clue.
        View recycled = clues.getView(0, null, grid());
        View fresh = clues.getView(0, null, grid());
        // Reusing recycled for unsolved clue 1 must not let position 0's late image land on it.
        // Only fresh gets the bitmap, while recycled keeps the placeholder resource.
        clues.getView(1, recycled, grid());
        // the solved clue's image comes to the fresh cell after the one asked for the recycled one
        idleUntil(() -> ((ImageButton) fresh.findViewById(R.id.imageButton)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.secret_word, shadowOf(((ImageButton) recycled.findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anAnswerThatComesAfterTheScreenIsGoneStillSolvesTheClue() throws Exception {
        startNavigation();
        openLevel(0);
        cell(0).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("faro");
        // The screen is destroyed before the answer's reply arrives. The clue must still end up
        // solved in the Game singleton.
        controller.pause().stop().destroy();
        idleUntil(() -> Game.getInstance().getLevels().get(0).getQuestions().get(0).getResolved());
    }

    @Test
    public void clueChecksTheAnswerAndARightOneLeavesTheLevelReloaded() throws Exception {
        startNavigation();
        openLevel(0);
        cell(1).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clue dialog is found by its "ClueFragment" tag in the framework fragment manager.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ClueFragment"));
        assertEquals("¿Qué sube el excursionista?", text(activity, R.id.txtHint));

        answer("");
        // An empty answer only changes the field's hint, with no wrong-answer mark.
        assertEquals(activity.getString(R.string.header_wrong_try_again), ((EditText) activity.findViewById(R.id.clueEditTxt)).getHint().toString());
        answer("nadie");
        idleUntil(() -> activity.findViewById(R.id.txtWrong).getVisibility() == View.VISIBLE);
        // A wrong answer shows the wrong mark asynchronously and clears the field.
        assertEquals("", text(activity, R.id.clueEditTxt));

        // An upper-case answer is accepted for this clue.
        answer("MONTAÑA");
        ShadowActivity.IntentForResult started = TestSupport.waitForStartForResult(activity);
        // The unlock screen is started for a result with request code 101, which receiveResult
        // later has to match.
        assertEquals(101, started.requestCode);
        Intent unlock = started.intent;
        assertEquals(10, unlock.getIntExtra(SecretWordUnlockFragment.ARG_POINTS, 0));
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_UNLOCK, false));
        assertTrue(Game.getInstance().getLevels().get(0).getQuestions().get(1).getResolved());

        // the unlock screen shows over the stopped navigation, then the user comes back
        controller.pause().stop().saveInstanceState(new Bundle());
        ActivityController<SecretWordUnlockFragment> screen = Robolectric.buildActivity(SecretWordUnlockFragment.class, unlock).setup();
        screen.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(unlock, Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Returning from the unlock screen closes the clue dialog and keeps the level's clue grid.
        assertNull(activity.getFragmentManager().findFragmentByTag("ClueFragment"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SecretWordDetailFragment);
        // The solved clue's number is hidden after the reload.
        assertEquals(View.GONE, cell(1).findViewById(R.id.txtNumber).getVisibility());

        // a solved clue opens its exclusive content
        cell(1).findViewById(R.id.imageButton).performClick();
        Intent content = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://api.books.example/contingut/paraula_12", content.getStringExtra(WebActivity.URL_KEY));
        // clueNumber is the zero-based clue position that was tapped.
        assertEquals(1, content.getIntExtra("clueNumber", -1));
    }

    private static String button(Activity screen, int id) {
        View button = screen.findViewById(id);
        // Returns null for a hidden button, matching the 0 entries in the expected table.
        return button.getVisibility() == View.VISIBLE ? ((Button) button).getText().toString() : null;
    }

    @Test
    public void unlockScreenShowsEachCaseWithItsButtons() throws Exception {
        String[] cases = {SecretWordUnlockFragment.ARG_UNLOCK, SecretWordUnlockFragment.ARG_LEVEL_ENDED, SecretWordUnlockFragment.ARG_SHARE_WORD,
                SecretWordUnlockFragment.ARG_SHARE_INSTAGRAM, SecretWordUnlockFragment.ARG_SHARE_LEVEL, SecretWordUnlockFragment.ARG_SHARE_RANKING};
        // One row per case and one column per unlock button, with 0 meaning hidden. For example,
        // the share-Instagram row shows only button 1.
        int[][] buttons = {
                {R.string.secret_word_unlock_button_extra_content, 0, R.string.secret_word_unlock_button_share_and_win},
                {R.string.secret_word_unlock_button_extra_content_word, R.string.secret_word_unlock_button_extra_content_level, R.string.secret_word_share_button_points},
                {R.string.secret_word_unlock_button_extra_content, 0, R.string.secret_word_share_button_points},
                {R.string.secret_word_share_button_points, 0, 0},
                {R.string.secret_word_unlock_more_words, 0, R.string.secret_word_share_button_points},
                {R.string.secret_word_unlock_more_words, 0, 0}};
        int[] ids = {R.id.btnUnlock1, R.id.btnUnlock2, R.id.btnUnlock3};
        for (int i = 0; i < cases.length; i++) {
            // The points extra is 7, so each message must contain " 7 ".
            Intent intent = new Intent().putExtra(cases[i], true).putExtra(SecretWordUnlockFragment.ARG_POINTS, 7);
            SecretWordUnlockFragment screen = Robolectric.buildActivity(SecretWordUnlockFragment.class, intent).setup().get();
            for (int b = 0; b < ids.length; b++) {
                assertEquals(cases[i], buttons[i][b] == 0 ? null : screen.getString(buttons[i][b]), button(screen, ids[b]));
            }
            assertTrue(cases[i], text(screen, R.id.txtUnlockMessage).contains(" 7 "));
            // Only the last case, share-ranking, is clicked. Its first button, more words, just
            // finishes the screen.
            if (i == cases.length - 1) {
                screen.findViewById(R.id.btnUnlock1).performClick();
                assertTrue("unlock more words goes back", screen.isFinishing());
            }
        }
    }

    @Test
    public void unlockedWordOffersItsContentAndShareAndWin() throws Exception {
        api("pregunta", "&FBid=" + fbid + "&p=11&resposta=faro");
        // Answering first and then loading the levels gives the unlock screen solved data without
        // opening navigation.
        Game.getInstance().setGameFromJSON(api("nivells", "&FBid=" + fbid));
        Intent intent = new Intent().putExtra(SecretWordUnlockFragment.ARG_BOOK_NUMBER, 0).putExtra(SecretWordUnlockFragment.ARG_CLUE_NUMBER, 0)
                .putExtra(SecretWordUnlockFragment.ARG_POINTS, 10).putExtra(SecretWordUnlockFragment.ARG_UNLOCK, true);
        SecretWordUnlockFragment screen = Robolectric.buildActivity(SecretWordUnlockFragment.class, intent).setup().get();

        screen.findViewById(R.id.btnUnlock1).performClick();
        Intent content = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://api.books.example/contingut/paraula_11", content.getStringExtra(WebActivity.URL_KEY));
        assertEquals(0, content.getIntExtra("bookNumber", -1));
        assertEquals(0, content.getIntExtra("clueNumber", -1));

        screen.findViewById(R.id.btnUnlock3).performClick();
        Intent share = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(share, Activity.RESULT_OK, null);
        // After a successful share, button 3 switches to the points label asynchronously.
        idleUntil(() -> screen.getString(R.string.secret_word_share_button_points).equals(button(screen, R.id.btnUnlock3)));
        assertTrue(text(screen, R.id.txtUnlockMessage).endsWith(" 10 " + screen.getString(R.string.secret_word_share_message_shared2)));
    }

    @Test
    public void myPointsFromTheUnlockScreenOfALevelsLastClueOpensPoints() throws Exception {
        api("pregunta", "&FBid=" + fbid + "&p=11&resposta=faro");
        // The first two clues are solved first, so answering the third ends the level.
        api("pregunta", "&FBid=" + fbid + "&p=12&resposta=monta%C3%B1a");
        startNavigation();
        openLevel(0);
        cell(2).findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("reloj");
        Intent unlock = TestSupport.waitForStartForResult(activity).intent;
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_LEVEL_ENDED, false));

        controller.pause().stop().saveInstanceState(new Bundle());
        ActivityController<SecretWordUnlockFragment> screen = Robolectric.buildActivity(SecretWordUnlockFragment.class, unlock).setup();
        // Button 2 on a level-ended screen opens the level's content, not the word's.
        screen.get().findViewById(R.id.btnUnlock2).performClick();
        assertEquals("http://api.books.example/contingut/nivell_1",
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));
        screen.get().findViewById(R.id.btnUnlock3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Button 3, my points, finishes the unlock screen.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        controller.restart();
        shadowOf(activity).receiveResult(unlock, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("ClueFragment"));
        // Because the result is RESULT_OK after the level ended, navigation opens the points
        // section.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PointsFragment);
        assertEquals(activity.getString(R.string.title_section4).toUpperCase(new Locale("es")), text(activity, R.id.toolbar_title));
    }

    @Test
    public void exclusiveContentSharedCreditsThatClue() throws Exception {
        Intent intent = new Intent().putExtra(WebActivity.URL_KEY, "http://api.books.example/contingut/paraula_12")
                .putExtra(WebActivity.KEY_SHOWSHAREBUTTON, true).putExtra("bookNumber", 0).putExtra("clueNumber", 1);
        // with the levels not loaded (a new process) there is no clue to credit: an alert, no progress left
        WebActivity noClue = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        shadowOf(noClue).clickMenuItem(R.id.action_share);
        assertEquals(noClue.getString(R.string.alert_connection_error), ShadowToast.getTextOfLatestToast());
        // The latest dialog must be closed, so whatever was showing during the share was dismissed
        // on failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        api("pregunta", "&FBid=" + fbid + "&p=12&resposta=monta%C3%B1a");
        // Reloading the levels after the answer gives the share a clue to credit.
        Game.getInstance().setGameFromJSON(api("nivells", "&FBid=" + fbid));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String url = shadowOf(LoginActivityTest.webViewOf(web)).getLastLoadedUrl();
        // The content URL gets the same signed query as the booktrailer.
        assertTrue(url, url.startsWith("http://api.books.example/contingut/paraula_12?&st="));
        RoboMenu menu = new RoboMenu(web);
        // A RoboMenu is filled by hand to check that the share item exists when
        // KEY_SHOWSHAREBUTTON is set.
        web.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_share));

        shadowOf(web).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(web).getNextStartedActivityForResult().intent;
        shadowOf(web).receiveResult(share, Activity.RESULT_OK, null);
        // Crediting the shared word opens the unlock screen in share-word mode with 10 points.
        Intent unlock = waitForStart(web, SecretWordUnlockFragment.class);
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_SHARE_WORD, false));
        assertEquals(10, unlock.getIntExtra(SecretWordUnlockFragment.ARG_POINTS, 0));
        // The credited page's address is also written to the WebActivity log tag.
        assertTrue(ShadowLog.getLogsForTag("WebActivity").toString().contains("paraula_12"));
    }
}
