package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class CpuMonitor extends Thread {

    CpuMonitor(Context ctx) { super("l4d1-cpu-monitor"); }

    @Override
    public void run() {}
}
