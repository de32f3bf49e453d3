package com.elvodor.l4d1;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Installs the Vulkan pipeline seed files from the assets and selects the seed
 * profile matching the device's GPU family, the render resolution, the effects
 * level and the SPIR-V specialization settings.
 */
final class PipelineSeed {

    private PipelineSeed() {}

    /**
     * All three files are required; only FILES[0] is checked to trust an earlier install.
     */
    private static final String[] FILES = {"seed.vk.xpso", "seed.xsh", "seed_maps.txt"};
    private static final String PREFS = "pipeline_seed";

    static File dir(Context ctx) {
        return new File(ctx.getFilesDir(), "seed");
    }

    /** Adds the seed-dir arguments if a profile matches this GPU and settings.
     *  Nothing is passed when the install fails or no profile matches. */
    static void addArguments(Context ctx, PowerSettings ps, List<String> args) {
        // Install runs before the config check, so the files are copied even when a config seed
        // directory takes precedence.
        if (!install(ctx)) return;
        // An explicit seed directory in the config takes precedence.
        if (ConfigToml.get(ctx, "vulkan_pipeline_seed_dir") != null) return;
        String profile = chooseProfile(ctx, ps);
        if (profile == null) return;            // no profile for this GPU+settings
        args.add("--vulkan_pipeline_seed_dir=" + dir(ctx).getAbsolutePath());
        args.add("--vulkan_pipeline_seed_profile=" + profile);
    }

    /** The profile wanted for this device+settings, or null when no GPU family
     *  applies. No installed assets are required. */
    static String wantedProfile(Context ctx, PowerSettings ps) {
        // Locale.ROOT keeps the lowercasing independent of the device language. Mali and PowerVR
        // share the "arm" seeds.
        String r = GpuInfo.renderer(ctx).toLowerCase(Locale.ROOT);
        String family;
        if (r.contains("adreno")) family = "qcom";
        else if (r.contains("mali") || r.contains("powervr")) family = "arm";
        else return null;
        // Every choice other than RES_720, including RES_486, maps to the 540 seeds.
        String res = ps.resolution == PowerSettings.RES_720 ? "720" : "540";
        // Specialization bits, in this fixed order.
        String bits = "s"
                + bit(ctx, "gpu_spirv_specialize_texture_state", false)
                + bit(ctx, "gpu_spirv_specialize_vfetch_endian", false)
                + bit(ctx, "gpu_spirv_specialize_vertex_index_endian", false)
                + bit(ctx, "gpu_spirv_specialize_output_state", true);
        // Example: Adreno at 720 with effects 2 and default bits gives "qcom-720-e2-s0001".
        return family + "-" + res + "-e" + ConfigToml.getInt(ctx, "l4d1_effects", 0) + "-" + bits;
    }

    private static String bit(Context ctx, String key, boolean dflt) {
        return ConfigToml.getBool(ctx, key, dflt) ? "1" : "0";
    }

    /** Exact profile, else the profile of the same GPU family and specialization
     *  bits at the nearest effects level, preferring the same resolution;
     *  null when none fits. */
    static String chooseProfile(Context ctx, PowerSettings ps) {
        String want = wantedProfile(ctx, ps);
        if (want == null) return null;
        Set<String> have = profiles(ctx);
        if (have.contains(want)) return want;
        String[] w = want.split("-");           // family, res, e<n>, s<bits>
        int wantEffects = Integer.parseInt(w[2].substring(1));
        String best = null;
        int bestDist = Integer.MAX_VALUE;
        for (String p : have) {
            String[] f = p.split("-");
            // Each effects level of difference costs 1, another resolution
            // costs 100; family and specialization bits must match.
            if (f.length != 4 || !f[0].equals(w[0]) || !f[2].startsWith("e")
                    || !f[3].equals(w[3])) continue;
            try {
                int effects = Integer.parseInt(f[2].substring(1));
                // Example: wanting qcom-540-e2-s0001, qcom-540-e0-s0001 costs 2 and
                // qcom-720-e2-s0001 costs 100, so the 540 one wins. On a tie the earlier line in
                // seed_maps.txt wins, since the set keeps file order and only a smaller cost
                // replaces.
                int dist = Math.abs(effects - wantEffects)
                        + (f[1].equals(w[1]) ? 0 : 100);
                if (dist < bestDist) { bestDist = dist; best = p; }
            } catch (NumberFormatException ignored) {}
        }
        return best;
    }

    /** Profile names from seed_maps.txt: the first word of each non-comment line. */
    private static Set<String> profiles(Context ctx) {
        Set<String> out = new LinkedHashSet<>();
        File map = new File(dir(ctx), "seed_maps.txt");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(map), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = r.readLine()) != null) {
                int sp = line.indexOf(' ');
                // Lines starting with '#' or a space, or without any space, are skipped; a missing
                // or unreadable file gives an empty set, so chooseProfile returns null.
                if (sp > 0 && line.charAt(0) != '#') out.add(line.substring(0, sp));
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** Copies assets/seed/ to {filesDir}/seed/ once per app update. All files
     *  are required; on any failure the partial set is deleted. A marker with
     *  the app's update time keeps it from copying on every launch. */
    static boolean install(Context ctx) {
        long stamp;
        try {
            // lastUpdateTime changes with every install or update, which triggers a fresh copy.
            stamp = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            stamp = -1;
        }
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File d = dir(ctx);
        // A stamp of -1 never matches, so unreadable package info copies on every launch. Deleting
        // the first file also forces a recopy.
        if (stamp != -1 && sp.getLong("installed", 0) == stamp
                && new File(d, FILES[0]).isFile()) return true;
        if (!d.isDirectory() && !d.mkdirs()) return false;
        byte[] buf = new byte[65536];
        for (String f : FILES) {
            File out = new File(d, f);
            try (InputStream in = ctx.getAssets().open("seed/" + f);
                    OutputStream os = new FileOutputStream(out)) {
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            } catch (IOException e) {             // missing asset or failed copy
                // Remove a partial set so it is never used.
                for (String p : FILES) new File(d, p).delete();
                sp.edit().remove("installed").apply(); return false;
            }
        }
        // The marker is written only after all three copies succeed.
        sp.edit().putLong("installed", stamp).apply();
        return true;
    }
}
