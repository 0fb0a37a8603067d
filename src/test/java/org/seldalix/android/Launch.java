/*
 * Launches the app's launcher activity under Robolectric and renders any showing alert dialog as a
 * single line of text. PrivacyActivityTest reuses start() and screen(), and run() uses them to
 * print that line before each one-second step of the main looper, from 0 s to 6 s.
 */
package org.seldalix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as the launcher would, under Robolectric, and prints what the screen shows each second. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Resolves the activity the package manager names as launcher for this package and drives it
     * through setup() with that same intent. Class.forName throws ClassNotFoundException if the
     * name cannot be loaded, and asSubclass throws ClassCastException if the class is not an
     * Activity.
     */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
    }

    /** The dialog's title, the address its WebView loads and its buttons; empty while no dialog shows. */
    static String screen() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        // The dialog's custom view must be a ViewGroup whose first child is the WebView, or one of
        // these casts throws.
        WebView web = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        String text = shadowOf(dialog).getTitle() + " | " + shadowOf(web).getLastLoadedUrl();
        // Buttons are listed positive first, then negative, and a disabled one is marked after its
        // closing bracket, as in "[OK] disabled".
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            text += " | [" + button.getText() + (button.isEnabled() ? "]" : "] disabled");
        }
        return text;
    }

    @Test
    public void run() throws ClassNotFoundException {
        start();
        for (int second = 0; second <= 6; second++) {
            String screen = screen();
            System.out.println(second + "s: " + (screen.isEmpty() ? "no dialog" : screen));
            // Advancing the main looper clock runs callbacks that fall due within that second, so
            // the next pass shows the dialog one second later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
