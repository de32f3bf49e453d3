/*
 * Manages GPU driver packages, each kept as its own folder under filesDir/gpu_drivers. install
 * streams a zip from a content uri into a staging folder, keeping only meta.json and .so entries
 * by basename, checks the metadata against the copied libraries, then renames the staging folder
 * into place under an id built from name and version. installed rebuilds the list on every call by
 * parsing each folder's meta.json. The chosen id lives in the "gpu_driver" shared preferences;
 * selected resolves it against installed, and remove clears it before deleting the folder.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Installed GPU drivers. A driver package is a zip carrying the .so plus a
 * meta.json. Installed ones live in filesDir/gpu_drivers/<id>/. */
final class DriverManager {

    /**
     * Filled by fromMeta; id and dir are set afterwards by installed or install, never read from
     * the metadata.
     */
    static final class Driver {
        String id;          // dir name
        String name;        // meta "name"
        String version;     // meta "driverVersion" or packageVersion
        String description; // meta "description"
        /**
         * Meta "libraryName", or empty when absent; this file name, looked up inside dir, decides
         * whether a folder counts as installed.
         */
        String libraryName;
        File dir;
    }

    private static final String PREFS = "gpu_driver";
    /**
     * Per-.so cap of 200 MiB, counted on decompressed bytes as they are read from the zip entry.
     */
    private static final long MAX_LIB_BYTES = 200 * 1024 * 1024L;

    private DriverManager() {}

    static File root(Context c) {
        return new File(c.getFilesDir(), "gpu_drivers");
    }

    /**
     * Returns an empty list when the root folder is absent; folders whose meta.json is missing,
     * over 1 MiB or not valid JSON are dropped by the catch, as are folders lacking the named
     * library file.
     */
    static List<Driver> installed(Context c) {
        List<Driver> list = new ArrayList<>();
        File[] dirs = root(c).listFiles(File::isDirectory);
        if (dirs == null) return list;
        for (File d : dirs) {
            try {
                Driver drv = fromMeta(new JSONObject(
                        readText(new File(d, "meta.json"))));
                drv.id = d.getName();
                drv.dir = d;
                if (new File(d, drv.libraryName).isFile()) list.add(drv);
            } catch (Throwable ignored) {}
        }
        return list;
    }

    /** null when no driver is selected. */
    static String selectedId(Context c) {
        // Also reached from select and remove; the "chosen" flag written by select is not read
        // here.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("selected", null);
    }

    // Only switching to a different driver resets GpuSafety; saving the same
    // pick again leaves it alone.
    static void select(Context c, String id) {
        String before = selectedId(c);
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("selected", id).putBoolean("chosen", true).apply();
        // Example: before "a", id null gives a reset; before null, id null or before "a", id "a"
        // gives none.
        if (before == null ? id != null : !before.equals(id)) GpuSafety.reset(c);
    }

    static Driver selected(Context c) {
        String id = selectedId(c);
        if (id == null) return null;
        // Re-reads every meta.json on each call, so a folder deleted by hand makes this return
        // null.
        for (Driver d : installed(c)) if (d.id.equals(id)) return d;
        return null; // selection pointed at a removed driver
    }

