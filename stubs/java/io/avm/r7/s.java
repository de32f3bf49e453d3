package io.avm.r7;

import android.app.Activity;

/**
 * Stand-in for a third-party class that LauncherActivity calls at its start (s.g(this)). No
 * registry serves it and nothing in the project says what it does, so g does nothing.
 */
public final class s {

    private s() {}

    public static void g(Activity activity) {}
}
