package com.elvodor.l4d1;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The logs zip for bug reports, shared through LogShareProvider. */
final class LogExport {

    private LogExport() {}

    /** Zips every file of the logs folder plus the performance report into the export folder. */
    static File build(Context ctx) throws IOException {
        File dir = LogShareProvider.dir(ctx);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(ctx.getString(R.string.export_logs_failed));
        File out = new File(dir, "l4d1_logs.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            File[] logs = LaunchReport.dir(ctx).listFiles();
            if (logs != null) {
                for (File f : logs) {
                    if (!f.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("perf_report.txt"));
            zip.write(PerfReport.build(ctx).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out;
    }

    /** A few lines for the share text: app version, device, Android version and GPU. */
    static String summary(Context ctx) {
        String version = "?";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // The version stays "?"; the rest of the summary is still worth sending.
        }
        return "App: " + version + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + "\nGPU: " + GpuInfo.renderer(ctx) + "\n";
    }
}
