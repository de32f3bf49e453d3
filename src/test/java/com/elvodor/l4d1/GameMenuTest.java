/*
 * Drives the in-game menu of a GameActivity with touches, clicks and back presses, using the
 * game(), touch(), pad(), click(), shows(), texts() and idle() helpers imported from
 * GameActivityTest. The single test follows one fixed order: open the menu, enter and leave game
 * settings, open and cancel the quit prompt, cycle the performance overlay through its three
 * modes, then quit for real.
 */
package com.elvodor.l4d1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elvodor.l4d1.GameActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp")
public class GameMenuTest {

    /**
     * Builds the overlay button label by putting the mode's string into the menu_overlay template,
     * so it matches the label the button currently shows.
     */
    private static String overlay(GameActivity a, int mode) {
        return a.getString(R.string.menu_overlay, a.getString(mode));
    }

    @Test
    public void menuOpensStepsBackDrivesTheGameAndQuits() throws Exception {
        GameActivity a = game();
        touch(a, android.view.MotionEvent.ACTION_DOWN, pad(a).place("menu"));
        click(a, a.getString(R.string.menu_game_settings));
        // Opening game settings is expected to send key 0 to the native side as the first recorded
        // overlay key.
        assertEquals(0, (int) ShadowNativeBridge.overlayKeys.get(0));
        assertFalse(shows(a, R.string.menu_resume));
        a.onBackPressed();
        click(a, a.getString(R.string.menu_quit));
        assertTrue(shows(a, R.string.menu_quit_confirm));
        a.onBackPressed();
        assertTrue(shows(a, R.string.menu_resume));
        click(a, overlay(a, R.string.overlay_off));
        // Idling 600 ms of main-looper time before each check gives the overlay time to post its
        // new text.
        idle(600);
        assertTrue(texts(a).stream().anyMatch(t -> t.endsWith(" FPS")));
        click(a, overlay(a, R.string.overlay_fps));
        idle(600);
        assertTrue(texts(a).stream().anyMatch(t -> t.contains(" ms (max ")));
        // The labels cycle off, FPS, detailed timing, then back to off, so after this click the
        // off label shows again.
        click(a, overlay(a, R.string.overlay_detailed));
        assertTrue(texts(a).contains(overlay(a, R.string.overlay_off)));
        // This back press leaves the menu, and the next one reopens it so quit can be chosen.
        a.onBackPressed();
        assertFalse(shows(a, R.string.menu_resume));
        a.onBackPressed();
        click(a, a.getString(R.string.menu_quit));
        click(a, a.getString(R.string.menu_yes));
        assertTrue(a.isFinishing());
    }
}
