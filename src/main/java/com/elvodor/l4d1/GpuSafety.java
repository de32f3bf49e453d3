package com.elvodor.l4d1;

import android.content.Context;
import java.util.List;

// Skeleton: compiles only; its issue fills it in.
final class GpuSafety {

    private GpuSafety() {}

    static boolean isDeviceLoss(String text) { return false; }
    static boolean customDriver(Context ctx) { return false; }
    static boolean onNativeCrash(Context ctx, String text) { return false; }
    static int level(Context ctx) { return 0; }
    static int deviceLosses(Context ctx) { return 0; }
    static void reset(Context ctx) {}
    static void seedFromPastCrashes(Context ctx) {}
    static void addArguments(Context ctx, List<String> args) {}
}
