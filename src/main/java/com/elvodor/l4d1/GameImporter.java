package com.elvodor.l4d1;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.IOException;

// Skeleton: compiles only; its issue fills it in.
final class GameImporter {

    private GameImporter() {}

    interface Progress { void onProgress(int done, int total, String file); }
    static final class Result { String message; }
    static File gameDir(Context ctx) { return new File(ctx.getFilesDir(), "game"); }
    static File userDir(Context ctx) { return new File(ctx.getFilesDir(), "user"); }
    static boolean isImported(Context ctx) { return false; }
    static boolean isSideloaded(Context ctx) { return false; }
    static boolean wantStoryVideos(Context ctx) { return false; }
    static void setWantStoryVideos(Context ctx, boolean on) {}
    static boolean storyVideosSkipped(Context ctx) { return false; }
    static long storyVideoBytes(Context ctx) { return 0; }
    static Result importFolder(Context ctx, Uri tree, boolean withVideos, Progress p) throws IOException { throw new IOException(); }
    static Result importIso(Context ctx, Uri iso, boolean withVideos, Progress p) throws IOException { throw new IOException(); }
    static void importSettings(Context ctx, Uri uri) throws IOException { throw new IOException(); }
    static void repairConfig(Context ctx) {}
    static void deleteRecursive(File f) {}
}
