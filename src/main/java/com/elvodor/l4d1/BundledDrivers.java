package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class BundledDrivers {

    private BundledDrivers() {}

    static void installIfMissing(Context ctx) {}
    static void autoSelectOnce(Context ctx) {}
    static String turnipDebugFor(String id) { return null; }
}
