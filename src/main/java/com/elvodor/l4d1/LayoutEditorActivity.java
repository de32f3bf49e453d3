package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The touch controls' layout editor: the controls over a dark ground, where a drag moves a
 * control. Save keeps the places for the game; Reset goes back to the default layout.
 */
public class LayoutEditorActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ControlsConfig config = ControlsConfig.load(this);
        TouchControlsView view = new TouchControlsView(this, config, true);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101418);
        root.addView(view);

        // The screen's middle is free of controls in the default layout.
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.addView(UiKit.body(this, getString(R.string.editor_hint)));
        TextView save = UiKit.primaryButton(this, getString(R.string.editor_save));
        save.setOnClickListener(v -> {
            config.save(this);
            finish();
        });
        TextView reset = UiKit.secondaryButton(this, getString(R.string.editor_reset));
        reset.setOnClickListener(v -> {
            view.resetPlaces();
            config.save(this);
        });
        for (TextView b : new TextView[] {save, reset}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    UiKit.dp(this, 180), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = UiKit.dp(this, 8);
            bar.addView(b, lp);
        }
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }
}
