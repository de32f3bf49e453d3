package com.elvodor.l4d1;

import android.content.Context;
import java.io.File;

// Skeleton: compiles only; its issue fills it in.
final class PerfBoost {

    static PerfBoost start(Context ctx, int level, int fps) { return null; }

    void onFrame(long nanos) {}

    void close() {}

    static long cpuTicks(File statFile) { return -1; }
}
