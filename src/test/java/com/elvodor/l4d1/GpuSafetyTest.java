/*
 * Tests GpuSafety, which counts GPU device losses from native crashes of the game process and
 * raises a safety level once enough have piled up, along with how the launcher reports this.
 * dialogAfterCrash() records a fake native-crash exit and starts the launcher, returning the text
 * of the dialog it shows. The tests then check the loss count, the level and the game arguments.
 * The After hook clears the faked GPU name.
 */
package com.elvodor.l4d1;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpuSafetyTest {

    /**
     * The device-lost abort text. The crash description and the written game log both use it, so
     * each is recognised as a loss.
     */
    private static final String LOST = "Abort message: 'vkQueueSubmit: VK_ERROR_DEVICE_LOST'";

    @After
    public void noGpu() {
        System.clearProperty("gpu.renderer");
    }

    /**
     * Each call adds one exit record with the given timestamp, so different times count as
     * separate crashes. The record carries the game's ":game" process name and a native-crash
     * reason.
     */
    private static String dialogAfterCrash(long time) {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationExitInfo info = ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName() + ":game")
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(time).setDescription(LOST).build();
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(info);
        // Starting the launcher makes it read the exit record and show its dialog. The visible
        // text of the latest dialog is returned.
        GpuInfoTest.start("Adreno (TM) 650");
        return String.join("\n", LauncherActivityTest.texts(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void deviceLossesRaiseSafetyForTheNextGame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the driver selection by passing null before any crash is reported.
        DriverManager.select(app, null);
        // The first start finds the run that its crash dialog reports: that loss counts once.
        GameImporterTest.write(LaunchReport.gameLog(app), "[2026-01-01 10:00:00.000] [info] [gpu] "
                + "Vulkan instance API version 1.3.0\n[2026-01-01 10:05:00.000] [error] [gpu] " + LOST + "\n");
        assertTrue(dialogAfterCrash(1000).contains(app.getString(R.string.gpu_stock_driver_lost)));
        assertEquals(1, GpuSafety.deviceLosses(app));
        // A second crash at a later timestamp counts as a new loss and raises the safety level.
        // The dialog then states this, followed by a suggestion string.
        assertTrue(dialogAfterCrash(2000).contains(app.getString(R.string.gpu_safety_raised)
                + " " + app.getString(R.string.gpu_try_turnip)));
        // With the level raised, the game is expected to start with dynamic rendering off and no
        // pass-timing flag.
        List<String> args = GpuInfoTest.gameArgs();
        assertTrue(args.contains("--vulkan_dynamic_rendering=false"));
        assertFalse(String.join(" ", args).contains("--gpu_pass_timing"));
    }

    @Test
    public void thresholdAndReset() {
        Context c = GpuInfoTest.gpu("Mali-G710");
        // A crash text with no device-loss message is ignored, and the first loss alone keeps the
        // level at 0.
        assertFalse(GpuSafety.onNativeCrash(c, "SIGSEGV in the game"));
        assertFalse(GpuSafety.onNativeCrash(c, LOST));
        assertEquals(0, GpuSafety.level(c));
        // Both message forms count as losses. The second loss raises the level and returns true. A
        // third loss returns false, leaving level 1 with 3 losses counted.
        assertTrue(GpuSafety.onNativeCrash(c, "The device has been lost"));
        assertFalse(GpuSafety.onNativeCrash(c, LOST));
        assertEquals(1, GpuSafety.level(c));
        assertEquals(3, GpuSafety.deviceLosses(c));
        // reset clears both the level and the loss count.
        GpuSafety.reset(c);
        assertEquals(0, GpuSafety.level(c));
        assertEquals(0, GpuSafety.deviceLosses(c));
    }
}
