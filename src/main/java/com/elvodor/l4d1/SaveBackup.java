package com.elvodor.l4d1;

import android.content.Context;
import android.net.Uri;
import java.io.IOException;

// Skeleton: compiles only; its issue fills it in.
final class SaveBackup {

    private SaveBackup() {}

    static void export(Context ctx, Uri uri) throws IOException {}
    static void restore(Context ctx, Uri uri) throws IOException {}
}
