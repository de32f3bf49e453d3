/*
 * Tests the launcher's game import from a document-tree folder and from a disc image, the
 * sideloaded state, importing and repairing config.toml, and removing the game with its art. Docs
 * serves a real folder through the documents contract so folder import runs end to end, and its
 * semaphore lets a test hold every file open. iso() builds a small disc image byte by byte;
 * importThrough() drives the import dialog and hands in the picker's answer, and checkImport()
 * waits on the main looper until the finished state shows before checking the copied files.
 */
package com.elvodor.l4d1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {

    /** Serves a real folder as a document tree; a document's id is its path. */
    public static class Docs extends DocumentsProvider {
        /**
         * Each openDocument takes one permit; 99 lets imports run freely until a test swaps in a
         * semaphore with fewer permits.
         */
        static Semaphore gate = new Semaphore(99);
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        /**
         * Ids are file paths, so a path prefix decides whether a document lies under a parent.
         */
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }
        @Override public Cursor queryChildDocuments(String id, String[] p, String order) {
            MatrixCursor c = new MatrixCursor(p);
            // Values are filled by position in the order of the projection p, so the caller must
            // ask for id, name, MIME type and size in that order; files get the placeholder type
            // x/y.
            for (File f : new File(id).listFiles()) c.addRow(new Object[]{f.getPath(), f.getName(),
                    f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "x/y", f.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openDocument(String id, String m, CancellationSignal s)
                throws FileNotFoundException {
            // Blocks until a permit is free and ignores interrupts, so a held gate stalls the
            // reader instead of failing it.
            gate.acquireUninterruptibly();
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    static LauncherActivity start() {
        ShadowChoreographer.setPaused(true); // the launcher's endless glow would never let idle() end
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Collects the view and all its descendants depth-first, each parent before its children.
     */
    static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static View find(View root, Object key) {
        // A Class key matches by type and any other key by exact TextView text; the first hit in
        // tree order is returned, or null when none.
        return views(root, new ArrayList<>()).stream().filter(v -> key instanceof Class ? ((Class<?>) key).isInstance(v)
                : v instanceof TextView && key.equals(((TextView) v).getText().toString())).findFirst().orElse(null);
    }

    static long images(View root) {
        // Counts image views showing a non-null bitmap, which is how the tests see that art has
        // been drawn.
        return views(root, new ArrayList<>()).stream().filter(v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable d && d.getBitmap() != null).count();
    }

    static View decor(Activity a) { return a.getWindow().getDecorView(); }

    static List<String> texts(Activity a) { return LauncherActivityTest.texts(decor(a), new ArrayList<>()); }

    static void click(Activity a, int text) {
        find(decor(a), a.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Stops after 60 s of wall time or as soon as an alert dialog is showing, returning false
        // in both cases; tests that expect an error dialog pass a supplier that is always false to
        // wait for it.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !dialogUp(); ) {
            // Paused frames hold the posts behind them; a clock step lets them run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (done.getAsBoolean()) return true;
            Thread.sleep(5);
        }
        return false;
    }

    static boolean shows(Activity a, String prefix) throws InterruptedException {
        // A prefix match, since progress and result texts end in values the test may not know.
        return await(() -> texts(a).stream().anyMatch(s -> s.startsWith(prefix)));
    }

    static boolean dialogUp() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static File write(File f, String text) throws IOException {
        // Creates missing parent folders; Files.write replaces any earlier content of the file.
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(UTF_8)).toFile();
    }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    static File folder(File dir, boolean xex) throws IOException {
        if (xex) write(new File(dir, "default.xex"), "XEX2");
        write(new File(dir, "sub/a.bin"), "hello");
        write(new File(dir, "intro.wmv"), "video");
        return dir;
    }

    static void entry(ByteBuffer b, int at, int left, int right, int sector, int size, int attrs, String name) {
        // Writes one little-endian directory entry at a byte offset: left and right links, start
        // sector, size, an attribute byte, then name length and name bytes. The links count 4-byte
        // units: "sub" has left 5 and right 12, and its siblings sit 20 and 48 bytes after it.
        b.position(at);
        b.putShort((short) left).putShort((short) right).putInt(sector).putInt(size)
                .put((byte) attrs).put((byte) name.length()).put(name.getBytes(UTF_8));
    }

    /** A disc image: root "sub" (a folder holding a.bin), left default.xex, right intro.wmv. */
    static File iso(File f, String magic) throws IOException {
        // 38 sectors of 2048 bytes: the header at 0x10000, the root directory in sector 33, the
        // sub folder's directory in 34 and file data in 35 to 37.
        ByteBuffer b = ByteBuffer.allocate(38 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        b.position(0x10000);
        // After the magic come the root directory's sector, 33, and its size, 2048.
        b.put(magic.getBytes(UTF_8)).putInt(33).putInt(2048);
        // Attribute 0x10 marks "sub" as the folder whose own directory is at sector 34.
        entry(b, 33 * 2048, 5, 12, 34, 2048, 0x10, "sub");
        entry(b, 33 * 2048 + 20, 0, 0, 35, 4, 0, "default.xex");
        entry(b, 33 * 2048 + 48, 0, 0, 36, 5, 0, "intro.wmv");
        entry(b, 34 * 2048, 0, 0, 37, 5, 0, "a.bin");
        String[] data = {"XEX2", "video", "hello"};
        // The contents of default.xex, intro.wmv and a.bin go to sectors 35, 36 and 37, the
        // sectors their entries name.
        for (int i = 0; i < 3; i++) b.position((35 + i) * 2048).put(data[i].getBytes(UTF_8));
        Files.write(f.toPath(), b.array());
        return f;
    }

    static Uri tree(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.docs";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers Docs under the test.docs authority on every call; the tree URI takes the
        // folder's path as its document id, as Docs expects.
        Robolectric.buildContentProvider(Docs.class).create(info);
        return DocumentsContract.buildTreeDocumentUri("test.docs", dir.getPath());
    }

    /** Home → Import → switch → source; then the picker's answer. */
    static void importThrough(LauncherActivity a, boolean iso, boolean videos, Uri src) {
        // The button text depends on whether a game is already imported, so a second import in one
        // test goes through reimport.
        click(a, GameImporter.isImported(a) ? R.string.btn_reimport : R.string.btn_import);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((Switch) find(form, Switch.class)).setChecked(videos);
        find(form, a.getString(iso ? R.string.import_from_iso : R.string.import_from_folder)).performClick();
        // The picker itself is never shown: its result is delivered directly, with request code 7
        // for a disc image and 1 for a folder.
        a.onActivityResult(iso ? 7 : 1, Activity.RESULT_OK, new Intent().setData(src));
    }

    static void checkImport(LauncherActivity a, boolean iso, boolean videos) throws Exception {
        File src = iso ? iso(new File(a.getCacheDir(), "g.iso"), "MICROSOFT*XBOX*MEDIA")
                : folder(new File(a.getCacheDir(), "src"), true);
        // intro.wmv is the only video among the three files, so without videos 2 files are
        // imported and the 5 bytes of "video" are reported as left out.
        int n = videos ? 3 : 2;
        String done = videos ? a.getString(R.string.import_done, n)
                : a.getString(R.string.import_done_no_videos, n, "5 B");
        // The folder's files wait at a gate, so the first file's progress stays on screen.
        Docs.gate = new Semaphore(0);
        importThrough(a, iso, videos, iso ? Uri.fromFile(src) : tree(src));
        // Only the folder source is read through Docs, so only it can be held at the first of n
        // files.
        if (!iso) assertTrue(shows(a, a.getString(R.string.extracting, 1, n, "")));
        // Nine permits are more than the three files need, so the rest of the import runs freely.
        Docs.gate.release(9);
        assertTrue(shows(a, done));
        assertTrue(texts(a).contains(a.getString(R.string.chip_verified)));
        assertEquals(!videos, texts(a).contains(a.getString(R.string.copy_no_story_videos)));
        assertTrue(find(decor(a), a.getString(R.string.play)).isEnabled());
        assertTrue(images(decor(a)) >= 2);
        assertEquals("hello", read(new File(GameImporter.gameDir(a), "sub/a.bin")));
        // intro.wmv must exist in the game folder exactly when videos were copied.
        assertEquals(videos, new File(GameImporter.gameDir(a), "intro.wmv").exists());
    }

    @Test
    public void importsAFolderWithAndWithoutStoryVideos() throws Exception {
        LauncherActivity a = start();
        checkImport(a, false, false);
        // The second run is a reimport on top of the first one's result.
        checkImport(a, false, true);
    }

    @Test
    public void importsADiscImageWithAndWithoutStoryVideos() throws Exception {
        LauncherActivity a = start();
        checkImport(a, true, true);
        checkImport(a, true, false);
        // This magic differs from the good one in its last character, so the image must be refused
        // while the earlier import stays in place.
        File bad = iso(new File(a.getCacheDir(), "b.iso"), "MICROSOFT*XBOX*MEDIX");
        a.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        // The supplier never finishes the wait; it ends when the error dialog shows.
        await(() -> false);
        assertEquals(a.getString(R.string.err_not_iso), message());
        assertTrue(GameImporter.isImported(a));
    }

    @Test
    public void showsAHandPutCopyAsSideloadedAndKeepsItOnARefusal() throws Exception {
        // A default.xex placed in the game folder before the launcher starts must show as
        // sideloaded.
        write(new File(GameImporter.gameDir(RuntimeEnvironment.getApplication()), "default.xex"), "OLD");
        LauncherActivity a = start();
        assertTrue(texts(a).containsAll(List.of(a.getString(R.string.chip_sideloaded),
                a.getString(R.string.copy_sideloaded))));
        // folder(..., false) leaves out default.xex, so the import must be refused with err_no_xex
        // and the hand-placed OLD file kept.
        importThrough(a, false, true, tree(folder(new File(a.getCacheDir(), "nox"), false)));
        await(() -> false);
        assertEquals(a.getString(R.string.err_no_xex), message());
        assertEquals("OLD", read(new File(GameImporter.gameDir(a), "default.xex")));
    }

    @Test
    public void importsAGoodSettingsFileAndRefusesABadOne() throws Exception {
        LauncherActivity a = start();
        File cfg = write(ConfigToml.file(a), "a = 1\n");
        click(a, R.string.tab_advanced);
        click(a, R.string.import_settings);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
        File bad = write(new File(a.getCacheDir(), "bad.toml"), "[x]\nnot a line\n");
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        assertEquals(a.getString(R.string.err_settings_line, 2), message());
        assertEquals("a = 1\n", read(cfg));
        // Comments, a comment after a header and a blank line are accepted, and the file is copied
        // byte for byte.
        String good = "# c\n[gpu]  # g\nl4d1_fps = 60  # x\n\n";
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(bad, good))));
        assertEquals(a.getString(R.string.settings_imported), message());
        assertEquals(good, read(cfg));
    }

    @Test
    public void repairsABrokenConfigAtStartAndLeavesASoundOne() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The broken line in [a] must be dropped while x = 1 and y = 2 stay, and [b] must keep its
        // header but lose x = 3.
        write(ConfigToml.file(c), "[a]\nx = 1\nbroken\ny = 2\n[b]\nx = 3\nz =\n");
        start();
        String fixed = read(ConfigToml.file(c)); // the edition's defaults may come on top
        assertTrue(fixed, fixed.contains("[a]\nx = 1\ny = 2\n[b]\n") && !fixed.contains("x = 3"));
        String sound = "# c\r\n[a]\r\nx = \"1\"\r\n";
        // A sound file with CRLF endings and timestamp 1000 must come back byte-identical with
        // lastModified still 1000, so repairConfig leaves it unwritten.
        write(ConfigToml.file(c), sound).setLastModified(1000);
        GameImporter.repairConfig(c);
        assertEquals(sound, read(ConfigToml.file(c)));
        assertEquals(1000, ConfigToml.file(c).lastModified());
        // badLine returns 0 for valid text, including array-of-tables headers, dotted and dashed
        // keys and arrays; otherwise it returns a 1-based line number, here 3 for the line "= 1"
        // that has no key.
        assertEquals(0, GameImporter.badLine(sound + "\n[[t]]\n  k.v-2 = [1, 2]"));
        assertEquals(3, GameImporter.badLine("[a]\n\n= 1\n"));
    }

    @Test
    public void removingTheGameTakesItsArt() throws Exception {
        write(new File(GameImporter.gameDir(RuntimeEnvironment.getApplication()), "default.xex"), "XEX2");
        LauncherActivity a = start();
        assertTrue(await(() -> images(decor(a)) >= 2));
        assertNotNull(GameArt.font(a));
        // A second launcher is built only to check that its subtitle uses the game's font.
        TextView subtitle = (TextView) find(decor(start()), a.getString(R.string.app_subtitle));
        assertSame(GameArt.font(a), subtitle.getTypeface());
        click(a, R.string.tab_advanced);
        click(a, R.string.remove_game);
        // The worker is held, so a deletion on the main thread would show at once.
        CountDownLatch held = new CountDownLatch(1);
        // Reflection reaches the launcher's worker executor so a task blocking on the latch can be
        // queued ahead of the deletion.
        Field worker = LauncherActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(a)).execute(() -> { try { held.await(); } catch (InterruptedException e) {} });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // While the worker is blocked, the game folder must still exist, yet Play is already
        // disabled.
        assertTrue(GameImporter.gameDir(a).exists());
        assertFalse(find(decor(a), a.getString(R.string.play)).isEnabled());
        held.countDown();
        assertTrue(await(() -> texts(a).contains(a.getString(R.string.chip_not_imported))));
        assertFalse(GameImporter.gameDir(a).exists());
        // After removal no backdrops, font or images remain, while GameArt still reports ready.
        assertTrue(GameArt.backdrops(a, 1).isEmpty() && GameArt.isReady(a));
        assertNull(GameArt.font(a));
        assertEquals(0, images(decor(a)));
    }
}
