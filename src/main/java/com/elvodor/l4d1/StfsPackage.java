package com.elvodor.l4d1;

import java.io.IOException;
import java.nio.channels.FileChannel;

// Skeleton: compiles only; its issue fills it in.
final class StfsPackage {
    int titleId;
    int contentType;
    String displayName = "";

    StfsPackage(FileChannel channel) throws IOException {
        throw new IOException("not a package");
    }
}
