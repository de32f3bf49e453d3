/*
 * Imports a game copy into game/ from a picked document-tree folder or from a disc image, and
 * checks and repairs the runtime's config.toml. Both sources are first turned into a flat list of
 * Items, each holding a relative path, a size and either a document Uri or an image offset.
 * install then drops story videos if asked, requires the executable, copies everything into a
 * staging folder and renames that over game/. A SharedPreferences record of the copy's stamp lets
 * isSideloaded tell a launcher-written copy from one placed by hand. The LINE pattern decides both
 * whether an imported settings file is refused and which lines repair removes.
 */
package com.elvodor.l4d1;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The user's copy of the game: game/ and user/ in the app's storage root, imported from a picked
 * folder or a disc image, and the runtime's settings file that comes with it.
 */
final class GameImporter {

    private GameImporter() {}

    // Only the launcher touches these: the story-video switch and the record of the last import.
    static final String PREFS = "game_import";

    /**
     * Only a top-level file with this name, in any letter case, counts as the executable, and
     * install writes it under exactly this name so that isImported and copyStamp find it.
     */
    private static final String XEX = "default.xex";
    /**
     * Table sectors and file start sectors in the image are multiplied by this to get byte
     * offsets.
     */
    private static final int SECTOR = 2048;
    // Where the game partition of a disc image may start (plain image, and the two disc layouts).
    private static final long[] PARTITIONS = {0, 0x2080000L, 0xFD90000L};
    /**
     * Compared against the bytes at base + 0x10000 to find where the game partition starts.
     */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    // A table header "[a.b]" (with an optional comment), a "key = value" pair, a comment, or blank.
    private static final Pattern LINE = Pattern.compile(
            "\\s*(\\[\\[?[\\w.\" -]+]]?\\s*(#.*)?|[\\w.\"-]+\\s*=\\s*\\S.*|#.*)?\\s*");

    /**
     * Called once per kept file before it is copied, with its 1-based index, the count of kept
     * files and its path.
     */
    interface Progress { void onProgress(int done, int total, String file); }

    /**
     * Holds the localized summary that install builds for the caller to show.
     */
    static final class Result { String message; }

    // One file of a source: its path in game/, its size, and where to read it from.
    private static final class Item {
        String path;
        long size;
        Uri doc;      // folder import
        long offset;  // disc image
    }

    static File gameDir(Context ctx) { return new File(root(ctx), "game"); }

    static File userDir(Context ctx) { return new File(root(ctx), "user"); }

