package com.elvodor.l4d1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {

    /** Serves a real folder as a document tree; a document id is the file's path. */
    public static class Docs extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return null; }
        @Override public Cursor queryDocument(String id, String[] p) { return null; }
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent); }
        @Override public Cursor queryChildDocuments(String id, String[] p, String order) {
            MatrixCursor c = new MatrixCursor(p);
            for (File f : new File(id).listFiles()) c.addRow(new Object[]{f.getPath(), f.getName(),
                    f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "x/y", f.length()});
            return c;
        }
        @Override public ParcelFileDescriptor openDocument(String id, String m, CancellationSignal s)
                throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    static LauncherActivity start() {
        ShadowChoreographer.setPaused(true); // the launcher's endless glow would never let idle() end
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View find(View v, Object key) {
        if (key instanceof Class ? ((Class<?>) key).isInstance(v)
                : v instanceof TextView && key.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), key);
            if (f != null) return f;
        }
        return null;
    }

    /** Counts the image views that show a picture. */
    static int images(View v) {
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += images(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    static void click(Activity a, int text) {
        find(a.getWindow().getDecorView(), a.getString(text)).performClick();
        idle();
    }

    /** Runs the main looper task by task until the text shows or a dialog is up; returns all texts seen. */
    static Set<String> runUntil(Activity a, String text) throws InterruptedException {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        Set<String> seen = new HashSet<>();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && !seen.contains(text) && !dialogUp(); ) {
            long next = l.getNextScheduledTaskTime().toMillis();
            // Frames wait on the paused clock; running the next task steps it.
            if (next == 0 || next > SystemClock.uptimeMillis()) Thread.sleep(5);
            l.runOneTask();
            seen.addAll(LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>()));
        }
        return seen;
    }

    static boolean dialogUp() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    static File folder(File dir, boolean xex) throws IOException {
        if (xex) write(new File(dir, "default.xex"), "XEX2");
        write(new File(dir, "sub/a.bin"), "hello");
        write(new File(dir, "intro.wmv"), "video");
        return dir;
    }

    // One table entry: left/right in 4-byte units, sector, size, attributes, name.
    static void entry(ByteBuffer b, int at, int left, int right, int sector, int size, int attrs, String name) {
        b.position(at);
        b.putShort((short) left).putShort((short) right).putInt(sector).putInt(size)
                .put((byte) attrs).put((byte) name.length()).put(name.getBytes(UTF_8));
    }

    /** A disc image: root "sub" (folder holding a.bin), left default.xex, right intro.wmv. */
    static File iso(File f, String magic) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(38 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        b.position(0x10000);
        b.put(magic.getBytes(UTF_8)).putInt(33).putInt(2048);
        int root = 33 * 2048;
        entry(b, root, 5, 12, 34, 2048, 0x10, "sub");
        entry(b, root + 20, 0, 0, 35, 4, 0, "default.xex");
        entry(b, root + 48, 0, 0, 36, 5, 0, "intro.wmv");
        entry(b, 34 * 2048, 0, 0, 37, 5, 0, "a.bin");
        b.position(35 * 2048); b.put("XEX2".getBytes(UTF_8));
        b.position(36 * 2048); b.put("video".getBytes(UTF_8));
        b.position(37 * 2048); b.put("hello".getBytes(UTF_8));
        Files.write(f.toPath(), b.array());
        return f;
    }

    static Uri tree(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.docs";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        return DocumentsContract.buildTreeDocumentUri("test.docs", dir.getPath());
    }

    /** Home → Import, the story-video switch, the source button; then the picker's answer. */
    static Set<String> importThrough(LauncherActivity a, boolean iso, boolean videos, Uri src, String until)
            throws Exception {
        click(a, GameImporter.isImported(a) ? R.string.btn_reimport : R.string.btn_import);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((Switch) find(form, Switch.class)).setChecked(videos);
        find(form, a.getString(iso ? R.string.import_from_iso : R.string.import_from_folder)).performClick();
        idle();
        assertEquals(iso ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(a).getNextStartedActivity().getAction());
        a.onActivityResult(iso ? 7 : 1, Activity.RESULT_OK, new Intent().setData(src));
        return runUntil(a, until);
    }

    static void checkImport(LauncherActivity a, boolean iso, boolean videos) throws Exception {
        File src = iso ? iso(new File(a.getCacheDir(), "g.iso"), "MICROSOFT*XBOX*MEDIA")
                : folder(new File(a.getCacheDir(), "src"), true);
        int n = videos ? 3 : 2;
        String done = videos ? a.getString(R.string.import_done, n)
                : a.getString(R.string.import_done_no_videos, n, "5 B");
        Set<String> seen = importThrough(a, iso, videos, iso ? Uri.fromFile(src) : tree(src), done);
        assertTrue(seen.toString() + dialogUp() + GameImporter.isImported(a) + (dialogUp() ? message() : ""), seen.stream().anyMatch(s -> s.startsWith(a.getString(R.string.extracting, n, n, ""))));
        List<String> shown = LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(done));
        assertTrue(shown.contains(a.getString(R.string.chip_verified)));
        assertEquals(!videos, shown.contains(a.getString(R.string.copy_no_story_videos)));
        assertTrue(find(a.getWindow().getDecorView(), a.getString(R.string.play)).isEnabled());
        assertTrue(images(a.getWindow().getDecorView()) >= 2);
        File game = GameImporter.gameDir(a);
        assertEquals("hello", new String(Files.readAllBytes(new File(game, "sub/a.bin").toPath()), UTF_8));
        assertEquals(videos, new File(game, "intro.wmv").exists());
        assertEquals(5, GameImporter.storyVideoBytes(a));
    }

    @Test
    public void importsAFolderWithAndWithoutStoryVideos() throws Exception {
        LauncherActivity a = start();
        checkImport(a, false, false);
        checkImport(a, false, true);
    }

    @Test
    public void importsADiscImageWithAndWithoutStoryVideos() throws Exception {
        LauncherActivity a = start();
        checkImport(a, true, true);
        checkImport(a, true, false);
    }

    @Test
    public void refusesASourceWithoutTheExecutableAndKeepsTheCopy() throws Exception {
        write(new File(GameImporter.gameDir(RuntimeEnvironment.getApplication()), "default.xex"), "OLD");
        LauncherActivity a = start();
        importThrough(a, false, true, tree(folder(new File(a.getCacheDir(), "nox"), false)), "");
        assertEquals(a.getString(R.string.err_no_xex), message());
        assertEquals("OLD", new String(Files.readAllBytes(new File(GameImporter.gameDir(a), "default.xex").toPath()), UTF_8));
    }

    @Test
    public void showsACopyPutInByHandAsSideloaded() throws Exception {
        write(new File(GameImporter.gameDir(RuntimeEnvironment.getApplication()), "default.xex"), "XEX2");
        LauncherActivity a = start();
        List<String> shown = LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.contains(a.getString(R.string.chip_sideloaded)));
        assertTrue(shown.contains(a.getString(R.string.copy_sideloaded)));
    }

    @Test
    public void readsDiscImagesThroughEveryBranchAndRefusesOthers() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        GameImporter.Progress none = (d, t, f) -> {};
        GameImporter.importIso(c, Uri.fromFile(iso(new File(c.getCacheDir(), "g.iso"), "MICROSOFT*XBOX*MEDIA")), true, none);
        File game = GameImporter.gameDir(c);
        assertEquals("XEX2", new String(Files.readAllBytes(new File(game, "default.xex").toPath()), UTF_8));
        assertEquals("hello", new String(Files.readAllBytes(new File(game, "sub/a.bin").toPath()), UTF_8));
        assertEquals("video", new String(Files.readAllBytes(new File(game, "intro.wmv").toPath()), UTF_8));
        try {
            GameImporter.importIso(c, Uri.fromFile(iso(new File(c.getCacheDir(), "b.iso"), "MICROSOFT*XBOX*MEDIX")), true, none);
            fail();
        } catch (IOException e) {
            assertEquals(c.getString(R.string.err_not_iso), e.getMessage());
        }
    }
}
