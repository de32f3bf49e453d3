/*
 * Tests GPU driver handling in the launcher: picking the bundled Turnip driver on an Adreno GPU,
 * the video tab's driver card with install, select and delete, the note for other GPUs, and
 * refusal of malformed driver zips. GpuInfoTest.start builds the launcher for a given renderer
 * name, and tests join any thread named l4d1-bundled-drivers before checking the selection. zip()
 * writes test archives into the cache folder and returns file URIs for them.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    private static final String TURNIP = "Turnip_25.0.0";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void noGpu() {
        // System properties outlive a test, so the renderer is cleared to keep the next test from
        // inheriting it.
        System.clearProperty("gpu.renderer");
    }

    private static void waitForBundledDrivers() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join waits at most 10 s; the main looper is then idled so work the thread
            // posted back is applied.
            if (t.getName().equals("l4d1-bundled-drivers")) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A driver zip of these entries, "meta.json" given by its libraryName.
    private Uri zip(String lib, String... entries) throws Exception {
        File f = File.createTempFile("driver", ".zip", app.getCacheDir());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // meta.json gets a JSON body naming the driver Test 1.0 with the given library;
                // every other entry holds the bytes of "lib", which is enough for the file to
                // exist.
                z.write((e.equals("meta.json") ? "{\"name\":\"Test\",\"driverVersion\":\"1.0\","
                        + "\"libraryName\":\"" + lib + "\"}" : "lib").getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    private static TextView find(View v, String end) {
        // Matches by suffix, so a label with a leading marker such as the selection bullet is
        // still found; the first hit in tree order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(end)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), end);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView tap(Activity a, String end) {
        TextView t = find(a.getWindow().getDecorView(), end);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    @Test
    public void startInstallsAndPicksTheBundledDriverOnce() throws Exception {
        GpuInfoTest.start("Adreno (TM) 650");
        waitForBundledDrivers();
        // The first start selects the bundled driver; once the choice is cleared, a second start
        // must not select it again.
        assertEquals(TURNIP, DriverManager.selectedId(app));
        DriverManager.select(app, null);
        GpuInfoTest.start("Adreno (TM) 650");
        waitForBundledDrivers();
        assertNull(DriverManager.selectedId(app));
    }

    @Test
    public void videoTabDriverCard() throws Exception {
        LauncherActivity a = GpuInfoTest.start("Adreno (TM) 650");
        waitForBundledDrivers();
        tap(a, a.getString(R.string.tab_video));
        // Request code 3 delivers a zip whose library sits under x/; the card must then show Test
        // 1.0 with the bullet marker.
        a.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(zip("libtest.so", "meta.json", "x/libtest.so")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(a.getWindow().getDecorView(), "●  Test 1.0") != null);
        List<String> args = GpuInfoTest.gameArgs();
        // The install folder is named from meta.json's name and driverVersion joined by an
        // underscore, Test_1.0, like Turnip_25.0.0 for the bundled one.
        assertTrue(args.contains("--gpu_driver_dir=" + new File(DriverManager.root(app), "Test_1.0") + "/"));
        assertTrue(args.contains("--gpu_driver_lib=libtest.so"));
        assertTrue(args.contains("--gpu_hook_lib_dir=" + app.getApplicationInfo().nativeLibraryDir + "/"));
        assertFalse(String.join(" ", args).contains("--gpu_turnip_debug"));
        tap(a, a.getString(R.string.driver_system));
        assertNull(DriverManager.selectedId(app));
        tap(a, "Turnip 25.0.0");
        // Only with Turnip selected do the game arguments carry --gpu_turnip_debug; the custom
        // driver's arguments had none.
        assertTrue(GpuInfoTest.gameArgs().contains("--gpu_turnip_debug=noconform"));
        find(a.getWindow().getDecorView(), "Test 1.0").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(a.getWindow().getDecorView(), "Test 1.0"));
        // Long-press and confirm delete the custom driver, leaving the one bundled install.
        assertEquals(1, DriverManager.installed(app).size());
    }

    @Test
    public void nonAdrenoGetsANote() {
        LauncherActivity a = GpuInfoTest.start("Mali-G710");
        tap(a, a.getString(R.string.tab_video));
        assertTrue(find(a.getWindow().getDecorView(), a.getString(R.string.driver_non_adreno)) != null);
    }

    @Test
    public void installRefusesBadZips() throws Exception {
        // Each row is meta.json's libraryName followed by the zip's entries: no meta.json at all,
        // a libraryName with no matching entry, and a libraryName given with a folder path
        // although that exact entry exists.
        String[][] cases = {{"libtest.so", "libtest.so"}, {"libother.so", "meta.json", "libtest.so"},
                {"x/libtest.so", "meta.json", "x/libtest.so"}};
        int[] errors = {R.string.err_driver_no_meta, R.string.err_driver_no_lib, R.string.err_driver_no_lib};
        for (int i = 0; i < cases.length; i++) {
            try {
                DriverManager.install(app, zip(cases[i][0], java.util.Arrays.copyOfRange(cases[i], 1, cases[i].length)));
                throw new AssertionError(cases[i][0]);
            } catch (java.io.IOException e) {
                // Each refusal is an IOException whose message is the expected error string
                // formatted with the libraryName.
                assertEquals(app.getString(errors[i], cases[i][0]), e.getMessage());
            }
        }
        // No refused zip may leave an installed driver behind.
        assertTrue(DriverManager.installed(app).isEmpty());
    }
}
