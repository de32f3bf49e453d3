package com.elvodor.l4d1;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/** DLC packages (STFS).
 *
 * Queue: a picked package is validated and copied into the user data's
 * dlc_inbox/ folder.
 *
 * Listing: queued packages come from the inbox; installed ones are found by
 * scanning the user data for <title>/00000002/ folders. */
final class DlcManager {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DlcManager() {}

    /** STFS contentType of marketplace content */
    static final int CONTENT_MARKETPLACE = 0x00000002;

    /** Largest package the inbox copy accepts (4 GiB). */
    private static final long MAX_PACKAGE_BYTES = 4L * 1024 * 1024 * 1024L;

    /** Title folder name of the game (title id 0x45410830). */
    private static final String TITLE_DIR = String.format("%08X", 0x45410830);

    /**
     * One row of the DLC list. Pending rows are named by their STFS display name, falling back to
     * the inbox file name. Installed rows use the folder name.
     */
    static final class Dlc {
        String name;
        boolean pending; // in the inbox, not installed yet
    }

    /**
     * Lives inside the user data, so collectInstalled skips this folder by name to keep queued
     * files out of the installed list.
     */
    static File inbox(Context c) {
        return new File(GameImporter.userDir(c), "dlc_inbox");
    }

    /** Copies a picked package into the inbox (STFS only, ≤ 4 GiB).
     * Returns the package's display name. */
    static String queue(Context c, Uri uri) throws IOException {
        // This is the on-disk inbox name and is already restricted to file-name characters.
        // `shown` starts as the same text but may be replaced by the package's own display name.
        String name = displayFileName(c, uri);
        String shown = name;
        // Validates that the package is this game's marketplace content
        // before copying the whole file.
        try (ParcelFileDescriptor pfd =
                     c.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream fis = new FileInputStream(
                     pfd.getFileDescriptor());
             FileChannel fc = fis.getChannel())
        {
            // Every check below throws before the inbox is touched, so a package with the wrong
            // title or content type is never copied.
            StfsPackage pkg = new StfsPackage(fc);
            // Title id the package must carry
            if (pkg.titleId != 0x45410830) {
                throw new IOException(c.getString(R.string.err_dlc_not_cc,
                        String.format("%08X", pkg.titleId)));
            }
            if (pkg.contentType != CONTENT_MARKETPLACE) {
                throw new IOException(c.getString(R.string.err_not_dlc));
            }
            // An empty STFS display name keeps the file name as the returned label.
            if (!pkg.displayName.isEmpty()) shown = pkg.displayName;
        }
        File dir = inbox(c);
        // The isDirectory test comes first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File dest = new File(dir, name);
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest))
        {
            if (in == null) throw new IOException(c.getString(R.string.err_open_file));
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            // The limit is tested before each write, so the chunk that crosses it is never
            // written. A package of exactly 4 GiB (4,294,967,296 bytes) still passes.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_PACKAGE_BYTES) {
                    throw new IOException(c.getString(R.string.err_dlc_too_big));
                }
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A partial copy would later be listed and installed as a pending package.
            dest.delete();
            throw e;
        }
        return shown;
    }

    /**
     * Queued packages come first, then installed folders.
     */
    static List<Dlc> list(Context c) {
        List<Dlc> out = new ArrayList<>();
        File[] queued = inbox(c).listFiles(File::isFile);
        if (queued != null) {
            for (File f : queued) {
                Dlc d = new Dlc();
                d.name = displayNameOf(f);
                d.pending = true;
                out.add(d);
            }
        }
        collectInstalled(GameImporter.userDir(c), out, 0);
        return out;
    }

    /** Installed DLC = folders inside the game's user data under
     * <title>/00000002/<name>. Depth-bounded so it doesn't walk
     * large save trees. */
    private static void collectInstalled(File dir, List<Dlc> out, int depth) {
        // The user data is depth 0 and directories are listed down to depth 6. An installed DLC at
        // <title>/00000002/<name> is found while listing depth 2.
        if (depth > 6) return;
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs == null) return;
        for (File f : subs) {
            // `f`'s parent is the directory being listed, so the test reads the two levels above
            // each candidate folder.
            File ctDir = f.getParentFile();
            File titleDir = ctDir == null ? null : ctDir.getParentFile();
            // The parent chain (00000002 → <titleid>) is what makes it an
            // installed DLC folder
            if (ctDir != null && titleDir != null
                    && ctDir.getName().equals("00000002")
                    && titleDir.getName().equalsIgnoreCase(TITLE_DIR)) {
                Dlc d = new Dlc();
                // folder name is displayed as-is
                d.name = f.getName();
                d.pending = false;
                out.add(d);
            } else if (!f.getName().equals("dlc_inbox")) {
                collectInstalled(f, out, depth + 1);
            }
        }
    }

    /**
     * Any failure while parsing, including a file that is not STFS, falls back to the file name.
     */
    private static String displayNameOf(File stfs) {
        try (FileInputStream fis = new FileInputStream(stfs);
             FileChannel fc = fis.getChannel())
        {
            String n = new StfsPackage(fc).displayName;
            if (!n.isEmpty()) return n;
        } catch (Throwable ignored) {}
        return stfs.getName();
    }

    private static String displayFileName(Context c, Uri uri) {
        String name = null;
        try (Cursor cur = c.getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cur != null && cur.moveToFirst()) name = cur.getString(0);
        } catch (Throwable ignored) {}
        // A failed query, a missing row or an empty name becomes "dlc_" plus the current time in
        // milliseconds. Every character outside A-Z, a-z, 0-9, '.', '_' and '-' is then replaced,
        // so "My DLC (1).pkg" becomes "My_DLC__1_.pkg" and never holds a path separator.
        if (name == null || name.isEmpty()) name = "dlc_" + System.currentTimeMillis();
        // File-name safety only.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
