package com.elvodor.l4d1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * The touch controls' settings from the launcher's Controls tab and the places the layout
 * editor gave to moved controls, kept in SharedPreferences.
 */
final class ControlsConfig {
    static final String PREFS = "touch_controls";

    int mode;            // 0 auto, 1 always, 2 never
    int style;           // 0 the pad's labels, 1 the game's labels
    boolean touchLook = true; // camera by dragging; false gives a right stick
    float lookSensitivity = 1f; // 0.3 to 3.0
    float opacity = 0.6f; // 0.2 to 1.0
    float scale = 1f;     // 0.6 to 1.6
    boolean haptics = true;
    // Moved controls only: id to {x, y}, the centre as fractions of the view's width and height,
    // so a layout fits any screen. Controls not in here keep their default place.
    final Map<String, float[]> places = new TreeMap<>();

    static ControlsConfig load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ControlsConfig c = new ControlsConfig();
        c.mode = p.getInt("mode", 0);
        c.style = p.getInt("style", 0);
        c.touchLook = p.getBoolean("touch_look", true);
        c.lookSensitivity = p.getFloat("look_sensitivity", 1f);
        c.opacity = p.getFloat("opacity", 0.6f);
        c.scale = p.getFloat("scale", 1f);
        c.haptics = p.getBoolean("haptics", true);
        // Stored as "id:x,y;id:x,y", for example "a:0.9,0.7;ls:0.15,0.7".
        for (String entry : p.getString("places", "").split(";")) {
            String[] kv = entry.split(":");
            if (kv.length != 2) continue;
            String[] xy = kv[1].split(",");
            c.places.put(kv[0], new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
        }
        return c;
    }

    void save(Context ctx) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, float[]> e : places.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue()[0]).append(',').append(e.getValue()[1]);
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("mode", mode)
                .putInt("style", style)
                .putBoolean("touch_look", touchLook)
                .putFloat("look_sensitivity", lookSensitivity)
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics)
                .putString("places", sb.toString())
                .apply();
    }

    void setStyle(Context ctx, int style) {
        this.style = style;
        save(ctx);
    }
}
