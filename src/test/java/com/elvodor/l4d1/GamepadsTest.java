/*
 * Checks Gamepads.isController on input devices built with Robolectric's InputDeviceBuilder.
 */
package com.elvodor.l4d1;

import android.view.InputDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GamepadsTest {
    /**
     * Builds a device with only an id and source bits set, so the result rests on those two
     * fields.
     */
    static boolean controller(int id, int sources) {
        return Gamepads.isController(InputDeviceBuilder.newBuilder().setId(id).setSources(sources).build());
    }

    @Test
    public void onlyPhysicalPadsAndSticksAreControllers() {
        assertTrue(controller(5, InputDevice.SOURCE_GAMEPAD));
        assertTrue(controller(6, InputDevice.SOURCE_JOYSTICK));
        // Keyboard plus d-pad sources are not enough. An id of -1 is rejected even with gamepad
        // sources, and null gives false.
        assertFalse(controller(7, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
        assertFalse(controller(-1, InputDevice.SOURCE_GAMEPAD));
        assertFalse(Gamepads.isController(null));
    }
}
