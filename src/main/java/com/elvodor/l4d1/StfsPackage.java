package com.elvodor.l4d1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/** The header of a console content package (the "CON ", "LIVE" or "PIRS" kinds). */
final class StfsPackage {
    int titleId;
    int contentType;
    String displayName = "";

    // The header up to the end of the first display name (0x411 + 128 bytes).
    private static final int HEADER = 0x491;

    StfsPackage(FileChannel channel) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(HEADER); // big-endian, as the console writes it
        while (b.hasRemaining() && channel.read(b, b.position()) > 0) { /* fill */ }
        String magic = new String(b.array(), 0, 4, StandardCharsets.US_ASCII);
        if (b.hasRemaining() || !(magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS"))) {
            throw new IOException("The file is not a content package.");
        }
        contentType = b.getInt(0x344);
        titleId = b.getInt(0x360);
        // The name is UTF-16BE and ends at its first 0 character (or after 64 characters).
        int end = 0x411;
        while (end < HEADER - 1 && b.getChar(end) != 0) end += 2;
        displayName = new String(b.array(), 0x411, end - 0x411, StandardCharsets.UTF_16BE);
    }
}
