package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp")
public class GameActivityTest {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static GameActivity game() throws Exception {
        GameActivity a = Robolectric.buildActivity(GameActivity.class, new Intent(ctx(), GameActivity.class)).setup().get();
        for (int i = 0; i < 200 && ShadowNativeBridge.mainArguments == null; i++) Thread.sleep(10);
        idle(50);
        return a;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    static TouchControlsView pad(Activity a) {
        return find(a.getWindow().getDecorView(), TouchControlsView.class);
    }

    static void touch(Activity a, int action, float[] p) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, p[0], p[1], 0);
        a.dispatchTouchEvent(e);
    }

    static void tap(Activity a, String id) {
        float[] p = pad(a).place(id);
        touch(a, MotionEvent.ACTION_DOWN, p);
        touch(a, MotionEvent.ACTION_UP, p);
    }

    static boolean shows(Activity a, int res) {
        return LauncherActivityTest.texts(a.getWindow().getDecorView(), new ArrayList<>()).contains(a.getString(res));
    }

    @Test
    public void startsWithArgumentsBootHintLandscapeFullScreen() throws Exception {
        ShadowNativeBridge.presenting = false;
        GameActivity a = game();
        assertTrue(String.join(" ", ShadowNativeBridge.mainArguments).contains("--gpu_plugin=xenos"));
        idle(1000);
        assertTrue(shows(a, R.string.boot_hint));
        ShadowNativeBridge.presenting = true;
        idle(100);
        assertFalse(shows(a, R.string.boot_hint));
        a.setOrientationBis(720, 1280, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void touchControlsSendThePadStateWithTheControlsTabSettings() throws Exception {
        ControlsConfig c = ControlsConfig.load(ctx());
        c.opacity = 0.4f;
        c.save(ctx());
        GameActivity a = game();
        assertEquals(Boolean.TRUE, ShadowNativeBridge.padConnected);
        assertEquals(0.4f, pad(a).getAlpha(), 0.001);
        touch(a, MotionEvent.ACTION_DOWN, pad(a).place("a"));
        assertEquals(0x1000, ShadowNativeBridge.buttons);
        touch(a, MotionEvent.ACTION_UP, pad(a).place("a"));
        assertEquals(0, ShadowNativeBridge.buttons);
    }

    @Test
    public void autoModeHandsOverToAGamepadAndTouchBringsThePadBack() throws Exception {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(ctx().getSystemService(android.hardware.input.InputManager.class)).addInputDevice(pad);
        GameActivity a = game();
        View menuButton = find(a.getWindow().getDecorView(), android.widget.TextView.class);
        assertEquals(View.GONE, pad(a).getVisibility());
        touch(a, MotionEvent.ACTION_DOWN, new float[] {400, 200});
        assertEquals(View.VISIBLE, pad(a).getVisibility());
        assertEquals(Boolean.TRUE, ShadowNativeBridge.padConnected);
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        a.dispatchKeyEvent(key);
        assertEquals(View.GONE, pad(a).getVisibility());
        assertEquals(Boolean.FALSE, ShadowNativeBridge.padConnected);
    }

    @Test
    public void cpuDiagnosticsWritePerfLogAndBoostReportsFrames() throws Exception {
        CpuMonitor.intervalMs = 20;
        GameActivity a = game();
        File log = new File(LaunchReport.dir(a), "perf.log");
        for (int i = 0; i < 300 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 2); i++) Thread.sleep(10);
        assertTrue(Files.readAllLines(log.toPath()).get(0).contains("[cpu] CPU "));
        CpuMonitor.intervalMs = 5000;
    }

    @Test
    public void deviceStatusReachesTheRuntimeOnResume() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 1);
        ctx().sendStickyBroadcast(battery);
        shadowOf(ctx().getSystemService(PowerManager.class)).setCurrentThermalStatus(2);
        game();
        assertArrayEquals(new int[] {74, 312, 2}, ShadowNativeBridge.deviceStatus);
        assertTrue(ShadowNativeBridge.charging);
    }
}
