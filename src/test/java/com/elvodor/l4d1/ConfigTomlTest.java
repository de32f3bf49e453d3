/*
 * Tests reading and in-place editing of config.toml, the defaults the launcher writes on first
 * start, and the advanced tab's compatibility switches. Its static find and tap helpers are also
 * used by BenchmarkTest, which reaches visible views by their exact text.
 */
package com.elvodor.l4d1;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigTomlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // The visible view showing this text.
    static View find(View v, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree, so text on a hidden
        // tab is never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    static void tap(LauncherActivity a, int text) {
        // idle(0) runs the work the click posted before the test reads config.toml.
        find(a.getWindow().getDecorView(), a.getString(text)).performClick();
        LaunchReportTest.idle(0);
    }

    private void config(String text) throws Exception {
        LaunchReportTest.put(ConfigToml.file(app), text);
    }

    @Test
    public void readsAndEditsKeysInPlace() throws Exception {
        assertNull(ConfigToml.get(app, "l4d1_fps"));
        assertEquals(30, ConfigToml.getInt(app, "l4d1_fps", 30));
        // The '#' inside the quoted value must stay part of it; 'x' is not a boolean, and getBool
        // must then give back its default true.
        config("# the game\n[GPU]\nl4d1_fps = 60  # cap\nuser_language = \"pt#BR\" # code\n[APU]\naudio_mute = x\n");
        assertEquals(60, ConfigToml.getInt(app, "l4d1_fps", 30));
        assertEquals("pt#BR", ConfigToml.get(app, "user_language"));
        assertTrue(ConfigToml.getBool(app, "audio_mute", true));
        ConfigToml.set(app, "l4d1_fps", "30");
        ConfigToml.set(app, "local_players", "2");
        ConfigToml.remove(app, "audio_mute");
        // Expected result: the edited key keeps its trailing comment, the new key goes in before
        // the first section header, and the removed key's line is dropped while the [APU] header
        // stays.
        assertEquals("# the game\nlocal_players = 2\n[GPU]\nl4d1_fps = 30  # cap\nuser_language = \"pt#BR\" # code\n[APU]\n",
                LaunchReportTest.read(ConfigToml.file(app)));
    }

    @Test
    public void firstStartWritesTheEditionDefaults() throws Exception {
        // Both keys are expected to be gone, and gpu_spirv_implicit_lod_bias to be true, once the
        // launcher has been built.
        config("[GPU]\ngpu_spirv_ieee_multiply = false\nresolution_scale = 2\n");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNull(ConfigToml.get(app, "gpu_spirv_ieee_multiply"));
        assertNull(ConfigToml.get(app, "resolution_scale"));
        assertEquals("true", ConfigToml.get(app, "gpu_spirv_implicit_lod_bias"));
    }

    @Test
    public void advancedTabCompatibilityModeAndSwitches() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tap(a, R.string.tab_advanced);
        tap(a, R.string.compat_async_shaders);
        assertFalse(ConfigToml.getBool(app, "async_shader_compilation", true));
        tap(a, R.string.compat_dynamic_rendering);
        assertFalse(ConfigToml.getBool(app, "vulkan_dynamic_rendering", true));
        tap(a, R.string.compat_mode);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LaunchReportTest.idle(1000);
        // Confirming compat mode must set every key in COMPAT_KEYS to false; the second tap below
        // turns it off, leaving gpu_spirv_ieee_multiply unset and gpu_spirv_implicit_lod_bias
        // true.
        for (String key : LauncherActivity.COMPAT_KEYS) assertEquals("false", ConfigToml.get(app, key));
        tap(a, R.string.compat_mode);
        assertNull(ConfigToml.get(app, "gpu_spirv_ieee_multiply"));
        assertEquals("true", ConfigToml.get(app, "gpu_spirv_implicit_lod_bias"));
    }
}
