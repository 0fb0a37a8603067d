/*
 * Gates launch of the game activity behind a one-time privacy consent stored in SharedPreferences.
 * On first run it shows a black screen, then a non-cancellable dialog that loads the policy page
 * in a WebView, with an agree button kept disabled while a countdown ticks on the main-thread
 * handler. Agreeing saves the flag and launches the game, and refusing exits the process. The
 * handler, dialog and button fields are shared between the dialog setup, the countdown and
 * onDestroy.
 */
package org.seldalix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

public class PrivacyActivity extends Activity {

    private static final String PREFS_NAME = "PrivacyPrefs";
    private static final String KEY_ACCEPTED = "hasAcceptedPrivacy";
    private static final String PRIVACY_URL = "https://docs.example/doc/privacy";
    /**
     * Seconds left before agreeing is allowed. The countdown decrements this field and never
     * resets it.
     */
    private int countdown = 5;
    private Button positiveButton;
    private AlertDialog privacyDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ACCEPTED, false)) {
            startSeldaLixGame();
        } else {
            FrameLayout container = new FrameLayout(this);
            container.setBackgroundColor(android.graphics.Color.BLACK);
            setContentView(container);

            // Opens the dialog 200 ms after the black container is set. The guard at the top of
            // showPrivacyDialog and the cleanup in onDestroy cover an activity that finishes
            // first.
            handler.postDelayed(this::showPrivacyDialog, 200);
        }
    }

    private void showPrivacyDialog() {
        if (isFinishing() || isDestroyed()) return;

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient());

        FrameLayout webViewContainer = new FrameLayout(this);
        // Converts 20 dp to pixels, so a density of 2.0 gives 40 px on each side.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        webViewContainer.setPadding(padding, padding, padding, padding);

        // The WebView is 80% of the screen height, so a 2000 px screen gives 1600 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.8));
        webViewContainer.addView(webView, layoutParams);

        webView.loadUrl(PRIVACY_URL);

        privacyDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                .setTitle("用户协议与隐私政策")
                .setView(webViewContainer)
                .setCancelable(false)
                .setPositiveButton("同意", null)
                .setNegativeButton("拒绝并退出", (d, w) -> {
                    finishAffinity();
                    System.exit(0);
                })
                .create();

        privacyDialog.setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog cannot be dismissed without a choice
        privacyDialog.setOnKeyListener((d, keyCode, ev) -> keyCode == KeyEvent.KEYCODE_BACK);
        privacyDialog.show();

        // getButton only returns a button once show() has run, so this must follow it. The
        // listener set here replaces the dialog's default click handling, which would otherwise
        // dismiss it.
        positiveButton = privacyDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(v -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The next onCreate reads this flag and goes straight to the game.
            prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
            privacyDialog.dismiss();
            startSeldaLixGame();
        });

        startCountdownTimer();
    }

    private void startCountdownTimer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    // With countdown at 5 the label shows 5, 4, 3, 2, 1 a second apart. The sixth
                    // run finds 0 and enables the button.
                    if (countdown > 0) {
                        positiveButton.setText("同意 (" + countdown + "s)");
                        countdown--;
                        handler.postDelayed(this, 1000);
                    } else {
                        positiveButton.setText("同意");
                        positiveButton.setEnabled(true);
                    }
                }
            }
        });
    }

    private void startSeldaLixGame() {
        try {
            // The target class is resolved by name at runtime. If the lookup fails, the exception
            // is only printed and this activity is not finished.
            Intent gameIntent = new Intent(this, Class.forName("org.seldalix.android.PythonSDLActivity"));
            startActivity(gameIntent);
            finish();
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty body means the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, including the delayed dialog and the
        // countdown ticks.
        handler.removeCallbacksAndMessages(null);
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
    }
}
