/*
 * Seeds renderer settings in config.toml, with each migration step run once and then marked done
 * in the "edition" shared preferences. Steps v3 to v10 run in order, each guarded by its own
 * marker, and read the build flag, GPU details from GpuInfo, PowerSettings and current config
 * values; v9 and v10 leave their markers unset while the renderer is unknown, so they retry on a
 * later launch. The paired v1 and v2 markers are handled last and together. Nearly all writes go
 * through setIfAbsent, so keys a user already set are kept, and write failures go to CrashLog
 * without stopping the step or its marker.
 */
package com.elvodor.l4d1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Build flavor + one-time preference seeding.
 *
 * The optional 'mali' flavor gets its own set of defaults; others are
 * seeded by GPU model. */
final class Edition {

    private Edition() {}

    /**
     * Read from a boolean resource, so the answer is fixed per build flavor.
     */
    static boolean isMali(Context c) {
        return c.getResources().getBoolean(R.bool.mali_edition);
    }

    private static final String PREFS = "edition";
    /**
     * Marker keys; a marker is true once its step has run, so renaming one makes that step run
     * again.
     */
    private static final String APPLIED_V1 = "l4d1_defaults_v1";
    private static final String APPLIED_V2 = "l4d1_defaults_v2";
    private static final String APPLIED_V3 = "l4d1_defaults_v3";
    private static final String APPLIED_V4 = "l4d1_defaults_v4";
    private static final String APPLIED_V5 = "l4d1_defaults_v5";
    private static final String APPLIED_V6 = "l4d1_defaults_v6";
    private static final String APPLIED_V7 = "l4d1_defaults_v7";
    private static final String APPLIED_V8 = "l4d1_defaults_v8";
    private static final String APPLIED_V9 = "l4d1_defaults_v9";
    private static final String APPLIED_V10 = "l4d1_defaults_v10";

