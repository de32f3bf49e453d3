/*
 * Tests LaunchReport, which keeps the game's log, rotates it at each start and tells the launcher
 * about a failed start, a native crash or a session that ran. session() plays one GameActivity run
 * against ShadowNativeBridge and writes the given log lines into the game log the way the game
 * would. It waits until native main has its arguments, then tears the activity down. The next
 * launcher start shows the report dialog, whose text shown() reads.
 */
package com.elvodor.l4d1;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static void idle(long ms) {
        // Advances the main looper by ms of fake time, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void put(File f, String text) throws Exception {
        // Creates missing parent directories first. The text is written in the platform default
        // charset and replaces any existing file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    // A game session as GameActivity runs it; the test writes the log lines the game would.
    static void session(Intent intent, boolean play, String... lines) throws Exception {
        // The play flag goes to the shadow bridge's presenting field. mainArguments is reset so
        // the wait below sees only this run's arguments.
        ShadowNativeBridge.presenting = play;
        ShadowNativeBridge.mainArguments = null;
        // Pausing the choreographer stops frame callbacks from rescheduling for ever, so the idle
        // calls can return.
        ShadowChoreographer.setPaused(true);
        ActivityController<GameActivity> g = Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Each line gets a bracketed current timestamp in the same layout the game uses, followed
        // by the given text.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append('[').append(stamp).append("] ").append(l).append('\n');
        put(LaunchReport.gameLog(g.get()), b.toString());
        // Waits until the bridge has received the game's arguments before running frames and
        // tearing down.
        await(() -> ShadowNativeBridge.mainArguments != null);
        for (int i = 0; i < 5; i++) idle(20); // one frame each
        // Pause, stop and destroy end the session the way leaving the game would.
        g.pause().stop().destroy();
    }

    // Idles the main looper until the app's worker threads have posted what is checked.
    static boolean await(BooleanSupplier done) throws Exception {
        // Gives up after 100 rounds of a 100 ms real sleep plus 600 ms of looper time, about 10
        // seconds of real time. It then returns false, so the caller's assertion fails.
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
            idle(600);
        }
        return false;
    }

    private static String shown() {
        // The latest dialog must exist, or reading its window throws a NullPointerException.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return String.join("\n", LauncherActivityTest.texts(d.getWindow().getDecorView(), new ArrayList<>()));
    }

    private void nativeCrash() {
        // Records an exit of the ":game" process at the current time, with the native-crash reason
        // and the description "signal 11".
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName() + ":game")
                        .setTimestamp(System.currentTimeMillis()).setDescription("signal 11")
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).build());
    }

    @Test
    public void launchFailureDialogWithShare() throws Exception {
        // Here the game never presents and the log holds an error, so the next launcher start is
        // expected to show a failure dialog naming it.
        session(null, false, "[error] [gpu] vkCreateDevice failed");
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(shown().contains("vkCreateDevice failed"));
        // The positive button shares the report. The started activity's wrapped EXTRA_INTENT
        // carries the report text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("vkCreateDevice failed"));
    }

    @Test
    public void nativeCrashInTheSameDialog() throws Exception {
        session(null, true, "[error] [gpu] VK_ERROR_DEVICE_LOST");
        nativeCrash();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The crash line comes first, then a blank line, then the log, whose first line begins
        // with its timestamp bracket.
        assertTrue(shown().contains("native crash (status 0): signal 11\n\n[20"));
        assertTrue(shown().contains("VK_ERROR_DEVICE_LOST"));
    }

    @Test
    public void shaderFailureDialog() throws Exception {
        String fail = "[error] [gpu] vkCreateGraphicsPipelines failed";
        // Two pipeline failure lines are logged, so the message is expected to carry the count 2.
        session(null, true, fail, fail);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The dialog is posted later from a worker thread, so the test waits for it rather than
        // checking straight after setup.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(a.getString(R.string.shader_fail_text, 2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freshRelaunchRequestStartsTheGameOnce() throws Exception {
        // A relaunch.bin file in the user directory asks the launcher to start the game when it
        // starts.
        put(new File(GameImporter.userDir(app), "relaunch.bin"), "r");
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(c.get()).getNextStartedActivity()) != null));
        assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
        // Pausing and resuming must not start the game again, because the request is used only
        // once.
        c.pause().resume();
        // A real second plus idling gives any late worker-started launch time to show up.
        Thread.sleep(1000);
        idle(600);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void rotatesLogsAndTakesOnce() throws Exception {
        File log = LaunchReport.gameLog(app);
        // Each markStarted moves the current log aside. After three starts the current log is
        // gone, l4d1.1.log holds the newest text c and l4d1.2.log the one before, b.
        for (String s : new String[] {"a", "b", "c"}) {
            put(log, s);
            LaunchReport.markStarted(app);
        }
        assertFalse(log.exists());
        assertEquals("cb", read(new File(log.getParent(), "l4d1.1.log")) + read(new File(log.getParent(), "l4d1.2.log")));
        // A start that never reached markRunning counts as a failure. takeFailure hands it out
        // once, then returns null.
        assertNotNull(LaunchReport.takeFailure(app));
        assertNull(LaunchReport.takeFailure(app));
        // A start followed by markRunning leaves no failure, and takeRanSession is true once, then
        // false.
        LaunchReport.markStarted(app);
        LaunchReport.markRunning(app);
        assertNull(LaunchReport.takeFailure(app));
        assertTrue(LaunchReport.takeRanSession(app));
        assertFalse(LaunchReport.takeRanSession(app));
        nativeCrash();
        // A native crash is likewise taken once, then gives null.
        assertNotNull(LaunchReport.takeNativeCrash(app));
        assertNull(LaunchReport.takeNativeCrash(app));
    }
}
