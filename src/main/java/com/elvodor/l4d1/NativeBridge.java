package com.elvodor.l4d1;

/**
 * The JNI surface of the game's native library: GameActivity pushes the
 * virtual pad, lifecycle and device state through it and reads how many
 * frames the game has presented.
 */
final class NativeBridge {

    private NativeBridge() {}

    /** Buttons are the console pad's bits; sticks from -1 to 1, triggers from 0 to 1. */
    static native void setVirtualPadState(int buttons, float lx, float ly, float rx, float ry,
            float lt, float rt);

    /** Key 0 opens the game's own settings. */
    static native void pressOverlayKey(int key);

    static native void setAppVisible(boolean visible);

    /** Battery percent (-1 unknown), charging, battery temperature and the thermal status. */
    static native void setDeviceStatus(int batteryPercent, boolean charging, int temperature,
            int thermalStatus);

    static native void setVirtualPadConnected(boolean connected);

    static native void onDisplayVsync();

    /** How many frames the game has presented so far. */
    static native long guestFramesPresented();
}
