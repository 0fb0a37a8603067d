/*
 * Checks the launcher activity's privacy-consent dialog under Robolectric by advancing the main
 * looper clock and reading the dialog through Launch.screen(). The tests cover a first launch with
 * a countdown on the positive button, and accepting, which stores a flag in shared preferences and
 * starts PythonSDLActivity. They also cover a returning user who skips the dialog, rejecting,
 * which exits with status 0, the back key, and leaving before or during the countdown. Expected
 * dialog lines are built from PAGE.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /**
     * Shared prefix of the dialog line: the title, the loaded URL and the start of the positive
     * button label, which the tests finish with a countdown suffix or a closing bracket.
     */
    private static final String PAGE = "用户协议与隐私政策 | https://docs.example/doc/privacy | [同意";

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * 5200 ms is the 200 ms before the dialog appears plus five one-second countdown ticks, so the
     * positive button is enabled when this returns.
     */
    private static AlertDialog dialogAfterCountdown() {
        idle(5200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each started activity
     * can be checked only once.
     */
    private static void assertGameOpened(Activity activity) {
        assertEquals(PythonSDLActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsDialogAndCountsDown() throws Exception {
        Launch.start();
        // Right after setup no dialog is showing yet, but one is showing 200 ms later.
        assertEquals("", Launch.screen());
        idle(200);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        // At 200 ms the label ends in "(5s)" and loses one second per second, and the button stays
        // disabled until the 5200 ms mark, when the suffix is gone.
        for (int left = 5; left >= 1; left--) {
            assertEquals(PAGE + " (" + left + "s)] disabled | [拒绝并退出]", Launch.screen());
            idle(1000);
        }
        assertEquals(PAGE + "] | [拒绝并退出]", Launch.screen());
    }

    @Test
    public void acceptStoresChoiceAndOpensGame() throws Exception {
        Activity activity = Launch.start().get();
        dialogAfterCountdown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.getSharedPreferences("PrivacyPrefs", Context.MODE_PRIVATE)
                .getBoolean("hasAcceptedPrivacy", false));
        assertEquals("", Launch.screen());
        assertGameOpened(activity);
    }

    @Test
    public void returningUserOpensGameAtOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("PrivacyPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("hasAcceptedPrivacy", true).commit();
        Activity activity = Launch.start().get();
        assertGameOpened(activity);
        // Idling a further second after the game opens checks that no dialog gets posted later.
        idle(1000);
        assertEquals("", Launch.screen());
    }

    @Test
    public void rejectFinishesAndExitsWithZero() throws Exception {
        Activity activity = Launch.start().get();
        AlertDialog dialog = dialogAfterCountdown();
        // An array lets the anonymous security manager record the exit status, and -1 remains if
        // System.exit is never called.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the JVM running the tests from exiting, and the exception lands
                // in the catch below.
                throw new SecurityException();
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // idle(0) runs work already posted to the main looper, in case the exit is reached
            // there rather than inside the click.
            idle(0);
        } catch (SecurityException exited) { // System.exit
        } finally {
            // Resetting to null in finally keeps the exit interception from reaching later tests.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeepsDialogAndActivityOpen() throws Exception {
        Activity activity = Launch.start().get();
        AlertDialog dialog = dialogAfterCountdown();
        // Back goes both to the dialog and to the activity, and afterwards the dialog must still
        // be showing and the activity not finishing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingShowsNoDialogAndStopsCountdown() throws Exception {
        // The first activity is destroyed before its 200 ms delay passes, so no dialog is ever
        // created.
        Launch.start().pause().stop().destroy();
        idle(1000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<? extends Activity> controller = Launch.start();
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Destroying the second activity after its dialog appears must dismiss it, and because the
        // label still reads 5s after 5000 ms, no countdown tick runs after destroy.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        idle(5000);
        assertEquals("同意 (5s)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
