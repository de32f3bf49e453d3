package com.elvodor.l4d1;

import android.app.Activity;

// Skeleton: compiles only; its issue fills it in.
public class SettingsEditorActivity extends Activity {
}
