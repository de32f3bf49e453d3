/*
 * Backs up and restores the user's saves from the launcher's advanced tab, with document URIs
 * served by Robolectric's content resolver. put writes files under the user dir, zip builds an
 * archive, and run taps a button, answers the picker, confirms a restore and waits for the result
 * dialog. The tests check which files a backup holds, that a restore brings back both changed and
 * deleted saves, and that a bad entry path or an empty zip is refused without touching the saves.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.*;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.elvodor.l4d1.AllSettingsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveBackupTest {

    static File put(String name, String text) throws Exception {
        var f = new File(GameImporter.userDir(ctx()), name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Each entry holds its own name as content; for example, zip("a.sav") stores a.sav containing
     * the bytes "a.sav". zip() with no names gives an archive with no entries.
     */
    static byte[] zip(String... names) throws Exception {
        var b = new ByteArrayOutputStream();
        try (var z = new ZipOutputStream(b)) {
            for (String n : names) { z.putNextEntry(new ZipEntry(n)); z.write(n.getBytes()); }
        }
        return b.toByteArray();
    }

    /**
     * A non-null in means a restore, read from those bytes; a null in means a backup, written into
     * out. The button id forms the URI path, so each button gets its own URI.
     */
    static String run(LauncherActivity a, int button, byte[] in, ByteArrayOutputStream out) throws Exception {
        Uri uri = Uri.parse("content://docs/" + button);
        if (in != null) shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(in));
        else shadowOf(a.getContentResolver()).registerOutputStream(uri, out);
        tap(a, button);
        // Answers the document picker that the tap started with RESULT_OK and the registered URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        var d = ShadowAlertDialog.getLatestAlertDialog();
        if (in != null) {
            assertEquals(a.getString(R.string.saves_restore_confirm), shadowOf(d).getMessage());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Polls for about three seconds at most until the latest dialog is no longer d, then
        // returns the message of the dialog that replaced it.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == d; i++) { Thread.sleep(30); idle(); }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void backsUpAndRestoresTheSaves() throws Exception {
        var save = put("save1.sav", "one");
        var slot = put("slot/2.sav", "two");
        // The DLC inbox file and relaunch.bin sit in the user dir, but the entry set asserted
        // below shows they stay out of the backup.
        put("dlc_inbox/x.pkg", "dlc");
        put("relaunch.bin", "r");
        LauncherActivity a = advanced();
        var backup = new ByteArrayOutputStream();
        assertEquals(a.getString(R.string.saves_backup_done), run(a, R.string.saves_backup, null, backup));
        byte[] zip = backup.toByteArray();
        assertEquals(Set.of("save1.sav", "slot/2.sav"), LogExportTest.names(new ByteArrayInputStream(zip)));
        // One save is changed and the other deleted, so the restore must both overwrite and
        // recreate files.
        put("save1.sav", "x");
        slot.delete();
        assertEquals(a.getString(R.string.saves_restore_done), run(a, R.string.saves_restore, zip, null));
        assertEquals("one", read(save));
        assertEquals("two", read(slot));
    }

    @Test
    public void refusesAPathOutsideAndAZipWithoutSaves() throws Exception {
        var save = put("save1.sav", "mine");
        LauncherActivity a = advanced();
        // The zip holds one good save and one entry that climbs out of the user dir. The whole
        // restore is refused with the bad name in the message, and save1.sav still reads mine
        // afterwards.
        assertEquals(a.getString(R.string.err_backup_bad_path, "../evil.sav"),
                run(a, R.string.saves_restore, zip("save1.sav", "../evil.sav"), null));
        assertEquals(a.getString(R.string.err_backup_no_saves), run(a, R.string.saves_restore, zip(), null));
        assertEquals("mine", read(save));
    }
}
