package es.lannerio.after;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import es.lannerio.after.es.perceptio.after.words.SecretWordMainFragment;

import java.util.Locale;

/**
 * Navigation activity
 */
public class NavigationActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    // Received broadcast variables
    public static final String BROADCAST_GO_TO_SECTION = "es.lannerio.after.goToSection";
    // Action bar title
    private CharSequence mTitle;
    // Remove clue sign
    private Boolean mRemoveClueFragment = false;
    // Reference to clue fragment
    private android.app.Fragment mClueFragment = null;

    /**
     * The first section is placed here; navigation and the section broadcast later swap it by
     * replacing the container contents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Add listener for going to fragments from other fragments
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(BROADCAST_GO_TO_SECTION));
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is drawn in the toolbar_title TextView by changeTypoActionbar, so the
            // built-in title is hidden to avoid showing it twice.
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hide action bar title
        }
        // Drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();
        // Set navigation view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Initialize view
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, SecretWordMainFragment.newInstance()).commit();
    }

    /**
     * Removal of the clue fragment is deferred here from onActivityResult, which runs before the
     * activity resumes; a transaction committed then can throw IllegalStateException because state
     * may already be saved. Both fields are reset on every call, so a marked fragment is removed
     * at most once.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Remove last fragment
        if (mRemoveClueFragment) {
            // The clue was added through the framework FragmentManager, with its own back stack entry
            android.app.FragmentManager fm = getFragmentManager();
            if (fm != null && mClueFragment != null) {
                fm.popBackStack();
            }
        }
        // reset vars
        mRemoveClueFragment = false;
        mClueFragment = null;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // startSession
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.onStartSession(getApplicationContext(), getResources().getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        // end session
        FlurryAgent.onEndSession(getApplicationContext());
    }

    /**
     * The number passed to onSectionAttached must match that section's case there, or the toolbar
     * shows another title.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment = null;
        // Handle navigation view item clicks here
        int id = item.getItemId();
        if (id == R.id.nav_camera) {
            // new instance
            fragment = SecretWordMainFragment.newInstance();
            onSectionAttached(0);
        } else if (id == R.id.nav_gallery) {
            // new instance
            fragment = InstagramFragment.newInstance();
            onSectionAttached(1);
        } else if (id == R.id.nav_music) {
            // new instance
            fragment = MusicFragment.newInstance();
            onSectionAttached(2);
        } else if (id == R.id.nav_levels) {
            // new instance
            fragment = PointsFragment.newInstance();
            onSectionAttached(3);
        } else if (id == R.id.nav_rrss) {
            // new instance
            fragment = ShareFragment.newInstance();
            onSectionAttached(4);
        } else if (id == R.id.nav_languages) {
            // new instance
            fragment = LanguageFragment.newInstance();
            onSectionAttached(5);
        }
        // Fragment to show
        final Fragment finalFragment = fragment;
        // Change view
        new Handler().post(new Runnable() {
            // The transaction is posted so it runs after this callback returns. If state is saved
            // by then, commit throws IllegalStateException, which is logged, and the section stays
            // as it was.
            @Override
            public void run() {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.container, finalFragment).commit();
                }
                catch (IllegalStateException e) {
                    // log exception
                    Crashlytics.logException(e);
                }
            }
        });
        // close drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes right away, before the posted fragment swap runs.
        drawer.closeDrawer(GravityCompat.START);
        // return true
        return true;
    }

    /**
     * Cases 0-6 uppercase fixed section titles with the Spanish locale, so case mapping does not
     * depend on the device locale, and redraw only when an action bar exists. Cases 7-12 use the
     * level titles unchanged and always redraw. Any other number leaves mTitle and the toolbar as
     * they are.
     */
    public void onSectionAttached(int number) {
        Locale l = new Locale("es");
        switch (number) {
            case 0: // secret word
                mTitle = getString(R.string.title_section1).toUpperCase(l);
                restoreActionBar();
                break;
            case 1: // instagram
                mTitle = getString(R.string.title_section2).toUpperCase(l);
                restoreActionBar();
                break;
            case 2: // music
                mTitle = getString(R.string.title_section3).toUpperCase(l);
                restoreActionBar();
                break;
            case 3: // points
                mTitle = getString(R.string.title_section4).toUpperCase(l);
                restoreActionBar();
                break;
            case 4: // share
                mTitle = getString(R.string.title_section5).toUpperCase(l);
                restoreActionBar();
                break;
            case 5: // languages
                mTitle = getString(R.string.title_section6).toUpperCase(l);
                restoreActionBar();
                break;
            case 6:
                mTitle = getString(R.string.title_section7).toUpperCase(l);
                restoreActionBar();
                break;
            case 7: // level 1
                mTitle = getResources().getString(R.string.secret_words_main_level1);
                changeTypoActionbar();
                break;
            case 8: // level 2
                mTitle = getResources().getString(R.string.secret_words_main_level2);
                changeTypoActionbar();
                break;
            case 9: // level 3
                mTitle = getResources().getString(R.string.secret_words_main_level3);
                changeTypoActionbar();
                break;
            case 10: // level 4
                mTitle = getResources().getString(R.string.secret_words_main_level4);
                changeTypoActionbar();
                break;
            case 11: // level 5
                mTitle = getResources().getString(R.string.secret_words_main_level5);
                changeTypoActionbar();
                break;
            case 12: // level 6
                mTitle = getResources().getString(R.string.secret_words_main_level6);
                changeTypoActionbar();
                break;
        }
    }

    // Restore action bar title
    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            changeTypoActionbar();
        }
    }

    // Change actionBar title typography
    private void changeTypoActionbar() {
        // post to the main thread
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "TradeGothicLTStd-Bold.otf");
                Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
                TextView title = (TextView) myToolbar.findViewById(R.id.toolbar_title);
                title.setTypeface(myTypeface);
                title.setTextColor(ContextCompat.getColor(NavigationActivity.this, R.color.tyrian_purple));
                title.setText(mTitle);
            }
        });
    }

    // Receiver for opening fragments from other fragments
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action opens the points section; the intent's extras are
            // never read. It comes while this activity lies stopped beneath the unlock screen, its
            // state saved, so the commit allows the state loss.
            final Fragment finalFragment = PointsFragment.newInstance();
            // Change view
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onSectionAttached(3);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.container, finalFragment).commitAllowingStateLoss();
                    }
                    catch (IllegalStateException e) {
                        // log exception
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    };

    /**
     * Special on activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of fragments' own requests (e.g. the share dialog) go to those fragments
        super.onActivityResult(requestCode, resultCode, data);
        // Get current fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // check clue
        if (requestCode == 101) {
            // For request code 101 the result is not passed on; the clue fragment is stored for
            // removal in onPostResume. Every other code goes to the current fragment, if there
            // is one.
            mRemoveClueFragment = true;
            mClueFragment = getFragmentManager().findFragmentByTag("ClueFragment");
        }
        // pass result to current fragment
        else if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