    /** Runs on every launch; each migration step runs once, tracked by a
     * marker in the edition prefs. Writes go to config.toml. */
    static void applyDefaultsOnce(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(APPLIED_V3, false)) {
            // Skipped when effects is already set or anisotropic_override is 5; example:
            // gpu_scene_shading_rate 4 seeds effects "2", while an absent rate (default 1) seeds
            // "1".
            if (isMali(c)
                    && ConfigToml.get(c, "l4d1_effects") == null
                    && ConfigToml.getInt(c, "anisotropic_override", -1) != 5) {
                String effects = ConfigToml.getInt(
                        c, "gpu_scene_shading_rate", 1) >= 4 ? "2" : "1";
                setIfAbsent(c, "l4d1_effects", effects);
                try {
                    // Overwrites any existing anisotropic value, unlike the setIfAbsent calls.
                    ConfigToml.set(c, "anisotropic_override", "0");
                } catch (Exception e) {
                    CrashLog.write(c, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V3, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V4, false)) {
            if (isMali(c)) {
                PowerSettings power = PowerSettings.load(c);
                // Only a 720 pick without resolution scaling above 1 is lowered to 540 on Mali
                // builds.
                if (power.resolution == PowerSettings.RES_720
                        && ConfigToml.getInt(c, "resolution_scale", 1) <= 1) {
                    power.resolution = PowerSettings.RES_540;
                    power.save(c);
                }
            }
            // Remove only that exact stale value.
            if ("false".equalsIgnoreCase(
                    ConfigToml.get(c, "vulkan_pipeline_binary_cache"))) {
                try {
                    ConfigToml.remove(c, "vulkan_pipeline_binary_cache");
                } catch (Exception e) {
                    CrashLog.write(c, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V4, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V5, false)) {
            // Only builds whose config already marks compatibility mode are reworked; removal
            // failures are logged per key and the loop goes on.
            if (isCompatibilityMode(c)) {
                List<String> removable = new ArrayList<>(Arrays.asList(
                        LauncherActivity.COMPAT_KEYS));
                removable.add("vulkan_clip_render_area");
                removable.add("vulkan_hoist_shared_memory_uploads");
                for (String key : removable) {
                    try {
                        ConfigToml.remove(c, key);
                    } catch (Exception e) {
                        CrashLog.write(c, "edition-defaults", e);
                    }
                }
                // With the compatibility keys removed, the fast-path keys are filled in wherever
                // they are still absent.
                applyFastPathDefaults(c);
                // Mali builds also turn dynamic rendering off here; other
                // builds leave this key untouched.
                if (isMali(c)) {
                    try {
                        ConfigToml.set(c, "vulkan_dynamic_rendering", "false");
                    } catch (Exception e) {
                        CrashLog.write(c, "edition-defaults", e);
                    }
                }
            }
            prefs.edit().putBoolean(APPLIED_V5, true).apply();
        }
        // Existing keys always win.
        if (!prefs.getBoolean(APPLIED_V6, false)) {
            // An absent effects key reads as 0, so this only fires for an explicit level of 3 or
            // more.
            if (ConfigToml.getInt(c, "l4d1_effects", 0) >= 3) {
                setIfAbsent(c, "l4d1_shadows", "false");
            }
            prefs.edit().putBoolean(APPLIED_V6, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V7, false)) {
            if (isMali(c)) {
                setIfAbsent(c, "l4d1_shadows", "false");
            }
            prefs.edit().putBoolean(APPLIED_V7, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V8, false)) {
            // Values 0 and 1 stay; only an explicit scale above 1 is removed.
            if (ConfigToml.getInt(c, "resolution_scale", 1) > 1) {
                try {
                    ConfigToml.remove(c, "resolution_scale");
                } catch (Exception e) {
                    CrashLog.write(c, "edition-defaults", e);
                }
            }
            prefs.edit().putBoolean(APPLIED_V8, true).apply();
        }

        // One eligibility snapshot for v9 and v10; both wait until the GPU
        // renderer is known.
        int adrenoModel = GpuInfo.adrenoModel(c);
        // Compares against the localized unknown-GPU string; while equal, neither v9 nor v10 runs
        // nor records its marker.
        boolean vulkanUnavailable = GpuInfo.renderer(c)
                .equals(c.getString(R.string.gpu_unknown));
        // Adreno below 730 with nothing set yet gets the lighter preset.
        if (!prefs.getBoolean(APPLIED_V9, false) && !vulkanUnavailable) {
            // Values of 0 or below mean no Adreno model; example: model 650 qualifies, 730 does
            // not, and any earlier resolution pick or related config key blocks the whole preset.
            if (adrenoModel > 0 && adrenoModel < 730
                    && !PowerSettings.hasResolution(c)
                    && ConfigToml.get(c, "l4d1_effects") == null
                    && ConfigToml.get(c, "anisotropic_override") == null
                    && ConfigToml.get(c, "gpu_scene_shading_rate") == null) {
                PowerSettings power = PowerSettings.load(c);
                // Overwrites the resolution directly; hasResolution above ensures none was chosen
                // yet.
                power.resolution = PowerSettings.RES_540;
                power.save(c);
                setIfAbsent(c, "anisotropic_override", "0");
                setIfAbsent(c, "gpu_scene_shading_rate", "2");
                setIfAbsent(c, "l4d1_effects", "1");
            }
            prefs.edit().putBoolean(APPLIED_V9, true).apply();
        }
        if (!prefs.getBoolean(APPLIED_V10, false) && !vulkanUnavailable) {
            String renderer = GpuInfo.renderer(c);
            // Case-insensitive; the \b keeps longer model numbers out, so "Mali-G52 MC2" matches
            // but "Mali-G710" does not.
            boolean mali6xx = renderer.matches("(?i).*Mali-G(31|51|52|57|71|72|76)\\b.*");
            // Example: model 610 qualifies, 615 and 618 do not.
            boolean adreno6xx = adrenoModel >= 600 && adrenoModel < 615;
            // Existing keys win.
            if ((mali6xx || adreno6xx)
                    && ConfigToml.get(c, "draw_resolution_percent") == null
                    && ConfigToml.getInt(c, "resolution_scale", 1) <= 1) {
                setIfAbsent(c, "draw_resolution_percent", "75");
            }
            prefs.edit().putBoolean(APPLIED_V10, true).apply();
        }

        // v1 and v2 are only ever set together below, so both true means this block already ran.
        if (prefs.getBoolean(APPLIED_V1, false)
                && prefs.getBoolean(APPLIED_V2, false)) {
            return;
        }
        // The Mali dynamic rendering default is seeded only on a first run, when v1 is still
        // unset.
        if (!prefs.getBoolean(APPLIED_V1, false) && isMali(c)) {
            setIfAbsent(c, "vulkan_dynamic_rendering", "false");
        }
        // In compatibility mode the fast-path keys are left out; v5 fills them in after removing
        // the compatibility keys.
        if (!isCompatibilityMode(c)) applyFastPathDefaults(c);
        prefs.edit().putBoolean(APPLIED_V1, true)
                .putBoolean(APPLIED_V2, true)
                .apply();
    }

    /**
     * An absent key counts as not compatible; only a literal "false", in any case, for either key
     * turns the mode on.
     */
    static boolean isCompatibilityMode(Context c) {
        return "false".equalsIgnoreCase(
                ConfigToml.get(c, "gpu_spirv_ieee_multiply"))
                || "false".equalsIgnoreCase(
                ConfigToml.get(c, "vulkan_clip_render_area"));
    }

    /**
     * Each key is written only when absent, so calling this again changes nothing already set.
     */
    static void applyFastPathDefaults(Context c) {
        setIfAbsent(c, "gpu_spirv_implicit_lod_bias", "true");
        setIfAbsent(c, "vulkan_compute_presentation", "false");
        setIfAbsent(c, "vulkan_shared_memory_device_address", "true");
        setIfAbsent(c, "gpu_spirv_specialize_texture_state", "true");
        setIfAbsent(c, "gpu_spirv_specialize_vfetch_endian", "true");
        setIfAbsent(c, "gpu_spirv_specialize_vertex_index_endian", "true");
    }

    /**
     * Any existing value, even an empty one, counts as present; failures are logged and swallowed
     * so callers still record their markers.
     */
    private static void setIfAbsent(Context c, String key, String value) {
        if (ConfigToml.get(c, key) != null) return;
        try {
            ConfigToml.set(c, key, value);
        } catch (Exception ex) {
            CrashLog.write(c, "edition-defaults", ex);
        }
    }
}
