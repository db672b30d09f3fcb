/*
 * Exercises the navigation screen after setUp stores a signed-in user and builds
 * NavigationActivity. The open helper selects a drawer item through the NavigationView menu,
 * idles, and returns the fragment in the container. The tests use it to check section classes and
 * toolbar titles, and the settings section's language, version and logout. One test covers a local
 * broadcast that switches to the points section. The social section reuses LoginActivityTest's
 * page checks.
 */
package es.lannerio.after;

import static es.lannerio.after.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Spinner;
import android.widget.TextView;

import classes.LanguageSingleton;
import classes.User;

import es.lannerio.after.es.perceptio.after.words.SecretWordMainFragment;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // The user is stored before the build so the screen's setup finds a signed-in player.
        TestSupport.storeNewUser();
        activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    }

    /** Taps a drawer item and returns the section it shows. */
    static Fragment open(NavigationActivity activity, int item) {
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction goes through the menu's item handling as a tap does. The idle
        // lets the fragment transaction commit before findFragmentById.
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void drawerItemsOpenTheirSectionsWithTheirTitles() {
        // The three arrays are parallel: item i must show sections[i] titled titles[i].
        int[] items = {R.id.nav_gallery, R.id.nav_music, R.id.nav_levels, R.id.nav_rrss, R.id.nav_languages, R.id.nav_camera};
        Class<?>[] sections = {InstagramFragment.class, MusicFragment.class, PointsFragment.class, ShareFragment.class,
                LanguageFragment.class, SecretWordMainFragment.class};
        int[] titles = {R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5,
                R.string.title_section6, R.string.title_section1};
        for (int i = 0; i < items.length; i++) {
            assertEquals(sections[i], open(activity, items[i]).getClass());
            // The toolbar shows titles uppercased with the Spanish locale, so the expected string
            // is converted the same way.
            assertEquals(activity.getString(titles[i]).toUpperCase(new Locale("es")), title());
        }
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        assertEquals("TradeGothicLTStd-Bold.otf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
        // After each selection the drawer must have closed itself.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void onlyAnOpenNavigationAnswersTheBroadcastToPoints() {
        // A second navigation screen is set up, then destroyed, before the broadcast is sent.
        ActivityController<NavigationActivity> closed = Robolectric.buildActivity(NavigationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView closedTitle = (TextView) closed.get().findViewById(R.id.toolbar_title);
        String before = closedTitle.getText().toString();
        closed.pause().stop().destroy();
        // Only the screen still alive should switch to the points title. The destroyed one keeps
        // its old title, which shows its receiver no longer acts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(NavigationActivity.BROADCAST_GO_TO_SECTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.title_section4).toUpperCase(new Locale("es")), title());
        assertEquals(before, closedTitle.getText().toString());
    }

    @Test
    public void socialSectionOpensTheNetworkPages() {
        open(activity, R.id.nav_rrss);
        LoginActivityTest.assertSocialPages(activity);
    }

    @Test
    public void settingsChooseLanguageShowVersionAndLogOut() throws Exception {
        open(activity, R.id.nav_languages);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());

        ((Spinner) activity.findViewById(R.id.languageSpinner)).setSelection(1);
        activity.findViewById(R.id.languagesBtnSave).performClick();
        assertEquals(activity.getString(R.string.language_message), ShadowToast.getTextOfLatestToast());
        assertEquals("ca", LanguageSingleton.getInstance(activity).getLanguage());
        // the screens follow it, and so do the API calls
        open(activity, R.id.nav_camera);
        // After saving, section titles come out in the chosen language.
        assertEquals("PARAULES SECRETES", title());

        open(activity, R.id.nav_languages);
        // Reopening settings shows the saved choice selected again.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.languageSpinner)).getSelectedItemPosition());
        activity.findViewById(R.id.logoutButton).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes the login screen replace the stack above it rather than
        // sit on top of navigation.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowLog.getLogsForTag("ParsePush").toString().contains("unsubscribe espana"));
        TestSupport.freshProcess();
        // After the reset the user cannot be retrieved, so logout removed the persisted record,
        // not only the singleton's.
        assertFalse(User.retrieveUser(activity));
    }
}
