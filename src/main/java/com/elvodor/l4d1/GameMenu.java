package com.elvodor.l4d1;

import android.app.Activity;
import android.view.ViewGroup;

// Skeleton: compiles only; its issue fills it in.
final class GameMenu {

    interface Host {
        void openRuntimeSettings();
        int overlayMode();
        int cycleOverlay();
        void quitGame();
    }

    GameMenu(Activity activity, ViewGroup parent, Host host) {}

    void show() {}

    boolean isShowing() { return false; }

    void back() {}
}
