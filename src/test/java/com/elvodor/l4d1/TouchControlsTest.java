/*
 * Drives TouchControlsView with built multi-touch events and checks the pad state its listener
 * receives. view makes an 800 by 400 view with look sensitivity 2 and records each state in
 * buttons and axes and each overlay key in menuKeys. ev turns points into one MotionEvent, and at
 * gives a control's place, optionally offset. The tests cover the button bits, both triggers,
 * releaseAll, the menu key, stick clamping and sign, a stick double tap, and camera drags feeding
 * the right stick.
 */
package com.elvodor.l4d1;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {

    private int buttons, menuKeys;
    private float[] axes;
    private TouchControlsView v;

    /**
     * touchLook decides whether a drag on empty screen turns the camera.
     */
    private void view(boolean touchLook) {
        ControlsConfig c = new ControlsConfig();
        c.touchLook = touchLook;
        c.lookSensitivity = 2;
        v = new TouchControlsView(RuntimeEnvironment.getApplication(), c, false);
        v.layout(0, 0, 800, 400);
        v.setListener(new TouchControlsView.Listener() {
            public void onState(int b, float lx, float ly, float rx, float ry, float lt, float rt) {
                buttons = b;
                axes = new float[] {lx, ly, rx, ry, lt, rt};
            }
            // Adding key + 1 makes even key 0 register; one press of key 0 makes menuKeys 1.
            public void onOverlayKey(int key) { menuKeys += key + 1; }
        });
    }

    // A finger at each point; a down or up is the last one's.
    private void ev(int action, float[]... points) {
        PointerCoords[] pc = new PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            pc[i] = new PointerCoords();
            pc[i].x = points[i][0];
            pc[i].y = points[i][1];
        }
        // Turns DOWN (0) into POINTER_DOWN (5) and UP (1) into POINTER_UP (6), with the last
        // pointer's index in bits 8 and up. For example, a down with three points gives 5 | 2 << 8
        // = 0x205.
        if (points.length > 1 && action != ACTION_MOVE) action = action + 5 | (points.length - 1) << 8;
        // Pointer ids come from a fixed three-element array, so an event can carry at most three
        // points.
        v.dispatchTouchEvent(obtain(0, 0, action, points.length, new int[] {0, 1, 2}, pc, 0, 1, 1, 0, 0, 0, 0));
    }

    private float[] at(String id, float... d) {
        float[] p = v.place(id);
        return d.length == 0 ? p : new float[] {p[0] + d[0], p[1] + d[1]};
    }

    @Test
    public void buttonsTriggersAndTheMenuKeyGiveThePadsState() {
        view(true);
        String[] ids = {"up", "down", "left", "right", "start", "back", "lb", "rb", "a", "b", "x", "y"};
        // The d-pad takes the lowest four bits, start and back take 0x10 and 0x20, the shoulders
        // 0x100 and 0x200, and the face buttons 0x1000 to 0x8000.
        int[] bits = {1, 2, 4, 8, 0x10, 0x20, 0x100, 0x200, 0x1000, 0x2000, 0x4000, 0x8000};
        for (int i = 0; i < ids.length; i++) {
            ev(ACTION_DOWN, at(ids[i]));
            assertEquals(ids[i], bits[i], buttons);
            ev(ACTION_UP, at(ids[i]));
            assertEquals(0, buttons);
        }
        ev(ACTION_DOWN, at("lt"));
        ev(ACTION_DOWN, at("lt"), at("rt"));
        ev(ACTION_DOWN, at("lt"), at("rt"), at("a"));
        // With three fingers held, both triggers read fully pressed at 1, a's bit is set and the
        // sticks stay at 0.
        assertArrayEquals(new float[] {0, 0, 0, 0, 1, 1}, axes, 0);
        assertEquals(0x1000, buttons);
        v.releaseAll();
        assertArrayEquals(new float[6], axes, 0);
        ev(ACTION_DOWN, at("menu"));
        assertEquals(1, menuKeys);
    }

    @Test
    public void sticksStayInTheUnitCircleWithUpPositiveAndADoubleTapClicks() {
        view(false);
        ev(ACTION_DOWN, at("ls"));
        // 300 px right is well past the stick's reach, so x clamps to 1.
        ev(ACTION_MOVE, at("ls", 300, 0));
        assertEquals(1, axes[0], 0.001f);
        ev(ACTION_MOVE, at("ls", 0, -16));
        // 16 px up gives ly 0.25 with up positive, which implies a 64 px reach. The right stick,
        // pushed 70 px down, clamps to -1.
        ev(ACTION_DOWN, at("ls", 0, -16), at("rs", 0, 70));
        assertArrayEquals(new float[] {0, 0.25f, 0, -1, 0, 0}, axes, 0.001f);
        ev(ACTION_UP, at("ls", 0, -16));
        // After the release, a second down on the left stick counts as a double tap and sets the
        // click bit 0x40.
        ev(ACTION_DOWN, at("ls"));
        assertEquals(0x40, buttons);
    }

    @Test
    public void aCameraDragTurnsMovementIntoRightStickScaledBySensitivity() {
        view(true);
        // This point lies outside the controls, so with touchLook on it starts a camera drag.
        ev(ACTION_DOWN, new float[] {560, 150});
        ev(ACTION_MOVE, new float[] {565, 150});
        // 5 px with sensitivity 2 gives rx 0.5, so each pixel adds 0.05 per unit of sensitivity.
        assertEquals(0.5f, axes[2], 0.001f);
        ev(ACTION_MOVE, new float[] {565, 130});
        // 20 px up would give 2 and clamps to 1, with up positive. rx returns to 0 because x did
        // not change since the last move.
        assertArrayEquals(new float[] {0, 1}, new float[] {axes[2], axes[3]}, 0.001f);
        GameActivityTest.idle(100);
        // With no further movement, ry falls back to 0 after 100 ms of idling.
        assertEquals(0, axes[3], 0);
    }
}
