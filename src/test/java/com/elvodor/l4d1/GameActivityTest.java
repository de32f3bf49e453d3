/*
 * Tests the game screen under Robolectric in an 800 by 400 dp landscape configuration: launch
 * arguments, the boot hint, orientation and full screen, the touch pad and the buttons it sends,
 * gamepad switching of the pad, and battery, thermal and CPU reporting. ShadowNativeBridge records
 * what the activity hands to native code in static fields, which the tests read. game() builds the
 * activity with the choreographer paused, so frames come only when idle() moves the clock, and
 * waits for the launch arguments.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import static android.os.BatteryManager.*;
import static android.view.MotionEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp")
public class GameActivityTest {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    // Started as Play starts it; a frame comes at each advance of the clock.
    static GameActivity game() throws Exception {
        // With the choreographer paused, each idle(ms) step decides when frames run, keeping the
        // test deterministic.
        ShadowChoreographer.setPaused(true);
        GameActivity a = Robolectric.buildActivity(GameActivity.class, new Intent(ctx(), GameActivity.class)).setup().get();
        // Waits at most 300 × 10 ms = 3 s for mainArguments to be set, sleeping rather than idling
        // the looper.
        for (int i = 0; i < 300 && ShadowNativeBridge.mainArguments == null; i++) Thread.sleep(10);
        idle(50);
        return a;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> texts(Activity a) {
        return LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    static boolean shows(Activity a, int res) {
        return texts(a).contains(a.getString(res));
    }

    static <T> T find(View v, Class<T> c, String text) {
        // A null text matches any instance of the class; when text is given, the class must be a
        // TextView type for the cast to work.
        if (c.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, text);
            if (t != null) return t;
        }
        return null;
    }

    static void click(Activity a, String text) {
        find(a.getWindow().getDecorView(), TextView.class, text).performClick();
        idle(0);
    }

    static TouchControlsView pad(Activity a) {
        return find(a.getWindow().getDecorView(), TouchControlsView.class, null);
    }

    static void touch(Activity a, int action, float[] p) {
        // Down time, event time and meta state are 0; the coordinates come from the two-element
        // array place() returns.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    @Test
    public void startsWithArgumentsBootHintLandscapeFullScreen() throws Exception {
        ShadowNativeBridge.presenting = false;
        GameActivity a = game();
        assertTrue(Arrays.asList(ShadowNativeBridge.mainArguments).contains("--gpu_plugin=xenos"));
        idle(1000);
        // While presenting is false the boot hint shows after a second; once it turns true the
        // hint must be gone within 100 ms.
        assertTrue(shows(a, R.string.boot_hint));
        ShadowNativeBridge.presenting = true;
        idle(100);
        assertFalse(shows(a, R.string.boot_hint));
        // Even after a portrait request, the requested orientation must stay sensor landscape.
        a.setOrientationBis(720, 1280, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void touchControlsSendThePadStateWithTabSettings() throws Exception {
        ControlsConfig c = ControlsConfig.load(ctx());
        c.opacity = 0.4f;
        c.save(ctx());
        GameActivity a = game();
        // The opacity saved in ControlsConfig becomes the pad view's alpha.
        assertEquals(0.4f, pad(a).getAlpha(), 0.001);
        touch(a, ACTION_DOWN, pad(a).place("a"));
        // Pressing "a" must set the recorded button mask to 0x1000, and releasing it must clear
        // the mask to 0.
        assertEquals(0x1000, ShadowNativeBridge.buttons);
        touch(a, ACTION_UP, pad(a).place("a"));
        assertEquals(0, ShadowNativeBridge.buttons);
    }

    @Test
    public void aGamepadTakesOverInAutoModeAndOtherModesHold() throws Exception {
        InputDevice gamepad = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(ctx().getSystemService(InputManager.class)).addInputDevice(gamepad);
        GameActivity a = game();
        // With a gamepad attached, auto mode starts with the pad hidden; a touch shows it and a
        // key from that gamepad hides it again.
        assertEquals(GONE, pad(a).getVisibility());
        touch(a, ACTION_DOWN, new float[] {400, 200});
        assertEquals(VISIBLE, pad(a).getVisibility());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        shadowOf(key).setDevice(gamepad);
        a.dispatchKeyEvent(key);
        assertEquals(GONE, pad(a).getVisibility());
        // The ☰ button still opens the in-game menu while the pad is hidden.
        click(a, "\u2630");
        assertTrue(shows(a, R.string.menu_resume));
        for (int mode = 1; mode <= 2; mode++) {
            ControlsConfig c = ControlsConfig.load(ctx());
            c.mode = mode;
            c.save(ctx());
            // With the same gamepad attached, mode 1 keeps the pad shown and mode 2 keeps it
            // hidden from the start.
            assertEquals(mode == 1 ? VISIBLE : GONE, pad(game()).getVisibility());
        }
    }

    @Test
    public void cpuDiagnosticsFillPerfLogAndDeviceStatusReachesTheRuntime() throws Exception {
        // Level 37 on scale 50 is 74 percent, which must reach deviceStatus with temperature 312
        // and thermal status 2; plug type 1 must make charging true.
        ctx().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 37)
                .putExtra(EXTRA_SCALE, 50).putExtra(EXTRA_TEMPERATURE, 312)
                .putExtra(EXTRA_PLUGGED, 1));
        shadowOf(ctx().getSystemService(PowerManager.class)).setCurrentThermalStatus(2);
        // A 20 ms interval fills perf.log quickly; it is set back to 5000 afterwards so later
        // tests do not log at this rate.
        CpuMonitor.intervalMs = 20;
        game();
        assertArrayEquals(new int[] {74, 312, 2}, ShadowNativeBridge.deviceStatus);
        assertTrue(ShadowNativeBridge.charging);
        File log = new File(LaunchReport.dir(ctx()), "perf.log");
        // Polls up to 500 × 10 ms = 5 s for perf.log to hold at least two lines.
        for (int i = 0; i < 500 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 2); i++) Thread.sleep(10);
        CpuMonitor.intervalMs = 5000;
        // Only the second line is checked, and it must be a CPU entry.
        assertTrue(Files.readAllLines(log.toPath()).get(1).contains("] [i] [cpu] CPU "));
    }
}
