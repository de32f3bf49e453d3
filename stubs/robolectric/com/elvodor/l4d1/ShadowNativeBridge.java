package com.elvodor.l4d1;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native runtime under Robolectric, which can't load the native library:
 * it keeps what GameActivity pushes through NativeBridge where a test can read it, and counts
 * presented frames so that guestFramesPresented grows while the game runs (its main started and
 * the app visible), unless a test stops the presenting.
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {

    public static String[] mainArguments;
    public static int buttons;
    public static float[] axes = new float[6];
    public static Boolean padConnected;
    public static boolean visible;
    public static int[] deviceStatus;
    public static boolean charging;
    public static final List<Integer> overlayKeys = new ArrayList<>();
    public static int vsyncs;
    public static boolean presenting = true;
    public static long frames;

    @Resetter
    public static void reset() {
        mainArguments = null;
        buttons = 0;
        axes = new float[6];
        padConnected = null;
        visible = false;
        deviceStatus = null;
        charging = false;
        overlayKeys.clear();
        vsyncs = 0;
        presenting = true;
        frames = 0;
    }

    @Implementation
    protected static void setVirtualPadState(int b, float lx, float ly, float rx, float ry,
            float lt, float rt) {
        buttons = b;
        axes = new float[] {lx, ly, rx, ry, lt, rt};
    }

    @Implementation
    protected static void pressOverlayKey(int key) {
        overlayKeys.add(key);
    }

    @Implementation
    protected static void setAppVisible(boolean v) {
        visible = v;
    }

    @Implementation
    protected static void setDeviceStatus(int batteryPercent, boolean isCharging, int temperature,
            int thermalStatus) {
        deviceStatus = new int[] {batteryPercent, temperature, thermalStatus};
        charging = isCharging;
    }

    @Implementation
    protected static void setVirtualPadConnected(boolean connected) {
        padConnected = connected;
    }

    @Implementation
    protected static void onDisplayVsync() {
        vsyncs++;
    }

    @Implementation
    protected static long guestFramesPresented() {
        if (mainArguments != null && visible && presenting) frames++;
        return frames;
    }
}
