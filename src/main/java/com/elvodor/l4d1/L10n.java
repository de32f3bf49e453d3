package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class L10n {

    private L10n() {}

    static String get(Context ctx) { return ""; }
    static void set(Activity activity, String code) {}
    static Context wrap(Context base) { return base; }
}
