package com.elvodor.l4d1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher's art for the current game copy, kept in art/ under the files folder. The copy's
 * own art isn't known here, so prepare() lays the app's plain placeholders (assets/art/) into
 * place for an imported copy; a stamp file names the copy they were laid out for.
 */
final class GameArt {

    private GameArt() {}

    private static Typeface font;

    private static File dir(Context ctx) { return new File(ctx.getFilesDir(), "art"); }

    /** Builds the art for an imported copy and clears it where there is none; off the main thread. */
    static void prepare(Context ctx) {
        File dir = dir(ctx);
        GameImporter.deleteRecursive(dir);
        String stamp = GameImporter.copyStamp(ctx);
        if (stamp.isEmpty()) return;
        try {
            if (!dir.mkdirs()) throw new IOException("Cannot create " + dir);
            for (String name : ctx.getAssets().list("art")) {
                try (InputStream in = ctx.getAssets().open("art/" + name)) {
                    Files.copy(in, new File(dir, name).toPath());
                }
            }
            // The stamp goes last, so half-laid art never counts as ready.
            Files.write(new File(dir, "stamp").toPath(), stamp.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CrashLog.write(ctx, "art", e);
            GameImporter.deleteRecursive(dir);
        }
    }

    /** The art matches the copy: laid out for the copy in game/, or absent where there is none. */
    static boolean isReady(Context ctx) {
        String laid = "";
        try {
            laid = new String(Files.readAllBytes(new File(dir(ctx), "stamp").toPath()), StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
        return laid.equals(GameImporter.copyStamp(ctx));
    }

    static List<Bitmap> backdrops(Context ctx, int sampleSize) {
        List<Bitmap> out = new ArrayList<>();
        String[] names = dir(ctx).list((d, n) -> n.startsWith("backdrop"));
        if (names == null) return out;
        Arrays.sort(names);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = sampleSize;
        for (String n : names) {
            Bitmap b = BitmapFactory.decodeFile(new File(dir(ctx), n).getPath(), o);
            if (b != null) out.add(b);
        }
        return out;
    }

    static Bitmap logo(Context ctx) { return decode(ctx, "logo.png"); }

    static Bitmap survivors(Context ctx) { return decode(ctx, "survivors.png"); }

    private static Bitmap decode(Context ctx, String name) {
        File f = new File(dir(ctx), name);
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** The copy's display typeface (art/display.ttf), kept once loaded; null where there is none. */
    static synchronized Typeface font(Context ctx) {
        File f = new File(dir(ctx), "display.ttf");
        if (font == null && f.isFile()) font = Typeface.createFromFile(f);
        return font;
    }

    /** Drops the kept typeface, so UiKit.display loads the new copy's (or none) next time. */
    static synchronized void forgetFonts() { font = null; }
}
