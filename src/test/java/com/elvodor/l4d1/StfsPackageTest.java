/*
 * Builds small package files and checks how StfsPackage reads their header and how the launcher
 * queues picked packages as DLC. pkg writes a magic at offset 0, the content type at 0x344, the
 * title id at 0x360 and the name Bonus in UTF-16BE at 0x411, then saves it to a temp file. The
 * queue test delivers results as request 4, first as a stream that fails partway and then as three
 * picked packages, and checks the inbox and the DLC counts in the shared performance report.
 */
package com.elvodor.l4d1;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StfsPackageTest {

    /**
     * The absolute putInt calls don't move the position, so position(0x411) alone places the name.
     * The rest of the 0x1000 bytes stay zero.
     */
    static Uri pkg(String magic, int title, int type) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(0x1000).put(magic.getBytes(US_ASCII));
        b.putInt(0x344, type).putInt(0x360, title).position(0x411);
        b.put("Bonus".getBytes(UTF_16BE));
        return Uri.fromFile(Files.write(File.createTempFile("dlc", "").toPath(), b.array()).toFile());
    }

    static StfsPackage read(Uri u) throws IOException {
        try (FileChannel ch = FileChannel.open(new File(u.getPath()).toPath())) { return new StfsPackage(ch); }
    }

    @Test
    public void readsTheHeaderAndRefusesOthers() throws Exception {
        StfsPackage p = read(pkg("PIRS", 0x45410830, 2));
        assertEquals(0x45410830, p.titleId);
        assertEquals(2, p.contentType);
        assertEquals("Bonus", p.displayName);
        // A package with any other magic makes the constructor throw IOException.
        assertThrows(IOException.class, () -> read(pkg("PK\3\4", 0x45410830, 2)));
    }

    @Test
    public void queuesDlcAndTheReportCountsIt() throws Exception {
        LauncherActivity a = GameImporterTest.start();
        // A read error partway through the copy leaves nothing in the inbox.
        Uri broken = pkg("LIVE", 0x45410830, 2);
        // The stream yields the whole file and then throws on the next read, so the copy fails
        // only after all the data has come through.
        shadowOf(a.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new FileInputStream(broken.getPath()), new InputStream() {
                    @Override public int read() throws IOException { throw new IOException("gone"); }
                }));
        a.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(broken));
        // The exception's text, gone, appears as a bullet under the failure heading.
        assertEquals(a.getString(R.string.dlc_failed) + "\n• gone", GameImporterTest.message());
        assertEquals(0, DlcManager.inbox(a).list().length);
        // Only the first of the three picks is queued. The second has another title id, reported
        // as its 8 hex digits, and the third has content type 1, reported as not DLC.
        ClipData picked = ClipData.newRawUri("", pkg("LIVE", 0x45410830, 2));
        picked.addItem(new ClipData.Item(pkg("CON ", 0x12345678, 2)));
        picked.addItem(new ClipData.Item(pkg("LIVE", 0x45410830, 1)));
        Intent data = new Intent();
        data.setClipData(picked);
        a.onActivityResult(4, Activity.RESULT_OK, data);
        assertEquals(a.getString(R.string.dlc_ready) + "\n• Bonus\n\n" + a.getString(R.string.dlc_failed)
                + "\n• " + a.getString(R.string.err_dlc_not_cc, "12345678")
                + "\n• " + a.getString(R.string.err_not_dlc), GameImporterTest.message());
        // Only the good package reaches the inbox, since the failed copy earlier left nothing
        // behind.
        assertEquals(1, DlcManager.inbox(a).list().length);
        // A folder under the title id and content type 00000002 in the user dir counts as one
        // installed DLC, next to the one waiting in the inbox.
        new File(GameImporter.userDir(a), "45410830/00000002/Old").mkdirs();
        GameImporterTest.click(a, R.string.tab_advanced);
        GameImporterTest.click(a, R.string.perf_report_share);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("DLC: 1 installed, 1 waiting to install"));
    }
}
