package com.elvodor.l4d1;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Builds the performance report. It collects:
 * app/device/GPU details, the effective settings and config overrides,
 * recent game events and the last saved benchmark result,
 * filtered summaries of the game logs,
 * and the ends of the game log and the perf log.
 */
final class PerfReport {
    private PerfReport() {}

    /** Builds the complete report. */
    static String build(Context ctx) {
        // The sections below are appended in this fixed order; log sections with nothing found
        // still print their header and "(none)".
        StringBuilder b = new StringBuilder();
        b.append("L4D1 Recomp performance report\n");

        // --- App + device + GPU ---------------------------------------------
        String version = "?";
        try {
            // Any failure leaves the version as "?"; a null versionName is appended as "null".
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable ig) {}
        b.append("App: ").append(version)
         .append(Edition.isMali(ctx) ? " (Mali edition)" : "").append('\n');
        b.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
         .append(", Android ").append(Build.VERSION.RELEASE)
         .append(", SoC ").append(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
         .append('\n');
        b.append("GPU: ").append(GpuInfo.renderer(ctx)).append('\n');

        // --- RAM and texture-cache limits ------------------------------------
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into MB, e.g. 8589934592 >> 20 = 8192. Locale.ROOT keeps
            // the digits ASCII whatever the device language.
            b.append(String.format(Locale.ROOT, "RAM: %d MB total, %d MB free%n",
                    mi.totalMem >> 20, mi.availMem >> 20));
        }
        int[] cacheLimits = GameActivity.textureCacheLimitsMb(ctx);
        // A null result means the low-RAM limits are off; otherwise both entries are shown as
        // "first/second MB".
        b.append("Low-RAM texture cache: ")
         .append(cacheLimits != null ? cacheLimits[0] + "/" + cacheLimits[1] + " MB" : "off (runtime defaults)")
         .append(", half-resolution textures: ")
         .append(ConfigToml.get(ctx, "gpu_texture_half_resolution") != null
                ? ConfigToml.get(ctx, "gpu_texture_half_resolution")
                : (GameActivity.isLowMemoryDevice(ctx) ? "auto (on)" : "auto (off)"))
         .append('\n');

        // --- Saved launcher settings and config overrides --------------------
        b.append("Settings: boost=");
        PowerSettings ps = PowerSettings.load(ctx);
        b.append(ps.boost).append(" sync=").append(ps.syncDisplay)
         .append(" cap60=").append(ps.cap60Hz)
         .append(" res=").append(ps.videoMode()[1])
         .append(" fps=").append(ConfigToml.getInt(ctx, "l4d1_fps", 30))
         .append('\n');
        b.append("Config:");
        // Only these keys are reported, in this order; a config key missing from the list never
        // appears. Unset keys are skipped, so the line may be just "Config:".
        String[] knownKeys = {
                "l4d1_effects", "l4d1_bloom_motion_blur", "l4d1_shadows",
                "l4d1_shadows_auto", "l4d1_exposure_fixed", "l4d1_exposure_fallback_scale", "l4d1_exposure_guard",
                "gpu_scene_shading_rate", "anisotropic_override", "gpu_pixel_shader_contraction",
                "vulkan_dynamic_rendering", "vulkan_clip_render_area", "vulkan_hoist_shared_memory_uploads",
                "vulkan_pipeline_binary_cache", "async_shader_compilation",
                "resolution_scale", "draw_resolution_percent",
                "gpu_discard_overwritten_depth_load", "gpu_force_msaa_off",
                "gpu_direct_resolve_to_texture", "gpu_direct_resolve_texture_only",
                "gpu_direct_resolve_depth_to_texture",
                "gpu_spirv_implicit_lod_bias",
                "gpu_spirv_specialize_texture_state",
                "vulkan_shared_memory_device_address",
                "gpu_spirv_ieee_multiply",
                "gpu_spirv_specialize_output_state",
                "gpu_spirv_specialize_vfetch_endian",
                "vulkan_compute_presentation",
                "gpu_spirv_specialize_vertex_index_endian",
                "gpu_texture_half_resolution", "gpu_texture_dxt1_16bpp",
                "vulkan_separate_present_queue",
                "texture_cache_memory_limit_soft",
                "texture_cache_memory_limit_hard",
                "gpu_turnip_debug", "clear_memory_page_state", "readback_memexport"
        };
        for (String key : knownKeys) {
            String value = ConfigToml.get(ctx, key);
            if (value != null) b.append(' ').append(key).append('=').append(value);
        }
        b.append('\n');
        if (Edition.isCompatibilityMode(ctx)) {
            b.append("Compatibility mode: ON (much slower; only for a black screen or broken graphics)\n");
        }
        // The wanted pipeline-seed profile, and the one actually used if it differs.
        String wantedProf = PipelineSeed.wantedProfile(ctx, ps);
        // chooseProfile returns null whenever wantedProfile does, so "(using ...)" shows only for
        // a known GPU family whose exact profile is not installed.
        String chosenProf = PipelineSeed.chooseProfile(ctx, ps);
        b.append("Pipeline seed profile: ").append(wantedProf != null ? wantedProf : "none");
        if (wantedProf != null && !wantedProf.equals(chosenProf)) {
            b.append(" (using ").append(chosenProf != null ? chosenProf : "none").append(')');
        }
        b.append('\n');
        // The safety line is printed only for a level above 0.
        if (GpuSafety.level(ctx) > 0) {
            b.append("GPU safety level: ").append(GpuSafety.level(ctx))
             .append(" of 1")
             .append(" (after ").append(GpuSafety.deviceLosses(ctx)).append(" GPU device losses)")
             .append(GpuSafety.customDriver(ctx) ? ", not used with the custom driver" : "")
             .append('\n');
        }
        DriverManager.Driver drv = DriverManager.selected(ctx);
        b.append("Custom driver: ").append(drv != null ? drv.libraryName : "none (stock)").append('\n');

        // --- Controllers: which InputDevices claim to be gamepads ----------
        b.append("Input devices claiming gamepad/joystick:\n");
        b.append(Gamepads.describe());

        // --- DLC summary (details are in the l4d1 log) ----------------------
        int dlcReady = 0, dlcPending = 0;
        for (DlcManager.Dlc d : DlcManager.list(ctx)) {
            if (d.pending) dlcPending++; else dlcReady++;
        }
        b.append("DLC: ").append(dlcReady).append(" installed, ")
         .append(dlcPending).append(" waiting to install\n");

        // --- Why and when the game exited, according to Android ------------
        b.append("\n--- how the game ended (Android's record, newest first) ---\n");
        b.append(LaunchReport.gameExits(ctx));

        // --- Current log plus up to two previous launches, in launch order --
        List<File> logFiles = new ArrayList<>();
        File current = LaunchReport.gameLog(ctx);
        // Oldest first: l4d1.2.log, l4d1.1.log, then the current log. Both scanners keep the
        // newest lines at the end, and matchingLines restarts at each run start, so this order is
        // what makes "last run" and "newest last" hold. Missing files are skipped by the readers.
        for (int i = 2; i >= 1; i--) logFiles.add(new File(current.getParentFile(), "l4d1." + i + ".log"));
        logFiles.add(current);

        b.append("\n--- what happened in the game (newest last) ---\n");
        appendLines(b, gameTimeline(logFiles, 45));

        // --- Benchmark: the last saved result ------------------------------
        String lastRun = Benchmark.lastSaved(ctx);
        if (lastRun != null) {
            b.append("\n--- benchmark (last result) ---\n").append(lastRun).append('\n');
        }

        // --- DLC log lines, only when any DLC is present ---------------------
        if (dlcReady + dlcPending > 0) {
            b.append("\n--- DLC ---\n");
            appendLines(b, matchingLines(logFiles, 16, true, "[dlc]", "InstallContent:"));
        }

        // --- Relevant messages from the Vulkan probe ------------------------
        b.append("\n--- GPU and driver ---\n");
        appendLines(b, matchingLines(logFiles, 50, false,
                "Vulkan device '", "driverID", "driverName", "driverInfo",
                "Custom Vulkan driver", "Qualcomm proprietary",
                "TU_DEBUG", "torage images", "dynamicRendering",
                "pipelineFragmentShadingRate", "maxStorageBufferRange",
                "bufferDeviceAddress", "Shared memory:",
                "swapchain", "pipeline binary cache",
                "VK_KHR_", "VK_EXT_", "audio endpoint",
                "Texture-only resolve", "Direct depth resolve",
                "vkCreateGraphicsPipelines failed"));

        // --- Unique error and critical messages of the last run --------------
        b.append("\n--- errors (unique, newest last) ---\n");
        // With unique on, a message repeated many times takes one slot, placed at its latest
        // occurrence.
        appendLines(b, matchingLines(logFiles, 30, true,
                "[error]", "[critical]", "FAILED", "Failed",
                "device lost", "has been lost", "async placeholder",
                "WAIT_REG_MEM stuck", "GPU hang?",
                "memexport"));

        // --- Game-reported warnings, errors and asserts ----------------------
        b.append("\n--- game console warnings and errors (unique, newest last) ---\n");
        appendLines(b, matchingLines(logFiles, 20, true,
                "[guest] warning", "[guest] error", "[guest] assert"));

        // --- FPS and GPU frame statistics ------------------------------------
        b.append("\n--- frame rate and GPU work ---\n");
        appendLines(b, matchingLines(logFiles, 12, false, "[fps]", "GPU frame stats",
                "CPU: pinned"));

        // --- Shadow decisions ------------------------------------------------
        b.append("\n--- shadow decisions ---\n");
        appendLines(b, matchingLines(logFiles, 8, false, "[shadows]"));

        // --- Seeded pipelines ------------------------------------------------
        b.append("\n--- prepared shaders (pipeline seed) ---\n");
        appendLines(b, matchingLines(logFiles, 8, false, "Pipeline seed:"));

        // --- Memory ----------------------------------------------------------
        b.append("\n--- memory (every 15 s) ---\n");
        appendLines(b, matchingLines(logFiles, 10, false, "[mem]"));

        // --- Per-pass GPU time report (diagnostics) --------------------------
        b.append("\n--- GPU time per pass (diagnostics) ---\n");
        appendLines(b, matchingLines(logFiles, 22, false, "[gpu-time]"));

        // --- Hang watchdog and periodic thread dumps -------------------------
        b.append("\n--- hang watchdog and periodic thread dumps (last) ---\n");
        appendLines(b, matchingLines(logFiles, 60, false, "[watchdog]"));

        // --- Ends of the game log and the perf log ---------------------------
        b.append("\n--- l4d1.log (end) ---\n");
        // The tails are byte counts and may start mid-line or inside a multi-byte UTF-8 character;
        // decoding replaces such a broken start.
        b.append(tail(current, 5000));
        b.append("\n--- perf.log (end) ---\n");
        b.append(tail(new File(LaunchReport.dir(ctx), "perf.log"), 3500));
        // The hint is appended only when diagnostics is off, after the perf.log tail.
        if (!ps.cpuDiagnostics) {
            b.append("\n(CPU diagnostics is off: turn it on in the launcher's Video tab, "
                    + "play 3 minutes, then share this report again - it adds the CPU "
                    + "threads and the GPU time of every render pass.)\n");
        }
        return b.toString();
    }

