package com.elvodor.l4d1;

import android.content.Context;
import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

// Skeleton: compiles only; its issue fills it in.
final class GameArt {

    private GameArt() {}

    static void prepare(Context ctx) {}
    static boolean isReady(Context ctx) { return false; }
    static List<Bitmap> backdrops(Context ctx, int sampleSize) { return new ArrayList<>(); }
    static Bitmap logo(Context ctx) { return null; }
    static Bitmap survivors(Context ctx) { return null; }
    static void forgetFonts() {}
}
