/*
 * Tests the two share buttons on the launcher's advanced tab: the performance report goes out as
 * text, and the logs go out as a zip served by the com.elvodor.l4d1.logs content provider. shared
 * taps a button and polls until a chooser starts or the failure toast appears, and names lists a
 * zip's entry names. The tests also check the provider's display name, that a path climbing out of
 * its folder is refused, and that a failed zip build shows the failure toast.
 */
package com.elvodor.l4d1;

import android.content.Intent;
import android.net.Uri;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.elvodor.l4d1.AllSettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {

    /**
     * Polls up to 100 times, idling and sleeping 30 ms between tries, so about three seconds at
     * most. It returns the intent wrapped in the chooser's EXTRA_INTENT, or null once the failure
     * toast shows or the tries run out.
     */
    static Intent shared(LauncherActivity a, int button) throws Exception {
        tap(a, button);
        String failed = a.getString(R.string.export_logs_failed);
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Intent chooser = shadowOf(a).getNextStartedActivity();
            if (chooser != null) return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Thread.sleep(30);
            idle();
        }
        return null;
    }

    static Set<String> names(InputStream in) throws Exception {
        Set<String> names = new HashSet<>();
        try (var z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void sharesTheReportAndTheLogsThroughTheProvider() throws Exception {
        LauncherActivity a = advanced();
        assertTrue(shared(a, R.string.perf_report_share).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("L4D1 Recomp performance report"));
        // The provider is registered under its authority before the export, so the content URI in
        // the share intent resolves within this test.
        Robolectric.setupContentProvider(LogShareProvider.class, "com.elvodor.l4d1.logs");
        LaunchReport.dir(a).mkdirs();
        // A one-character game log gives the zip a log file to hold, listed below as l4d1.log.
        Files.writeString(LaunchReport.gameLog(a).toPath(), "x");
        Intent send = shared(a, R.string.export_logs);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        var cr = a.getContentResolver();
        assertTrue(names(cr.openInputStream(uri)).containsAll(Set.of("l4d1.log", "perf_report.txt")));
        try (var c = cr.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("l4d1_logs.zip", c.getString(0));
        }
        Files.writeString(new File(a.getCacheDir(), "x").toPath(), "x");
        // The encoded ..%2F decodes to ../x, one level above the provider's root. Opening it must
        // fail with FileNotFoundException even though a file named x exists in the cache dir.
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse("content://com.elvodor.l4d1.logs/..%2Fx")));
    }

    @Test
    public void aFailedBuildShowsTheToast() throws Exception {
        // A plain file sitting where the provider's folder belongs makes the zip build fail.
        Files.writeString(LogShareProvider.dir(ctx()).toPath(), "not a folder");
        shared(advanced(), R.string.export_logs);
        assertEquals(ctx().getString(R.string.export_logs_failed), ShadowToast.getTextOfLatestToast());
    }
}
