package com.elvodor.l4d1;

import android.view.InputDevice;
import java.util.ArrayList;
import java.util.List;

// Skeleton: compiles only; its issue fills it in.
final class Gamepads {

    private Gamepads() {}

    static boolean isController(InputDevice device) { return false; }
    static boolean anyConnected() { return false; }
    static List<String> connectedNames() { return new ArrayList<>(); }
    static String describe() { return ""; }
}
