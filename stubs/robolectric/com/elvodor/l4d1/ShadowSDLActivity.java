package com.elvodor.l4d1;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for SDL's hand-over to the game's main under Robolectric: the game runtime's main
 * just keeps its arguments in ShadowNativeBridge, where the frame counting starts from.
 */
@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {

    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        ShadowNativeBridge.mainArguments = (String[]) arguments;
        return 0;
    }
}