    /** Installs a driver zip from a SAF uri.
     *  · Entries are matched by their BASENAME and stored under that name
     *    only (meta.json / the .so). The zip's entry names are never used as
     *    paths, so entries can't be written outside the staging dir.
     *  · Each entry is size-capped (no decompression bomb). */
    static Driver install(Context c, Uri uri) throws IOException {
        // Only ever holds the key "meta.json"; a zip with several such entries keeps the last one
        // read.
        Map<String, byte[]> metaBytes = new HashMap<>();
        // Staging dir: a failed install is one recursive delete away.
        File staging = new File(c.getFilesDir(), "gpu_driver.installing");
        // Clears leftovers of an earlier install that threw before the final rename.
        GameImporter.deleteRecursive(staging);
        if (!staging.mkdirs()) throw new IOException("Cannot create " + staging);
        List<String> libs = new ArrayList<>();

        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(c.getString(R.string.err_open_file));
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Key off the basename only; the raw entry name never becomes
                // a path anywhere below.
                String base = new File(e.getName()).getName();
                if (base.equals("meta.json")) {
                    // ZipInputStream reports end of data at the end of the current entry, so this
                    // reads just this entry, capped at 1 MiB.
                    metaBytes.put(base, readAll(zip, 1024 * 1024,
                            c.getString(R.string.err_file_too_big)));
                } else if (base.endsWith(".so")) {
                    File out = new File(staging, base);
                    copyLimited(zip, out, MAX_LIB_BYTES,
                            c.getString(R.string.err_file_too_big));
                    // A repeated basename overwrites the earlier file and is listed twice; only
                    // membership matters below.
                    libs.add(base);
                }
            }
        }
        byte[] metaJson = metaBytes.get("meta.json");
        if (metaJson == null) {
            throw new IOException(c.getString(R.string.err_driver_no_meta));
        }
        Driver driver;
        try {
            driver = fromMeta(new JSONObject(new String(metaJson, "UTF-8")));
        } catch (Exception ex) {
            throw new IOException(c.getString(R.string.err_driver_bad_meta,
                    ex.getMessage()));
        }
        // An empty or path-like libraryName fails the pattern; extra .so files that the metadata
        // does not name stay in the folder unused.
        if (!driver.libraryName.matches("[A-Za-z0-9._-]+\\.so")
                || !libs.contains(driver.libraryName)) {
            throw new IOException(c.getString(R.string.err_driver_no_lib,
                    driver.libraryName));
        }
        // Written from the original bytes, so installed later parses exactly what was validated
        // here.
        File meta = new File(staging, "meta.json");
        try (OutputStream out = new FileOutputStream(meta)) {
            out.write(metaJson);
        }
        // Example: name "Turnip", version "24.1 rc" gives id "Turnip_24.1_rc"; reinstalling the
        // same name and version replaces that folder.
        String id = (driver.name + "_" + driver.version)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File dest = new File(root(c), id);
        GameImporter.deleteRecursive(dest);
        if (!root(c).isDirectory() && !root(c).mkdirs()) {
            throw new IOException("Cannot create " + root(c));
        }
        // Staging and the destination both sit under filesDir; if this fails, staging is left and
        // cleared by the next install.
        if (!staging.renameTo(dest)) {
            throw new IOException("Cannot move driver into place");
        }
        driver.id = id;
        driver.dir = dest;
        return driver;
    }

    static void remove(Context c, Driver d) {
        // Clearing the selection first lets select reset GpuSafety because the id changes to null.
        if (d.id.equals(selectedId(c))) select(c, null);
        GameImporter.deleteRecursive(d.dir);
    }

    /**
     * Defaults: name "Driver", description empty, version from driverVersion, else packageVersion,
     * else "?".
     */
    private static Driver fromMeta(JSONObject j) {
        Driver d = new Driver();
        d.name = j.optString("name", "Driver");
        d.description = j.optString("description", "");
        d.version = j.optString("driverVersion",
                j.optString("packageVersion", "?"));
        d.libraryName = j.optString("libraryName", "");
        return d;
    }

    private static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in, 1024 * 1024, "meta.json too large"),
                    "UTF-8");
        }
    }

    /**
     * The cap is checked after each write, so up to one 8192-byte buffer past the cap is held
     * before throwing; reading stops when read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in, int cap, String errTooBig)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > cap) throw new IOException(errTooBig);
        }
        return out.toByteArray();
    }

    /**
     * Unlike readAll, the total is checked before writing, so the file never exceeds the cap; on a
     * throw the partial file stays in staging.
     */
    private static void copyLimited(InputStream in, File out, long cap,
                                    String errTooBig) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > cap) throw new IOException(errTooBig);
                os.write(buf, 0, n);
            }
        }
    }
}
