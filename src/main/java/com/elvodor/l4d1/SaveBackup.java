package com.elvodor.l4d1;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Saves (the user data folder) to a zip document and back. */
final class SaveBackup {

    private SaveBackup() {}

    /** Writes the user data folder, without dlc_inbox/ and relaunch.bin, as a zip to uri. */
    static void export(Context ctx, Uri uri) throws IOException {
        File user = GameImporter.userDir(ctx);
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException(ctx.getString(R.string.err_open_file));
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                File[] top = user.listFiles();
                if (top != null) {
                    for (File f : top) {
                        // The DLC inbox holds packages waiting to be installed and relaunch.bin
                        // is a one-off hand-over to the next game start; neither is a save.
                        if (f.getName().equals("dlc_inbox") || f.getName().equals("relaunch.bin")) continue;
                        add(zip, f, f.getName());
                    }
                }
            }
        }
    }

    private static void add(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) add(zip, c, name + "/" + c.getName());
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * Puts a backup zip back into the user data folder, replacing files of the same name. The
     * whole zip is read and checked first, so a refused zip changes nothing.
     */
    static void restore(Context ctx, Uri uri) throws IOException {
        File user = GameImporter.userDir(ctx);
        String root = user.getCanonicalPath() + File.separator;
        Map<File, byte[]> files = new LinkedHashMap<>();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(ctx.getString(R.string.err_open_file));
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // A name like "../x" would write outside the saves folder.
                File target = new File(user, e.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException(ctx.getString(R.string.err_backup_bad_path, e.getName()));
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                files.put(target, bytes.toByteArray());
            }
        }
        if (files.isEmpty()) throw new IOException(ctx.getString(R.string.err_backup_no_saves));
        for (Map.Entry<File, byte[]> f : files.entrySet()) {
            File parent = f.getKey().getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException(ctx.getString(R.string.err_open_file));
            }
            try (OutputStream out = new FileOutputStream(f.getKey())) {
                out.write(f.getValue());
            }
        }
    }
}
