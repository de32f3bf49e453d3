package com.elvodor.l4d1;

import android.view.InputDevice;
import java.util.ArrayList;
import java.util.List;

/** The physical controllers among the input devices. */
final class Gamepads {

    private Gamepads() {}

    /** A physical gamepad or joystick; virtual devices (e.g. the key injector) don't count. */
    static boolean isController(InputDevice device) {
        return device != null && !device.isVirtual() && claimsPad(device.getSources());
    }

    private static boolean claimsPad(int sources) {
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    static boolean anyConnected() {
        return !connectedNames().isEmpty();
    }

    static List<String> connectedNames() {
        List<String> names = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (isController(d)) names.add(d.getName());
        }
        return names;
    }

    /** One line per device that claims pad sources, virtual or not, so the report shows what passed. */
    static String describe() {
        StringBuilder b = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || !claimsPad(d.getSources())) continue;
            b.append(String.format("  %s (vendor 0x%04x, product 0x%04x, sources 0x%08x%s)\n", d.getName(),
                    d.getVendorId(), d.getProductId(), d.getSources(), d.isVirtual() ? ", virtual" : ""));
        }
        return b.length() > 0 ? b.toString() : "  none\n";
    }
}
