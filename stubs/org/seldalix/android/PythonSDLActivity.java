package org.seldalix.android;

import android.app.Activity;

/** Stand-in for the game engine's activity, which is not rebuilt here: PrivacyActivity opens it by name. */
public class PythonSDLActivity extends Activity {
}
