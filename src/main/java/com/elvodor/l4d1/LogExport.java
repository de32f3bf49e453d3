package com.elvodor.l4d1;

import android.content.Context;
import java.io.File;
import java.io.IOException;

// Skeleton: compiles only; its issue fills it in.
final class LogExport {

    private LogExport() {}

    static File build(Context ctx) throws IOException { throw new IOException(); }
    static String summary(Context ctx) { return ""; }
}
