/*
 * Robolectric tests for the all-settings screen reached from the launcher's advanced tab. open()
 * writes a config.toml after the launcher has started, taps the button, checks which activity the
 * launcher asked for, then builds that activity from the same intent and returns its view tree.
 * The first test checks the shown sections, comments, keys and values, then edits one switch and
 * two fields and reads the file back; the second checks the note shown for an empty file.
 */
package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsTest {

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static String read(File f) throws Exception { return Files.readString(f.toPath()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first, with a view listed before its descendants, so index 0 is the first match in
     * layout order; the test picks its Switch and EditText fields by these indexes.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        }
        return out;
    }

    static void tap(Activity a, int res) {
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class)) {
            // The first TextView in tree order whose text equals the resolved string is clicked,
            // and idle() runs the click's posted work before returning.
            if (t.getText().toString().equals(a.getString(res))) { t.performClick(); idle(); return; }
        }
        // Reached only when no view shows the text; the text becomes the failure message.
        fail(a.getString(res));
    }

    static LauncherActivity advanced() {
        var a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tap(a, R.string.tab_advanced);
        return a;
    }

    // The launcher writes its own defaults at start, so the test's config.toml comes after it.
    static View open(int button, Class<? extends Activity> c, String toml) throws Exception {
        LauncherActivity a = advanced();
        Files.writeString(ConfigToml.file(a).toPath(), toml);
        tap(a, button);
        var i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Building from the captured intent gives the new activity exactly what the launcher sent.
        return Robolectric.buildActivity(c, i).setup().get().getWindow().getDecorView();
    }

    @Test
    public void showsGroupedSettingsAndWritesChanges() throws Exception {
        View v = open(R.string.open_all_settings, AllSettingsActivity.class, "[audio]\n# Mutes.\n"
                + "audio_mute = false\n\n[video]\n# Scale.\n# 1 is native.\nresolution_scale = 1  # x\nlanguage = \"en\"\n");
        var shown = LauncherActivityTest.texts(v, new ArrayList<>());
        // Two comment lines above a key appear joined by a newline as one text, and the value 1 is
        // shown without its trailing '# x' comment.
        assertTrue(shown.containsAll(List.of("audio", "Mutes.", "audio_mute",
                "video", "Scale.\n1 is native.", "resolution_scale", "1", "en")));
        all(v, Switch.class).get(0).setChecked(true);
        var fields = all(v, EditText.class);
        fields.get(0).setText("2");
        fields.get(1).setText("fr");
        // No save step runs before this read, so each edit must already be in config.toml, with
        // the trailing comment and the string's quotes kept.
        var toml = read(ConfigToml.file(ctx()));
        assertTrue(toml.contains("audio_mute = true\n") && toml.contains("resolution_scale = 2  # x\n")
                && toml.contains("language = \"fr\"\n"));
    }

    @Test
    public void emptyFileShowsTheNote() throws Exception {
        View v = open(R.string.open_all_settings, AllSettingsActivity.class, "");
        assertTrue(LauncherActivityTest.texts(v, new ArrayList<>()).contains(ctx().getString(R.string.all_settings_empty)));
    }
}
