/*
 * Drives the video tab's benchmark from its confirm dialog through four simulated game runs, then
 * checks the order of the two variants, the summary dialog and both logs. start() taps into the
 * benchmark and returns the first game launch; play() feeds one session of log lines, pauses and
 * resumes the launcher as a return from the game would, and waits for the next launch, which is
 * null after the last run.
 */
package com.elvodor.l4d1;

import android.app.AlertDialog;
import android.content.Intent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {

    /**
     * Fed first in every simulated run, ahead of the bench lines.
     */
    private static final String VULKAN = "[info] [gpu] Vulkan instance API version 1.3.0";
    private ActivityController<LauncherActivity> c;

    private Intent start() {
        c = Robolectric.buildActivity(LauncherActivity.class).setup();
        ConfigTomlTest.tap(c.get(), R.string.tab_video);
        ConfigTomlTest.tap(c.get(), R.string.btn_benchmark);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LaunchReportTest.idle(1000);
        return shadowOf(c.get()).getNextStartedActivity();
    }

    // Plays one run in the game, then returns to the launcher; gives the next run's launch, if any.
    private Intent play(Intent game, String... lines) throws Exception {
        LaunchReportTest.session(game, true, lines);
        c.pause().resume();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the popped intent; if no launch ever comes,
        // next[0] stays null, which is how the end of the series shows.
        LaunchReportTest.await(() -> (next[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void runsABBAThroughToTheSummary() throws Exception {
        Intent game = start();
        StringBuilder passes = new StringBuilder();
        for (int fps : new int[] {60, 50, 50, 60}) {
            passes.append(game.getStringExtra(Benchmark.EXTRA_PASS));
            game = play(game, VULKAN, "[info] [game] [bench] result still l4d_hospital01_apartment: 15 s, "
                    + fps + ".0 fps average, 1% low 40 fps, worst frame 30 ms");
            // A run counts as b when its arguments carry the depth-load flag; with the pass extras
            // A, B, B, A the string must read AaBbBbAa.
            passes.append(Arrays.asList(ShadowNativeBridge.mainArguments)
                    .contains("--gpu_discard_overwritten_depth_load=true") ? "b" : "a");
        }
        assertEquals("AaBbBbAa", passes.toString());
        assertNull(game);
        // Both A runs average 60 fps and both B runs 50 fps, so frame time goes from 1000/60 ≈
        // 16.67 ms to 20 ms, the +20.0% the summary must state.
        assertTrue(message(), message().contains("B +20.0% frame time"));
        assertTrue(LaunchReportTest.read(Benchmark.logFile(c.get())).contains("B +20.0%"));
        assertTrue(LaunchReportTest.read(LaunchReport.gameLog(c.get())).contains("[bench] summary: "));
    }

    @Test
    public void runWithoutResultShowsTheFailure() throws Exception {
        assertNull(play(start(), VULKAN, "[info] [game] [bench] measuring still"));
        // The failure dialog ends with the last bench line of the run, after a blank line.
        assertEquals(c.get().getString(R.string.benchmark_failed) + "\n\n[bench] measuring still", message());
    }
}
