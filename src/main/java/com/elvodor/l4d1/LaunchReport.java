package com.elvodor.l4d1;

import android.content.Context;
import java.io.File;

// Skeleton: compiles only; its issue fills it in.
final class LaunchReport {

    private LaunchReport() {}

    static File dir(Context ctx) { return new File(ctx.getFilesDir(), "logs"); }
    static File gameLog(Context ctx) { return new File(dir(ctx), "l4d1.log"); }
    static void markStarted(Context ctx) {}
    static void markRunning(Context ctx) {}
    static String takeFailure(Context ctx) { return null; }
    static String takeNativeCrash(Context ctx) { return null; }
    static boolean takeRanSession(Context ctx) { return false; }
    static int pipelineFailures(Context ctx) { return 0; }
    static String gameExits(Context ctx) { return ""; }
}
