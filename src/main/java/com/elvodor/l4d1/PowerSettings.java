package com.elvodor.l4d1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's small non-ini settings: the 60 Hz cap, sustained mode,
 * CPU diagnostics, the performance-overlay level, the clock boost, display
 * sync, and the render resolution. Persisted in SharedPreferences (not config.toml).
 */
final class PowerSettings {

    // Render resolution choices, stored as these numbers.
    static final int RES_720 = 0;   // 1280x720
    /**
     * These numbers are persisted under "render_res"; renumbering would change saved choices.
     */
    static final int RES_540 = 1;   // 960x540
    static final int RES_480 = 2;   // 854x480
    static final int RES_486 = 3;   // 864x486

    static final int OVERLAY_OFF = 0;
    static final int OVERLAY_FPS = 1;
    static final int OVERLAY_DETAILED = 2;

    boolean cap60Hz;     // off by default
    boolean sustained = true; // on by default
    boolean cpuDiagnostics = true; // per-thread CPU + per-pass GPU report; default on
    int overlay;         // off / FPS only / detailed
    int boost = 1;       // clock boost level
    boolean syncDisplay = true; // display sync; on by default
    int resolution;      // RES_*

    /**
     * Reads the persisted launcher settings.
     *
     * @param ctx application context
     * @return settings loaded from the power-settings preference file
     */
    static PowerSettings load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("power", Context.MODE_PRIVATE);
        PowerSettings s = new PowerSettings();
        // Keys must match those in save(); a renamed key silently falls back to its default.
        s.cap60Hz = p.getBoolean("cap60_v2", false);
        s.sustained = p.getBoolean("sustained", true);
        s.cpuDiagnostics = p.getBoolean("cpu_diag3", true);
        // When "overlay" was never saved, the older "show_fps" flag chooses between FPS only and
        // off.
        s.overlay = p.getInt("overlay", p.getBoolean("show_fps", false) ? OVERLAY_FPS : OVERLAY_OFF);
        s.boost = p.getInt("boost", 1);
        s.syncDisplay = p.getBoolean("sync_display", true);
        // A saved 480 output choice is the default if present; a saved or
        // defaulted 480 render choice is then read as 540.
        int effectiveDefault = p.getInt("output_res", RES_720) == RES_480
                ? RES_480 : (Edition.isMali(ctx) ? RES_540 : RES_720);
        s.resolution = p.getInt("render_res", effectiveDefault);
        // So load() never returns RES_480; a 480 choice, saved or defaulted, renders at 960x540.
        if (s.resolution == RES_480) s.resolution = RES_540;
        return s;
    }

    /** Whether a resolution choice was ever saved. */
    static boolean hasResolution(Context ctx) {
        return ctx.getSharedPreferences("power", Context.MODE_PRIVATE).contains("render_res");
    }

    /**
     * Persists the choices.
     *
     * @param ctx application context
     */
    void save(Context ctx) {
        // apply() keeps any storage latency off the calling thread.
        ctx.getSharedPreferences("power", Context.MODE_PRIVATE).edit()
                .putBoolean("cap60_v2", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpu_diag3", cpuDiagnostics)
                .putInt("overlay", overlay)
                .putInt("boost", boost)
                .putBoolean("sync_display", syncDisplay)
                .putInt("render_res", resolution)
                .apply();
    }

    /**
     * Maps the selected render resolution to a framebuffer size.
     *
     * @return width and height
     */
    int[] videoMode() {
        switch (resolution) {
            case RES_540: return new int[]{960, 540};
            case RES_480: return new int[]{854, 480};
            case RES_486: return new int[]{864, 486};
            // RES_720 and any unknown stored number both give 1280x720.
            default:      return new int[]{1280, 720};
        }
    }
}
