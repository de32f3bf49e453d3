package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class GpuInfo {

    private GpuInfo() {}

    static String renderer(Context ctx) { return ctx.getString(R.string.gpu_unknown); }
    static boolean isAdreno(Context ctx) { return false; }
    static boolean isMali(Context ctx) { return false; }
    static boolean isMaliBifrost(Context ctx) { return false; }
    static int adrenoModel(Context ctx) { return 0; }
}
