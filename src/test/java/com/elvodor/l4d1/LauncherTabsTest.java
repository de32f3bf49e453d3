/*
 * Drives the launcher's tabs as a user would and checks that the choices reach the config file,
 * the settings objects and the game's arguments. Small helpers find visible views by class or
 * text, tap clickable labels, fake an imported game and connected pads, and build GameActivity to
 * read the arguments its native main received. The Before hook pauses the choreographer for every
 * test, and only the tab test turns it back on. L10nTest reuses find and tap.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTabsTest {
    @Before
    public void noEndlessFrames() { ShadowChoreographer.setPaused(true); } // the glow would never let idle() end

    static Context app() { return RuntimeEnvironment.getApplication(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static LauncherActivity start() { return Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

    /**
     * Collects visible views of the given class, depth first. As in texts, a hidden view skips its
     * subtree.
     */
    static <T extends View> List<T> all(View v, Class<T> kind, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (kind.isInstance(v)) out.add(kind.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), kind, out);
        return out;
    }
    static TextView find(Activity a, String text) {
        // Returns the first visible text view whose text matches the string exactly, or null if
        // none does.
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.getText().toString().equals(text)) return t;
        return null;
    }
    static TextView find(Activity a, int res) { return find(a, a.getString(res)); }
    /**
     * Only clickable views are tapped, so a plain label with the same text is passed over. After
     * the click the looper is drained so the result is on screen. If nothing matches, the test
     * fails with the text as its message.
     */
    static void tap(Activity a, String text) {
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.isClickable() && t.getText().toString().equals(text)) { t.performClick(); idle(); return; }
        }
        fail(text);
    }
    static void tap(Activity a, int res) { tap(a, a.getString(res)); }

    static void imported() throws Exception {
        // An empty default.xex in the game directory is enough for the tests below to count the
        // game as imported.
        File d = GameImporter.gameDir(app());
        d.mkdirs();
        new File(d, "default.xex").createNewFile();
    }
    static void pad(int id, String name, int sources) {
        // Registers the device with the shadow input manager, so the launcher's device lookups see
        // it.
        InputDevice d = InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(sources).build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(d);
    }
    static List<String> gameArgs() {
        // Builds GameActivity and drains the looper, then reads the arguments the shadow bridge
        // recorded for native main.
        Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        return Arrays.asList(ShadowNativeBridge.mainArguments);
    }
    static String cfg(String key) { return ConfigToml.get(app(), key); }

    @Test
    public void tabsSwitchAndKeepTheirPlace() {
        // Undoes the Before pause for this test only.
        ShadowChoreographer.setPaused(false);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        tap(c.get(), R.string.tab_video);
        assertNotNull(find(c.get(), "60 FPS"));
        // Recreating the activity, as a configuration change does, must bring back the video tab
        // that was open.
        c.recreate();
        assertNotNull(find(c.get(), "60 FPS"));
    }

    @Test
    public void chipsPlayAndHintFollowTheCopyAndPads() throws Exception {
        LauncherActivity a = start();
        // Without the game, play is disabled and the hint asks for an import. After imported(), a
        // new launcher enables play and shows the touch hint, and a connected gamepad switches it
        // to the gamepad hint. A fresh activity is started after each change.
        assertNotNull(find(a, R.string.chip_not_imported));
        assertFalse(find(a, R.string.play).isEnabled());
        assertNotNull(find(a, R.string.hint_import));
        imported();
        a = start();
        assertTrue(find(a, R.string.play).isEnabled());
        assertNotNull(find(a, R.string.hint_touch));
        pad(7, "Pad", InputDevice.SOURCE_GAMEPAD);
        assertNotNull(find(start(), R.string.hint_gamepad));
    }

    @Test
    @Config(qualifiers = "fr")
    public void homeGameLanguageAndAuto() throws Exception {
        imported();
        LauncherActivity a = start();
        // Picking a fixed language writes its id, 5, as user_language. Picking auto removes the
        // key, and the game then receives the device language on its command line.
        tap(a, "Español");
        assertEquals("5", cfg("user_language"));
        tap(a, R.string.game_language_auto);
        assertNull(cfg("user_language"));
        assertTrue(gameArgs().contains("--user_language=4"));
    }

    @Test
    public void communityOpensItsLinkOrShowsIt() {
        LauncherActivity a = start();
        // The first tap starts a VIEW intent. With checkActivities on, no activity can handle it,
        // so the second tap falls back to a dialog showing the link.
        tap(a, R.string.community_button);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getApplication()).checkActivities(true);
        tap(a, R.string.community_button);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("https://"));
    }

    @Test
    public void controlsKeepPlayersAndTouchSettings() {
        pad(7, "Pad One", InputDevice.SOURCE_GAMEPAD);
        LauncherActivity a = start();
        tap(a, R.string.tab_controls);
        // The first player slot is labelled with the connected pad's name.
        assertNotNull(find(a, a.getString(R.string.player_n, 1, "Pad One")));
        // Tapping 2 sets two local players.
        tap(a, "2");
        for (int r : new int[] {R.string.style_game, R.string.camera_stick, R.string.mode_never, R.string.haptics}) tap(a, r);
        // Every visible slider is set to 90 through its listener, as if moved by the user.
        for (SeekBar s : all(a.getWindow().getDecorView(), SeekBar.class, new ArrayList<>())) shadowOf(s).getOnSeekBarChangeListener().onProgressChanged(s, 90, true);
        assertEquals("2", cfg("local_players"));
        ControlsConfig c = ControlsConfig.load(a);
        assertEquals(1, c.style);
        assertEquals(2, c.mode);
        assertFalse(c.touchLook || c.haptics);
        // With each slider at 90, the three values together must come to 2.7, within 0.01.
        assertEquals(2.7f, c.lookSensitivity + c.opacity + c.scale, 0.01f);
    }

    @Test
    public void videoChoicesReachConfigAndGame() {
        LauncherActivity a = start();
        tap(a, R.string.tab_video);
        // 60 FPS and 0.50x are tapped by their visible text, and the rest by string resource.
        tap(a, "60 FPS");
        tap(a, "0.50x");
        for (int r : new int[] {R.string.output_540, R.string.textures_light, R.string.aspect_fill, R.string.exposure_fixed_dark,
                R.string.mute, R.string.gfx_performance, R.string.bloom_motion_blur, R.string.on, R.string.boost_max,
                R.string.overlay_fps, R.string.sync_display, R.string.cap60, R.string.sustained, R.string.cpu_diag}) tap(a, r);
        // The values are joined in a fixed order: fps 60, half-resolution textures on, letterbox
        // off, draw percent 50, fixed exposure on, fallback scale 2.5, mute on, shading rate 2,
        // effects 1, bloom and motion blur on, auto shadows off.
        assertEquals("60,true,false,50,true,2.5,true,2,1,true,false", String.join(",", cfg("l4d1_fps"),
                cfg("gpu_texture_half_resolution"), cfg("present_letterbox"), cfg("draw_resolution_percent"),
                cfg("l4d1_exposure_fixed"), cfg("l4d1_exposure_fallback_scale"), cfg("audio_mute"),
                cfg("gpu_scene_shading_rate"), cfg("l4d1_effects"), cfg("l4d1_bloom_motion_blur"), cfg("l4d1_shadows_auto")));
        // These choices are read from PowerSettings, not from the config file: boost 2, overlay 1,
        // the 60 Hz cap on, and the other three toggles off.
        PowerSettings p = PowerSettings.load(a);
        assertEquals(2, p.boost);
        assertEquals(1, p.overlay);
        assertTrue(p.cap60Hz && !p.syncDisplay && !p.sustained && !p.cpuDiagnostics);
        List<String> args = gameArgs();
        // The 60 FPS choice keeps the 30 fps flag off the command line, and the 540 output gives a
        // 960-pixel-wide video mode.
        assertFalse(args.contains("--l4d1_fps=30"));
        assertTrue(args.contains("--video_mode_width=960"));
    }
}
