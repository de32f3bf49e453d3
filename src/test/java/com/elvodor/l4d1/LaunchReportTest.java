package com.elvodor.l4d1;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // A game session as GameActivity runs it; the test writes the log lines the game would.
    static void session(Intent intent, boolean play, String... lines) throws Exception {
        ShadowNativeBridge.presenting = play;
        ShadowNativeBridge.mainArguments = null;
        ShadowChoreographer.setPaused(true);
        ActivityController<GameActivity> g = Robolectric.buildActivity(GameActivity.class, intent).setup();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append('[').append(stamp).append("] ").append(l).append('\n');
        Files.write(LaunchReport.gameLog(g.get()).toPath(), b.toString().getBytes(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        await(() -> ShadowNativeBridge.mainArguments != null);
        // The frame loop presents one frame for each idle.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        g.pause().stop().destroy();
    }

    // Idles the main looper until the app's worker threads have posted what is checked.
    static boolean await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return done.getAsBoolean();
    }

    private static String shown(AlertDialog d) {
        return String.join("\n", LauncherActivityTest.texts(d.getWindow().getDecorView(), new ArrayList<>()));
    }

    private void nativeCrash() {
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName() + ":game").setTimestamp(System.currentTimeMillis())
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("signal 11").build());
    }

    @Test
    public void launchFailureDialogWithShare() throws Exception {
        session(null, false, "[error] [gpu] vkCreateDevice failed");
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(d).contains("vkCreateDevice failed"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG9 " + org.robolectric.shadows.ShadowDialog.getShownDialogs().size() + " " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + d.getButton(AlertDialog.BUTTON_POSITIVE).hasOnClickListeners());
        System.out.println("DBG8 " + d.isShowing() + " " + shadowOf(app).peekNextStartedActivity() + " " + ShadowAlertDialog.getLatestAlertDialog().isShowing() + " " + (ShadowAlertDialog.getLatestAlertDialog() == d) + " " + shadowOf(a).peekNextStartedActivity());
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("vkCreateDevice failed"));
    }

    @Test
    public void nativeCrashInTheSameDialog() throws Exception {
        session(null, true, "[error] [gpu] VK_ERROR_DEVICE_LOST");
        nativeCrash();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        String text = shown(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text, text.contains("native crash") && text.contains("VK_ERROR_DEVICE_LOST"));
    }

    @Test
    public void shaderFailureDialog() throws Exception {
        String fail = "[error] [gpu] vkCreateGraphicsPipelines failed";
        session(null, true, fail, fail);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(a.getString(R.string.shader_fail_text, 2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freshRelaunchRequestStartsTheGameOnce() throws Exception {
        File req = new File(GameImporter.userDir(app), "relaunch.bin");
        req.getParentFile().mkdirs();
        Files.write(req.toPath(), new byte[1]);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(c.get()).getNextStartedActivity()) != null));
        assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
        c.pause().resume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent x = shadowOf(c.get()).getNextStartedActivity();
        System.out.println("DBG10 " + x + " " + (x == null ? "" : x.getExtras() + " " + started[0].getExtras()));
        assertNull(x);
    }

    @Test
    public void rotatesLogsAndTakesOnce() throws Exception {
        File log = LaunchReport.gameLog(app);
        for (String s : new String[] {"a", "b", "c"}) {
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), s.getBytes());
            LaunchReport.markStarted(app);
        }
        assertFalse(log.exists());
        assertEquals("c", new String(Files.readAllBytes(new File(log.getParent(), "l4d1.1.log").toPath())));
        assertEquals("b", new String(Files.readAllBytes(new File(log.getParent(), "l4d1.2.log").toPath())));
        assertNotNull(LaunchReport.takeFailure(app));
        assertNull(LaunchReport.takeFailure(app));
        LaunchReport.markStarted(app);
        LaunchReport.markRunning(app);
        assertNull(LaunchReport.takeFailure(app));
        assertTrue(LaunchReport.takeRanSession(app));
        assertFalse(LaunchReport.takeRanSession(app));
        nativeCrash();
        assertNotNull(LaunchReport.takeNativeCrash(app));
        assertNull(LaunchReport.takeNativeCrash(app));
    }
}
