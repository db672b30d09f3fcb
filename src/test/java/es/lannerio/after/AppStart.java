/*
 * Resolves the launcher activity by asking the package manager for MAIN/LAUNCHER handlers inside
 * the app's own package, then builds and sets it up under Robolectric. print() then walks the
 * decor view depth first, emitting one line per visible widget in the layout's child order.
 * start() must idle the main looper before walking, so content posted during setup is already
 * attached.
 */
package es.lannerio.after;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README). Launches the activity the manifest names as launcher and
 * prints what its screen shows. Not a test of the suite (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Only the first match is used; with no launcher declared, get(0) throws and the run stops
        // here.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The cast is unchecked, which is why the method suppresses warnings.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The order of the branches matters: a Switch is a CompoundButton, which is a Button,
        // which is a TextView. The narrower checks must come first, or a switch would print as a
        // plain button.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // The position is shown one-based. For example, selected position 0 in a three-item
            // spinner prints "(1 of 3)".
            System.out.println("[spinner: " + spinner.getSelectedItem() + " (" + (spinner.getSelectedItemPosition() + 1)
                    + " of " + spinner.getCount() + ")]");
        } else if (view instanceof CompoundButton) {
            System.out.println("[switch: " + ((CompoundButton) view).getText() + ": " + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof Button) {
            System.out.println("[button: " + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only containers recurse; any other leaf view prints nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
