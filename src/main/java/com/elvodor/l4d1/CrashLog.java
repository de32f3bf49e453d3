package com.elvodor.l4d1;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** crash.log in the logs folder: Java crashes and the failures the app catches and carries on from. */
final class CrashLog {

    private CrashLog() {}

    // When the file grows past MAX bytes, only its last KEEP bytes stay.
    private static final int MAX = 64 * 1024;
    private static final int KEEP = 32 * 1024;
    private static boolean installed;

    /** Records uncaught exceptions, then hands them on so Android still ends the process. */
    static synchronized void install(Context ctx) {
        // Once per process: each activity calls this, and a second handler would log each crash twice.
        if (installed) return;
        installed = true;
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            write(app, "uncaught in " + thread.getName(), t);
            if (previous != null) previous.uncaughtException(thread, t);
        });
    }

    /** Appends a stamped entry with the tag and the stack trace. */
    static synchronized void write(Context ctx, String tag, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        String entry = "=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date())
                + " " + tag + " ===\n" + trace + "\n";
        File file = new File(LaunchReport.dir(ctx), "crash.log");
        try {
            file.getParentFile().mkdirs();
            byte[] old = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            int from = old.length > MAX ? old.length - KEEP : 0;
            byte[] add = entry.getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[old.length - from + add.length];
            System.arraycopy(old, from, all, 0, old.length - from);
            System.arraycopy(add, 0, all, old.length - from, add.length);
            Files.write(file.toPath(), all);
        } catch (Exception e) {
            // Nowhere left to record it but logcat.
            Log.e("l4d1", "crash.log: " + tag, t);
        }
    }
}