    /**
     * "(none)" keeps an empty section visible instead of leaving a bare header.
     */
    private static void appendLines(StringBuilder b, List<String> lines) {
        if (lines.isEmpty()) b.append("(none)\n");
        for (String line : lines) b.append(line).append('\n');
    }

    /** Strips the leading "[...] " prefixes of a log line so repeated messages
     *  can be deduplicated regardless of timestamps and tags. */
    private static String message(String l) {
        // Example: "[12:00:01] [error] Load failed" becomes "Load failed". A "[" with no later "]
        // " ends the loop and keeps the rest unchanged.
        while (l.startsWith("[")) {
            int i = l.indexOf("] ");
            if (i < 0) break;
            l = l.substring(i + 2);
        }
        return l;
    }

    /**
     * Collects matching lines from the last run found in the supplied log files.
     *
     * @param files log files in chronological order, newest last
     * @param cap maximum number of lines retained
     * @param unique whether messages that differ only by their bracketed prefixes should be collapsed
     * @param needles literal substrings whose presence selects a line
     * @return the newest {@code cap} matching lines
     */
    private static List<String> matchingLines(List<File> files, int cap, boolean unique,
            String... needles) {
        // A line containing the run-start marker clears both collections, even across file
        // boundaries, so only lines after the last marker in the whole list survive; with no
        // marker every file counts. The marker line is then checked against the needles and can be
        // kept.
        LinkedHashMap<String, String> uniq = new LinkedHashMap<>();
        List<String> ordered = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile()) continue;
            // A file that fails partway keeps the lines already read; the error is dropped and the
            // next file is read.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // This message is logged once per VkInstance, so it marks the start of
                    // a run. Discarding earlier state keeps only the last run's lines.
                    if (line.contains("Vulkan instance API version")) {
                        uniq.clear();
                        ordered.clear();
                    }
                    // A line is taken at most once, at the first needle it contains.
                    for (String needle : needles) {
                        if (line.contains(needle)) {
                            String m = message(line);
                            // Bound the report even if a pathological log line is huge.
                            if (m.length() > 300) m = m.substring(0, 300) + "…";
                            if (unique) {
                                uniq.remove(m);
                                uniq.put(m, m); // a repeated message moves to the end
                            } else {
                                ordered.add(m);
                                // Non-unique mode is a sliding window over the last cap matches.
                                if (ordered.size() > cap) ordered.remove(0);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        if (unique) {
            // In unique mode the cap applies only after every file is read, dropping the oldest
            // from the front.
            ordered.addAll(uniq.keySet());
            while (ordered.size() > cap) ordered.remove(0); // keep the newest
        }
        return ordered;
    }

    /** The newest [game] and [perf] events and game starts, each with the time
     *  of day from the log line. */
    private static List<String> gameTimeline(List<File> files, int cap) {
        // Unlike matchingLines this never resets at a run start; it marks each start with "(game
        // started)" and keeps the last cap events across all files.
        List<String> out = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile()) continue;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String event = null;
                    int game = line.indexOf("] [game] ");
                    int perf = line.indexOf("] [perf] ");
                    if (game >= 0 || perf >= 0) {
                        // The later of the two tags wins (an absent one is -1), and +2 skips "] ",
                        // so "[x] [game] Map loaded" yields "[game] Map loaded".
                        event = line.substring(Math.max(game, perf) + 2);
                    } else if (line.contains("Vulkan instance API version")) {
                        event = "(game started)";
                    }
                    if (event == null) continue;
                    // Time only, to keep the lines short.
                    String tm = line.length() > 20 && line.charAt(0) == '['
                            ? line.substring(12, 20) : "";
                    out.add(tm + " " + event);
                    if (out.size() > cap) out.remove(0);
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    private static String tail(File f, int maxBytes) {
        if (!f.isFile()) return "(none)\n";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Reads at most the last maxBytes bytes, e.g. a 12000-byte file with 5000 gives bytes
            // 7000 to 11999; a smaller file is read whole. The int cast cannot overflow since the
            // size is at most maxBytes.
            long start = Math.max(0, raf.length() - maxBytes);
            byte[] b = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "(unreadable)\n";
        }
    }
}
