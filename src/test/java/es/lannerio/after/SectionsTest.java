package es.lannerio.after;

import static es.lannerio.after.NavigationActivityTest.open;
import static es.lannerio.after.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import classes.RankingSingleton;
import classes.UserRanking;

import com.facebook.share.widget.ShareDialog;

import es.lannerio.after.es.perceptio.after.words.SecretWordUnlockFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The sections of the drawer that rest on the server: points, Instagram, music. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    /**
     * Kept as a field so a test can pause, stop and destroy the activity while work is still
     * pending.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so singletons and the request queue from an earlier
        // test cannot leak into this one.
        TestSupport.freshProcess();
        // Stored before the activity is created, so the activity starts with this signed-in player
        // already in place.
        TestSupport.storeNewUser();
        // setup() runs the whole launch sequence through resume, so the drawer and its views exist
        // on return.
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Adds the component only if it is absent and then adds the filter. Two calls with the same
     * component therefore give one activity with both filters, as the Instagram test relies on.
     */
    private void installApp(String packageName, String activityName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, activityName);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Reads the resource id that Robolectric recorded when the drawable was inflated, so tests can
     * tell which background a row got.
     */
    private static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Idles first so the list lays out its children, then turns an adapter position into a child
     * index. For example, position 4 with first visible position 0 gives child 4. getChildAt
     * returns null when that row is not laid out.
     */
    private View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void pointsShowRankingsAndSharingCreditsPoints() throws Exception {
        // open returns the fragment now shown; the cast holds only because the levels item shows
        // PointsFragment.
        PointsFragment points = (PointsFragment) open(activity, R.id.nav_levels);
        ListView global = (ListView) activity.findViewById(R.id.listView);
        // More than 3 entries are needed because index 4, the player's own place, is read below.
        idleUntil(() -> global.getAdapter().getCount() > 3);
        // the top places, a separator, then the player's own place, marked
        java.util.ArrayList<UserRanking> ranking = RankingSingleton.getInstance().getGlobalRanking();
        // Index 3 is the separator: it has a null id, and its row has no name view.
        assertNull(ranking.get(3).getId());
        assertNull(row(global, 3).findViewById(R.id.txtName));
        UserRanking own = ranking.get(4);
        assertTrue(own.isSelf());
        // Top places get the blue badge and the player's own place gets the purple one.
        assertEquals(R.drawable.rounded_button_blue, resourceOf(((ImageView) row(global, 0).findViewById(R.id.imageNumber)).getDrawable()));
        assertEquals(R.drawable.rounded_button_purple, resourceOf(((ImageView) row(global, 4).findViewById(R.id.imageNumber)).getDrawable()));

        // sharing the ranking tells the player's points and place, and credits the share
        activity.findViewById(R.id.btnShare).performClick();
        // The share screen is started for a result, and its description must begin with the
        // player's points and place.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(share.getStringExtra(ShareDialog.EXTRA_DESCRIPTION),
                share.getStringExtra(ShareDialog.EXTRA_DESCRIPTION).startsWith("Ya tengo " + own.getPunts() + " puntos y soy nº " + own.getPosicio() + " "));
        // A RESULT_OK answer credits the share. waitForStart then drains the started intents until
        // the unlock screen appears, which gives 5 points for a shared ranking.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        Intent unlock = TestSupport.waitForStart(activity, SecretWordUnlockFragment.class);
        assertEquals(SecretWordUnlockFragment.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_SHARE_RANKING, false));
        assertEquals(5, unlock.getIntExtra(SecretWordUnlockFragment.ARG_POINTS, 0));

        // the friends ranking, with avatars
        activity.findViewById(R.id.btnFriends).performClick();
        // Idling lets the fragment transaction commit, after which R.id.listView resolves to the
        // friends list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView friends = (ListView) activity.findViewById(R.id.listView);
        assertTrue(points.getChildFragmentManager().findFragmentById(R.id.pointsContainer) instanceof PointsFriendsFragment);
        // The wait ends only when the count matches the friends ranking and the first avatar is no
        // longer the launcher icon, that is, once the avatar has loaded.
        idleUntil(() -> friends.getAdapter().getCount() == RankingSingleton.getInstance().getFriendsRanking().size()
                && resourceOf(((ImageView) row(friends, 0).findViewById(R.id.imageView)).getDrawable()) != R.drawable.ic_launcher);
        assertEquals(RankingSingleton.getInstance().getFriendsRanking().get(0).getName(),
                ((TextView) row(friends, 0).findViewById(R.id.txtName)).getText().toString());

        // a share credited after the screen is gone shows nothing, and nothing breaks
        activity.findViewById(R.id.btnGlobal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnShare).performClick();
        share = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // Waits until the latest dialog is no longer showing before checking what was started.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Only the share itself is left in the queue. Because the next call returns null, no
        // unlock screen was started after the destroy.
        assertEquals(share, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void instagramSharesPhotosWithTheHashtag() throws Exception {
        // Instagram gets a launcher filter plus an http link filter on the same activity, and a
        // separate app answers image capture.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installApp("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity", launcher);
        IntentFilter links = new IntentFilter(launcher);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        installApp("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity", links);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        installApp("com.example.camera", "com.example.camera.Capture", capture);
        open(activity, R.id.nav_gallery);
        TextView hashtag = (TextView) activity.findViewById(R.id.editText);
        idleUntil(() -> hashtag.getText().toString().equals("#palabrassecretas"));
        // The camera button shows because a capture activity is now installed; the next test shows
        // it hidden without one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCamera).getVisibility());

        // camera: the photo is saved and shared to Instagram with the hashtag, then the share is credited
        activity.findViewById(R.id.btnCamera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A camera result carries its thumbnail as the "data" extra; a 4x4 bitmap is enough to be
        // saved.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // After saving, the app sends the photo for a result. The text is the hashtag without its
        // '#', and the stream points to a file that exists.
        Intent instagram = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, instagram.getAction());
        assertEquals("palabrassecretas", instagram.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) instagram.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        shadowOf(activity).receiveResult(instagram, Activity.RESULT_OK, null);
        Intent unlock = TestSupport.waitForStart(activity, SecretWordUnlockFragment.class);
        assertTrue(unlock.getBooleanExtra(SecretWordUnlockFragment.ARG_SHARE_INSTAGRAM, false));
        // An Instagram share is worth 15 points, against 5 for a shared ranking.
        assertEquals(15, unlock.getIntExtra(SecretWordUnlockFragment.ARG_POINTS, 0));

        // gallery: the chosen photo's file is shared
        File photo = new File(activity.getCacheDir(), "gallery.jpg");
        new FileOutputStream(photo).close();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{photo.getPath()});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        activity.findViewById(R.id.btnPictures).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        Intent shared = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The path read from the provider is shared as a file uri.
        assertEquals(Uri.fromFile(photo), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // the users' photos
        activity.findViewById(R.id.btnInstagram).performClick();
        // The users' photos open in WebActivity on the tag page.
        assertEquals("http://iconosquare.com/tag/palabrassecretas",
                shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.URL_KEY));
    }

    @Test
    public void withoutInstagramOrSpotifyTheDownloadButtonShows() {
        // Nothing is installed in this test, so each button falls back to its store link and the
        // section's own content is hidden.
        open(activity, R.id.nav_gallery);
        activity.findViewById(R.id.btnInstagram).performClick();
        assertEquals("market://details?id=com.instagram.android", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCamera).getVisibility());

        open(activity, R.id.nav_music);
        activity.findViewById(R.id.music_button).performClick();
        assertEquals("market://details?id=com.spotify.music", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void musicOpensThePlaylistsInSpotify() throws Exception {
        IntentFilter spotify = new IntentFilter(Intent.ACTION_VIEW);
        spotify.addCategory(Intent.CATEGORY_DEFAULT);
        spotify.addDataScheme("spotify");
        // Spotify is installed as a viewer for the spotify: scheme, which is what opening a
        // playlist uses.
        installApp("com.spotify.music", "com.spotify.music.MainActivity", spotify);
        open(activity, R.id.nav_music);
        ListView playlists = (ListView) activity.findViewById(R.id.listView);
        // The wait ends once the two playlists have loaded.
        idleUntil(() -> playlists.getAdapter().getCount() == 2);
        assertEquals("Música para leer", ((TextView) row(playlists, 0).findViewById(R.id.txtNew)).getText().toString());
        // Clicking position 1 opens the second playlist's spotify uri in the installed viewer.
        playlists.performItemClick(row(playlists, 1), 1, 1);
        assertEquals("spotify:user:sampleuser:playlist:lectura2", shadowOf(activity).getNextStartedActivity().getDataString());
        // The click listener must still be attached after the click.
        assertNotNull(playlists.getOnItemClickListener());
    }
}
