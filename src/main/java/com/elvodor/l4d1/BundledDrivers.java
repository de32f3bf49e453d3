package com.elvodor.l4d1;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GPU driver packages shipped in the app's assets (assets/drivers/<id>.zip, DriverManager's
 * format). Each is named after the id that DriverManager.install derives from its meta.json
 * (name_version), so finding whether it is installed needs no unpacking.
 */
final class BundledDrivers {

    private BundledDrivers() {}

    // The bundled Turnip build. "noconform" lets it run on the Adreno models that it doesn't yet
    // count as conformant (it refuses to make a device there otherwise); no other flag, since
    // the rest trade speed for debugging.
    private static final String TURNIP_ID = "Turnip_25.0.0";
    private static final String TURNIP_DEBUG = "noconform";

    /** Installs each bundled package that isn't installed, through DriverManager's checks. */
    static void installIfMissing(Context ctx) {
        try {
            String[] names = ctx.getAssets().list("drivers");
            if (names == null) return;
            for (String name : names) {
                if (!name.endsWith(".zip") || installed(ctx, name.substring(0, name.length() - 4))) {
                    continue;
                }
                // DriverManager reads through a Uri, so the asset is copied out to a file first.
                File zip = new File(ctx.getCacheDir(), name);
                try (InputStream in = ctx.getAssets().open("drivers/" + name);
                        OutputStream out = new FileOutputStream(zip)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                try {
                    DriverManager.install(ctx, Uri.fromFile(zip));
                } finally {
                    zip.delete();
                }
            }
        } catch (Exception e) {
            CrashLog.write(ctx, "bundled-drivers", e);
        }
    }

    private static boolean installed(Context ctx, String id) {
        for (DriverManager.Driver d : DriverManager.installed(ctx)) {
            if (d.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Selects the bundled Turnip where the user never picked a driver and the GPU is one it
     * serves (the Adreno 600 and 700 series). DriverManager.select records the pick as chosen,
     * so this happens at most once.
     */
    static void autoSelectOnce(Context ctx) {
        // DriverManager's preferences and its "chosen" flag.
        if (ctx.getSharedPreferences("gpu_driver", Context.MODE_PRIVATE).getBoolean("chosen", false)) {
            return;
        }
        int model = GpuInfo.adrenoModel(ctx);
        if (model >= 600 && model < 800 && installed(ctx, TURNIP_ID)) {
            DriverManager.select(ctx, TURNIP_ID);
        }
    }

    /** The TU_DEBUG flags that a bundled Turnip driver needs; null for any other driver. */
    static String turnipDebugFor(String id) {
        return TURNIP_ID.equals(id) ? TURNIP_DEBUG : null;
    }
}