    /**
     * Uses the same choice as ConfigToml.file, so config.toml sits beside game/ and user/.
     */
    private static File root(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        return ext != null ? ext : ctx.getFilesDir();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Names the copy in game/ by its executable's size and time, "" where there is none. */
    static String copyStamp(Context ctx) {
        File xex = new File(gameDir(ctx), XEX);
        // A 1048576-byte executable last modified at 1700000000000 ms gives
        // "1048576@1700000000000", so replacing the file changes the stamp.
        return xex.isFile() ? xex.length() + "@" + xex.lastModified() : "";
    }

    static boolean isImported(Context ctx) { return new File(gameDir(ctx), XEX).isFile(); }

    // The record names the copy this launcher wrote, so a copy put into game/ by hand after a
    // removal doesn't pass for an imported one.
    static boolean isSideloaded(Context ctx) {
        // The "copy" value is stored by install only after a successful import.
        return isImported(ctx) && !copyStamp(ctx).equals(prefs(ctx).getString("copy", ""));
    }

    static boolean wantStoryVideos(Context ctx) { return prefs(ctx).getBoolean("want_videos", false); }

    static void setWantStoryVideos(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("want_videos", on).apply();
    }

    static boolean storyVideosSkipped(Context ctx) { return prefs(ctx).getBoolean("videos_skipped", false); }

    static long storyVideoBytes(Context ctx) { return prefs(ctx).getLong("video_bytes", 0); }

    static Result importFolder(Context ctx, Uri tree, boolean withVideos, Progress p) throws IOException {
        List<Item> items = new ArrayList<>();
        // Listing starts at the picked folder's own document with an empty prefix, so paths are
        // relative to it.
        listFolder(ctx.getContentResolver(), tree, DocumentsContract.getTreeDocumentId(tree), "", items);
        return install(ctx, items, null, withVideos, p);
    }

    private static void listFolder(ContentResolver cr, Uri tree, String docId, String prefix,
            List<Item> out) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        // Columns 0 to 3 follow this projection's order: id, name, MIME type, size.
        try (Cursor c = cr.query(children, new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE},
                null, null)) {
            if (c == null) throw new IOException("Cannot list " + tree);
            while (c.moveToNext()) {
                String path = prefix + c.getString(1);
                if (Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    // A subfolder's path plus "/" becomes the prefix of its children, giving paths
                    // such as "media/intro.wmv".
                    listFolder(cr, tree, c.getString(0), path + "/", out);
                } else {
                    Item it = new Item();
                    it.path = path;
                    // The reported size only feeds the video byte total; the copy itself reads the
                    // stream to its end.
                    it.size = c.getLong(3);
                    it.doc = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
                    out.add(it);
                }
            }
        }
    }

    static Result importIso(Context ctx, Uri iso, boolean withVideos, Progress p) throws IOException {
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(iso, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
             FileChannel ch = in.getChannel()) {
            long base = partition(ctx, ch);
            // The 8 bytes after the magic hold the root table's sector and byte size, read below
            // as unsigned 32-bit values so ones above 2^31 stay positive.
            ByteBuffer vd = read(ch, base + 0x10000 + MAGIC.length, 8);
            List<Item> items = new ArrayList<>();
            listTable(ch, base, vd.getInt(0) & 0xFFFFFFFFL, vd.getInt(4) & 0xFFFFFFFFL, "", items);
            // The channel must stay open through install, because disc items are copied straight
            // from it.
            return install(ctx, items, ch, withVideos, p);
        }
    }

    private static long partition(Context ctx, FileChannel ch) throws IOException {
        for (long base : PARTITIONS) {
            // Skips a candidate base when the image is too short to hold that area plus one
            // sector.
            if (base + 0x10000 + SECTOR > ch.size()) continue;
            ByteBuffer b = read(ch, base + 0x10000, MAGIC.length);
            // ByteBuffer.equals compares the remaining bytes, which after the flip in read are
            // exactly the bytes read.
            if (b.equals(ByteBuffer.wrap(MAGIC))) return base;
        }
        throw new IOException(ctx.getString(R.string.err_not_iso));
    }

    private static ByteBuffer read(FileChannel ch, long pos, int size) throws IOException {
        // Little-endian order makes getShort and getInt read the table fields correctly.
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Positional reads may return fewer bytes than asked, so this repeats until the buffer is
        // full or the file ends.
        while (b.hasRemaining() && ch.read(b, pos + b.position()) > 0) { /* fill */ }
        b.flip();
        // A short fill means the image ended before the requested bytes.
        if (b.remaining() < size) throw new IOException("Truncated disc image");
        return b;
    }

    // A table is a binary tree of entries; an offset of 0 ends a branch, 0xFFFF marks padding.
    private static void listTable(FileChannel ch, long base, long sector, long size, String prefix,
            List<Item> out) throws IOException {
        // An empty folder has a zero-size table and adds nothing.
        if (size == 0) return;
        ByteBuffer t = read(ch, base + sector * SECTOR, (int) size);
        walk(ch, base, t, 0, prefix, out);
    }

    private static void walk(FileChannel ch, long base, ByteBuffer t, int at, String prefix,
            List<Item> out) throws IOException {
        // Each entry has a 14-byte header (left and right links, sector, size, attributes, name
        // length) before its name.
        if (at + 14 > t.limit()) return;
        int left = t.getShort(at) & 0xFFFF, right = t.getShort(at + 2) & 0xFFFF;
        if (left == 0xFFFF && right == 0xFFFF) return;
        // Links count 4-byte units, so left = 3 means the entry at byte 12; walking left, then
        // this entry, then right lists entries in tree order.
        if (left != 0 && left != 0xFFFF) walk(ch, base, t, left * 4, prefix, out);
        long sector = t.getInt(at + 4) & 0xFFFFFFFFL, size = t.getInt(at + 8) & 0xFFFFFFFFL;
        int attrs = t.get(at + 12) & 0xFF, len = t.get(at + 13) & 0xFF;
        byte[] name = new byte[len];
        t.position(at + 14);
        t.get(name);
        String path = prefix + new String(name, StandardCharsets.ISO_8859_1);
        // Attribute bit 0x10 marks a folder, whose sector and size locate its own table.
        if ((attrs & 0x10) != 0) {
            listTable(ch, base, sector, size, path + "/", out);
        } else {
            Item it = new Item();
            it.path = path;
            it.size = size;
            // File data is contiguous from its start sector: base 0 and sector 100 give offset
            // 204800.
            it.offset = base + sector * SECTOR;
            out.add(it);
        }
        if (right != 0 && right != 0xFFFF) walk(ch, base, t, right * 4, prefix, out);
    }

    private static boolean isStoryVideo(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".wmv") || p.endsWith(".bik");
    }

    // Copies the source into a staging folder that then replaces game/ whole, so a failed or
    // refused import leaves the current copy as it was.
    private static Result install(Context ctx, List<Item> items, FileChannel iso, boolean withVideos,
            Progress p) throws IOException {
        boolean hasXex = false;
        long videoBytes = 0;
        List<Item> keep = new ArrayList<>();
        // Video sizes are summed even when videos are skipped, so the result can report how much
        // was left out.
        for (Item it : items) {
            if (it.path.equalsIgnoreCase(XEX)) hasXex = true;
            if (isStoryVideo(it.path)) {
                videoBytes += it.size;
                if (!withVideos) continue;
            }
            keep.add(it);
        }
        // An import without the executable is refused before anything is written.
        if (!hasXex) throw new IOException(ctx.getString(R.string.err_no_xex));
        File staging = new File(root(ctx), "game.importing");
        // Clears staging left by an interrupted earlier import.
        deleteRecursive(staging);
        try {
            for (int i = 0; i < keep.size(); i++) {
                Item it = keep.get(i);
                p.onProgress(i + 1, keep.size(), it.path);
                File out = new File(staging, it.path.equalsIgnoreCase(XEX) ? XEX : it.path);
                File dir = out.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    if (it.doc == null) {
                        // transferTo may move fewer bytes than asked; the loop advances by what
                        // moved, and a zero means the image ended early.
                        for (long n, done = 0; done < it.size; done += n) {
                            n = iso.transferTo(it.offset + done, it.size - done, os.getChannel());
                            if (n <= 0) throw new IOException("Truncated disc image");
                        }
                    } else {
                        try (InputStream in = ctx.getContentResolver().openInputStream(it.doc)) {
                            if (in == null) throw new IOException(ctx.getString(R.string.err_open_file));
                            copy(in, os);
                        }
                    }
                }
            }
            File game = gameDir(ctx);
            // The old game/ is deleted only after every file has been staged.
            deleteRecursive(game);
            if (!staging.renameTo(game)) throw new IOException("Cannot move " + staging + " to " + game);
        } catch (IOException e) {
            // Staged files are removed and the error passed on so the caller can report it.
            deleteRecursive(staging);
            throw e;
        }
        // The stamp is taken after the rename, so it names the new game/.
        prefs(ctx).edit().putString("copy", copyStamp(ctx))
                .putBoolean("videos_skipped", !withVideos && videoBytes > 0)
                .putLong("video_bytes", videoBytes).apply();
        Result r = new Result();
        // The no-videos message applies only when videos were skipped and there were some to skip.
        r.message = !withVideos && videoBytes > 0
                ? ctx.getString(R.string.import_done_no_videos, keep.size(),
                        Formatter.formatShortFileSize(ctx, videoBytes))
                : ctx.getString(R.string.import_done, keep.size());
        return r;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** The 1-based number of the first line that the runtime can't read, or 0 where all can. */
    static int badLine(String text) {
        // The limit of -1 keeps trailing empty strings, so a final newline counts as a blank line
        // and numbers match an editor's; "a = 1\nbad" returns 2.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (!LINE.matcher(lines[i]).matches()) return i + 1;
        }
        return 0;
    }

    static void importSettings(Context ctx, Uri uri) throws IOException {
        String text;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(ctx.getString(R.string.err_open_file));
            text = readAll(in);
        }
        // The whole text is checked before writing, so a refused file leaves the current
        // config.toml untouched.
        int bad = badLine(text);
        if (bad > 0) throw new IOException(ctx.getString(R.string.err_settings_line, bad));
        write(ConfigToml.file(ctx), text);
    }

    /**
     * Drops the lines of config.toml that the runtime can't read and later repeats of a key (keys
     * are unique across tables); a sound file isn't written at all.
     */
    static void repairConfig(Context ctx) {
        File f = ConfigToml.file(ctx);
        if (!f.isFile()) return;
        try {
            String text;
            try (InputStream in = new FileInputStream(f)) { text = readAll(in); }
            List<String> out = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            boolean changed = false;
            for (String line : text.split("\n", -1)) {
                String t = line.trim();
                boolean keep = LINE.matcher(line).matches();
                // A line that matches and is neither blank, a header nor a comment is a key line,
                // so it always has an '='; the first occurrence of a key wins.
                if (keep && !t.isEmpty() && t.charAt(0) != '[' && t.charAt(0) != '#') {
                    keep = keys.add(t.substring(0, t.indexOf('=')).trim());
                }
                if (keep) out.add(line);
                else changed = true;
            }
            // Joining with "\n" mirrors the split, so kept lines come back unchanged; nothing is
            // written when no line was dropped.
            if (changed) write(f, String.join("\n", out));
        } catch (IOException e) {
            CrashLog.write(ctx, "config-repair", e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        copy(in, b);
        return b.toString(StandardCharsets.UTF_8.name());
    }

    // Writes beside the file and renames, so a failed write leaves the old file whole.
    private static void write(File f, String text) throws IOException {
        // The temporary file sits beside the target so the rename stays within one folder.
        File tmp = new File(f.getPath() + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) throw new IOException("Cannot replace " + f);
    }

    static void deleteRecursive(File f) {
        // A plain file or missing path lists as null; children go first because File.delete
        // removes only empty folders.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
