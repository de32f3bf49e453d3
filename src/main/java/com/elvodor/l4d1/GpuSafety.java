package com.elvodor.l4d1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * The guard against a GPU that keeps losing its Vulkan device: device losses on the stock driver
 * are counted, and at THRESHOLD the safety level rises to 1, which gives the game safer render
 * arguments until the user picks another driver.
 */
final class GpuSafety {

    private GpuSafety() {}

    // One loss can be a one-off (heat, a driver hiccup, a background app); a second one shows that
    // this GPU and driver keep losing the device with the game's render paths.
    static final int THRESHOLD = 2;

    // Render keys (see LauncherActivity.COMPAT_KEYS) whose paths lean hardest on the driver: GPU
    // pointers into shared memory, dynamic rendering, and resolving straight into textures.
    private static final String[] SAFE_KEYS = {"vulkan_shared_memory_device_address",
            "vulkan_dynamic_rendering", "gpu_direct_resolve_to_texture",
            "gpu_direct_resolve_depth_to_texture"};

    // The state is a small file rather than SharedPreferences because the game's own process
    // (":game") reads the level too, and SharedPreferences aren't shared between processes.
    private static final int LEVEL = 0, LOSSES = 1, SEEDED = 2;

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "gpu_safety.txt");
    }

    /** level, losses and seeded, as "1 2 1"; zeros when there is no file yet. */
    private static int[] load(Context ctx) {
        int[] s = new int[3];
        try (BufferedReader r = new BufferedReader(new FileReader(file(ctx)))) {
            String[] f = r.readLine().trim().split(" ");
            for (int i = 0; i < s.length; i++) s[i] = Integer.parseInt(f[i]);
        } catch (Exception ignored) {}
        return s;
    }

    // Written to a temporary file and renamed, so the game's process never reads half a file.
    private static void save(Context ctx, int[] s) {
        File tmp = new File(ctx.getFilesDir(), "gpu_safety.tmp");
        try (Writer w = new FileWriter(tmp)) {
            w.write(s[LEVEL] + " " + s[LOSSES] + " " + s[SEEDED] + "\n");
        } catch (IOException e) {
            CrashLog.write(ctx, "gpu-safety", e);
            return;
        }
        tmp.renameTo(file(ctx));
    }

    /** The words that PerfReport looks for in the game's log. */
    static boolean isDeviceLoss(String text) {
        if (text == null) return false;
        String t = text.toLowerCase(Locale.ROOT);
        return t.contains("vk_error_device_lost") || t.contains("device lost")
                || t.contains("has been lost");
    }

    static boolean customDriver(Context ctx) {
        return GpuInfo.isAdreno(ctx) && DriverManager.selected(ctx) != null;
    }

    /** Counts a device loss on the stock driver; true when this one raised the level. */
    static boolean onNativeCrash(Context ctx, String text) {
        return isDeviceLoss(text) && count(ctx, 1);
    }

    private static boolean count(Context ctx, int losses) {
        if (losses == 0 || customDriver(ctx)) return false;
        int[] s = load(ctx);
        s[LOSSES] += losses;
        boolean raised = s[LEVEL] == 0 && s[LOSSES] >= THRESHOLD;
        if (raised) s[LEVEL] = 1;
        save(ctx, s);
        return raised;
    }

    static int level(Context ctx) {
        return load(ctx)[LEVEL];
    }

    static int deviceLosses(Context ctx) {
        return load(ctx)[LOSSES];
    }

    static void reset(Context ctx) {
        int[] s = load(ctx);
        s[LEVEL] = 0;
        s[LOSSES] = 0;
        save(ctx, s);
    }

    /**
     * Once per install, counts the device losses on record from before this guard existed. The
     * exit records and the kept logs tell of the same sessions, so the larger of the two counts.
     * A crash that takeNativeCrash has yet to report is left out, with its run in l4d1.log:
     * onNativeCrash counts it then.
     */
    static void seedFromPastCrashes(Context ctx) {
        int[] s = load(ctx);
        if (s[SEEDED] == 1) return;
        s[SEEDED] = 1;
        save(ctx, s);
        String pending = LaunchReport.pendingNativeCrash(ctx);
        boolean skip = pending != null && isDeviceLoss(pending);
        int exits = 0;
        for (String line : LaunchReport.gameExits(ctx).split("\n")) {
            if (isDeviceLoss(line)) exits++;
        }
        // The pending crash's own exit line; its first line is that record.
        if (skip && isDeviceLoss(pending.split("\n")[0])) exits--;
        int runs = 0;
        File logs = LaunchReport.gameLog(ctx).getParentFile();
        for (String name : new String[] {"l4d1.log", "l4d1.1.log", "l4d1.2.log"}) {
            boolean lost = false;
            try (BufferedReader r = new BufferedReader(new FileReader(new File(logs, name)))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // A game run begins at this line; each run counts once.
                    if (line.contains("Vulkan instance API version")) {
                        if (lost) runs++;
                        lost = false;
                    } else if (isDeviceLoss(line)) {
                        lost = true;
                    }
                }
            } catch (IOException ignored) {}
            if (lost && !(skip && name.equals("l4d1.log"))) runs++;
        }
        count(ctx, Math.max(exits, runs));
    }

    /** At level 1 on the stock driver: the risky render paths off, where config.toml is silent. */
    static void addArguments(Context ctx, List<String> args) {
        if (level(ctx) == 0 || customDriver(ctx)) return;
        for (String key : SAFE_KEYS) {
            if (ConfigToml.get(ctx, key) == null) args.add("--" + key + "=false");
        }
    }
}
