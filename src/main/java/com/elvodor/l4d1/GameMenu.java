/*
 * Builds one full-screen dimmed panel in the constructor, hidden until show is called, and refills
 * it whenever it switches between the main buttons and the quit question. The asking flag records
 * which of the two is shown, so back leaves the question before it closes the menu. Every action
 * goes through the Host.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The menu over the game: Resume, the game's own settings, the performance overlay and Quit,
 * which asks once before it ends the game.
 */
final class GameMenu {

    /**
     * overlayMode and cycleOverlay return an index into OVERLAY_NAMES, so it must be 0 to 2 or
     * overlayText throws.
     */
    interface Host {
        void openRuntimeSettings();
        int overlayMode();
        int cycleOverlay();
        void quitGame();
    }

    private static final int[] OVERLAY_NAMES = {R.string.overlay_off, R.string.overlay_fps, R.string.overlay_detailed};

    private final Activity activity;
    private final Host host;
    private final LinearLayout panel;
    /**
     * True only while the quit question is shown; fill is the one place that sets it.
     */
    private boolean asking;

    GameMenu(Activity activity, ViewGroup parent, Host host) {
        this.activity = activity;
        this.host = host;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xB3000000);
        // The panel covers the whole screen and takes every touch, so none reaches the controls.
        panel.setClickable(true);
        panel.setVisibility(View.GONE);
        parent.addView(panel, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void show() {
        // Rebuilding on each show drops a quit question left open and reads the Host's current
        // overlay mode for the label.
        fill(false);
        panel.setVisibility(View.VISIBLE);
        // Keeps the panel above views that were added to the parent after it.
        panel.bringToFront();
    }

    boolean isShowing() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /** Steps out of the quit question, else closes the menu. */
    void back() {
        if (asking) {
            fill(false);
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the panel first, so the two button sets never mix; the early return ends the
     * quit-question branch.
     */
    private void fill(boolean quitQuestion) {
        asking = quitQuestion;
        panel.removeAllViews();
        if (quitQuestion) {
            TextView q = UiKit.heading(activity, activity.getString(R.string.menu_quit_confirm), 20);
            q.setGravity(Gravity.CENTER);
            panel.addView(q);
            add(UiKit.primaryButton(activity, activity.getString(R.string.menu_yes)), v -> host.quitGame());
            add(UiKit.secondaryButton(activity, activity.getString(R.string.menu_no)), v -> fill(false));
            return;
        }
        add(UiKit.primaryButton(activity, activity.getString(R.string.menu_resume)), v -> back());
        add(UiKit.secondaryButton(activity, activity.getString(R.string.menu_game_settings)), v -> {
            // asking is false on this screen, so back hides the panel before the Host opens its
            // settings.
            back();
            host.openRuntimeSettings();
        });
        TextView overlay = UiKit.secondaryButton(activity, overlayText(host.overlayMode()));
        // Relabels only this button in place, e.g. a returned 1 shows the overlay_fps name.
        add(overlay, v -> overlay.setText(overlayText(host.cycleOverlay())));
        add(UiKit.secondaryButton(activity, activity.getString(R.string.menu_quit)), v -> fill(true));
    }

    private String overlayText(int mode) {
        return activity.getString(R.string.menu_overlay, activity.getString(OVERLAY_NAMES[mode]));
    }

    private void add(TextView button, View.OnClickListener onClick) {
        button.setOnClickListener(onClick);
        // Each button is 280 dp wide, with 10 dp above it in the vertical stack.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                UiKit.dp(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(activity, 10);
        panel.addView(button, lp);
    }
}
