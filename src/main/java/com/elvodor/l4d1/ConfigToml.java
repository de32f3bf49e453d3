package com.elvodor.l4d1;

import android.content.Context;
import java.io.IOException;

// Skeleton: compiles only; its issue fills it in.
final class ConfigToml {

    private ConfigToml() {}

    static String get(Context ctx, String key) { return null; }
    static boolean getBool(Context ctx, String key, boolean dflt) { return dflt; }
    static int getInt(Context ctx, String key, int dflt) { return dflt; }
    static void set(Context ctx, String key, String value) throws IOException {}
    static void remove(Context ctx, String key) throws IOException {}
}
