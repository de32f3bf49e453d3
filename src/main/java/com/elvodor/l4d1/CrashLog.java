package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class CrashLog {

    private CrashLog() {}

    static void install(Context ctx) {}
    static void write(Context ctx, String tag, Throwable t) {}
}
