package com.elvodor.l4d1;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The logs folder and what a game session leaves behind. The launcher and the ":game" process
 * share this state through marker files in the files folder: SharedPreferences are cached per
 * process, so one process would not see the other's writes.
 */
final class LaunchReport {

    private LaunchReport() {}

    // ApplicationExitInfo.REASON_* by value, for the exit lines of the report.
    private static final String[] REASONS = {"unknown", "exit self", "signaled", "low memory",
            "crash", "native crash", "not responding", "initialization failure",
            "permission change", "excessive resource usage", "user requested", "user stopped",
            "dependency died", "other", "freezer", "package state change", "package updated"};

    // Logs go to the external files folder, where users can reach them (logs_text_pkg).
    static File dir(Context ctx) {
        File root = ctx.getExternalFilesDir(null);
        return new File(root != null ? root : ctx.getFilesDir(), "logs");
    }

    static File gameLog(Context ctx) {
        return new File(dir(ctx), "l4d1.log");
    }

    private static File marker(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name);
    }

    /** Keeps the two previous logs (l4d1.1.log, l4d1.2.log) and records that a session started. */
    static void markStarted(Context ctx) {
        File log = gameLog(ctx);
        log.getParentFile().mkdirs();
        if (log.isFile()) {
            File one = new File(log.getParentFile(), "l4d1.1.log");
            File two = new File(log.getParentFile(), "l4d1.2.log");
            two.delete();
            one.renameTo(two);
            log.renameTo(one);
        }
        marker(ctx, "session.running").delete();
        touch(marker(ctx, "session.started"));
    }

    /** The first frame was presented: the session reached play. */
    static void markRunning(Context ctx) {
        touch(marker(ctx, "session.running"));
    }

    /** Once, the report of a session that started but never presented a frame; else null. */
    static String takeFailure(Context ctx) {
        if (!marker(ctx, "session.started").delete()
                || marker(ctx, "session.running").isFile()) return null;
        return ctx.getString(R.string.launch_no_frame) + errorLines(ctx);
    }

    /** Once per crash, Android's record of the newest native crash of the ":game" process; else null. */
    static String takeNativeCrash(Context ctx) {
        return nativeCrash(ctx, true);
    }

    /** What takeNativeCrash will report next, left in place; else null. */
    static String pendingNativeCrash(Context ctx) {
        return nativeCrash(ctx, false);
    }

    private static String nativeCrash(Context ctx, boolean take) {
        File taken = marker(ctx, "native_crash.taken");
        long last = 0;
        try {
            last = Long.parseLong(new String(Files.readAllBytes(taken.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | NumberFormatException ignored) {
            // None taken yet.
        }
        for (ApplicationExitInfo e : exits(ctx)) {
            if (e.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
            if (e.getTimestamp() <= last) return null;
            if (take) try {
                Files.write(taken.toPath(), Long.toString(e.getTimestamp()).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The crash is then shown again next time, which is better than not at all.
            }
            return line(e).trim() + errorLines(ctx);
        }
        return null;
    }

    /** Once, true when the last session reached play. */
    static boolean takeRanSession(Context ctx) {
        return marker(ctx, "session.running").delete();
    }

    /** How many pipelines the last session failed to build; its log starts fresh at each session. */
    static int pipelineFailures(Context ctx) {
        int n = 0;
        for (String l : logLines(ctx)) if (l.contains("vkCreateGraphicsPipelines failed")) n++;
        return n;
    }

    /** Android's exit records of the ":game" process, newest first, a line each. */
    static String gameExits(Context ctx) {
        StringBuilder b = new StringBuilder();
        for (ApplicationExitInfo e : exits(ctx)) b.append(line(e));
        return b.length() > 0 ? b.toString() : "No exit of the game is recorded.\n";
    }

    private static List<ApplicationExitInfo> exits(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> out = new ArrayList<>();
        for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0)) {
            if ((ctx.getPackageName() + ":game").equals(e.getProcessName())) out.add(e);
        }
        return out;
    }

    private static String line(ApplicationExitInfo e) {
        int r = e.getReason();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(e.getTimestamp()))
                + " " + (r >= 0 && r < REASONS.length ? REASONS[r] : "reason " + r)
                + " (status " + e.getStatus() + "): " + e.getDescription() + "\n";
    }

    // The last error lines of the session's log, each on its own line after a blank one.
    private static String errorLines(Context ctx) {
        List<String> errors = new ArrayList<>();
        for (String l : logLines(ctx)) {
            if (l.contains("[error]") || l.contains("[critical]")) errors.add(l);
        }
        StringBuilder b = new StringBuilder(errors.isEmpty() ? "" : "\n");
        for (String l : errors.subList(Math.max(0, errors.size() - 12), errors.size())) {
            b.append('\n').append(l);
        }
        return b.toString();
    }

    private static List<String> logLines(Context ctx) {
        try {
            // Decoded leniently: a line cut in the middle of a character must not hide the rest.
            return List.of(new String(Files.readAllBytes(gameLog(ctx).toPath()), StandardCharsets.UTF_8).split("\n"));
        } catch (IOException e) {
            return List.of();
        }
    }

    private static void touch(File f) {
        try {
            f.createNewFile();
        } catch (IOException ignored) {
            // Without the marker, the launcher misses one report; the session itself is unaffected.
        }
    }
}
