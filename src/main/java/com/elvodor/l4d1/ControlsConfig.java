package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class ControlsConfig {
    int mode;
    int style;
    boolean touchLook = true;
    float lookSensitivity = 1f;
    float opacity = 0.6f;
    float scale = 1f;
    boolean haptics = true;

    static ControlsConfig load(Context ctx) { return new ControlsConfig(); }

    void save(Context ctx) {}

    void setStyle(Context ctx, int style) { this.style = style; save(ctx); }
}
