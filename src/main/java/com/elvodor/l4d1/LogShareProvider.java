package com.elvodor.l4d1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the exported log zips read-only to the app that receives a share. Only files inside
 * the export folder are served; the manifest keeps the provider unexported, so other apps reach
 * a file only through the grant that comes with the share.
 */
public class LogShareProvider extends ContentProvider {

    /** The export folder, in the cache folder. */
    static File dir(Context ctx) {
        return new File(ctx.getCacheDir(), "exports");
    }

    static Uri uriFor(Context ctx, File file) {
        return Uri.parse("content://" + ctx.getPackageName() + ".logs/" + file.getName());
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        try {
            // A decoded name such as "../files/x" resolves outside the folder and is refused.
            File f = new File(dir(getContext()), name == null ? "" : name);
            if (f.getCanonicalPath().startsWith(dir(getContext()).getCanonicalPath() + File.separator) && f.isFile()) {
                return f;
            }
        } catch (IOException ignored) {
            // An unresolvable path is refused like any other file outside the folder.
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        try {
            f = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        MatrixCursor c = new MatrixCursor(cols, 1);
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) { return "application/zip"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
