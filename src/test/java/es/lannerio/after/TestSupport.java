package es.lannerio.after;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;

import classes.NetworkSingleton;
import classes.User;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Shared by the tests: a fresh start of the app's singletons, and waiting for the stand-in server. */
final class TestSupport {
    private static int players;

    private TestSupport() {
    }

    /** What a new process of the app would start with: no singletons, no Facebook session. */
    static void freshProcess() throws Exception {
        for (String name : new String[]{"Game", "User", "RankingSingleton", "LanguageSingleton", "NetworkSingleton"}) {
            Field field = Class.forName("classes." + name).getDeclaredField("mInstance");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof NetworkSingleton) {
                Field queue = NetworkSingleton.class.getDeclaredField("mRequestQueue");
                queue.setAccessible(true);
                ((RequestQueue) queue.get(instance)).stop();
            }
            field.set(null, null);
        }
        AccessToken.setCurrentAccessToken(null);
    }

    /** A player the server has not seen yet. */
    static String newFbid() {
        return "test" + System.nanoTime() + (players++);
    }

    /** A signed-in player, stored as LoginActivity stores it. */
    static String storeNewUser() {
        String fbid = newFbid();
        Context context = RuntimeEnvironment.getApplication();
        User.getInstance().setUser(null, null, null, fbid, fbid + "@example.es", "Tester", "female");
        User.getInstance().setSubscribedCountryChannel("espana");
        User.getInstance().storeUser(context);
        return fbid;
    }

    /** Calls the stand-in server's API as the app does, signed, for what a test sets up. */
    static JSONObject api(String call, String query) throws Exception {
        long st = System.currentTimeMillis();
        String s = NetworkSingleton.sha1(st + RuntimeEnvironment.getApplication().getString(R.string.sign_key));
        try (InputStream in = new URL("https://api.example/api/" + call + "?&st=" + st + "&s=" + s + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits until the activity starts the given one, and returns its intent. */
    static Intent waitForStart(Activity activity, Class<?> started) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the activity starts another one for a result, and returns that request. */
    static ShadowActivity.IntentForResult waitForStartForResult(Activity activity) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (found[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return found[0];
    }

    /** Runs the main looper until the condition holds (the server answers on Volley's threads). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean done;
            try {
                done = condition.call();
            } catch (RuntimeException e) {
                done = false;
            }
            if (Boolean.TRUE.equals(done)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
