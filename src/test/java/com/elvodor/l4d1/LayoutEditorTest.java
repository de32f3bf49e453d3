/*
 * Opens the layout editor from the launcher's controls tab, drags the a button to a new place and
 * saves. It then checks that a new game and a reopened editor both show the moved place, and that
 * reset puts the button back in both.
 */
package com.elvodor.l4d1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import static com.elvodor.l4d1.GameActivityTest.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp")
public class LayoutEditorTest {

    /**
     * Builds the editor from the intent the launcher started after the two taps, so the editor
     * opens the way the launcher opens it, and idles once before returning it.
     */
    private static LayoutEditorActivity editor() {
        LauncherActivity l = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(l, l.getString(R.string.tab_controls));
        click(l, l.getString(R.string.edit_layout));
        LayoutEditorActivity e = Robolectric.buildActivity(LayoutEditorActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
        idle(50);
        return e;
    }

    @Test
    public void aMovedControlStaysForTheGameAndResetPutsItBack() throws Exception {
        LayoutEditorActivity e = editor();
        // moved is 200 left of and 100 above home; for example, home (600, 300) gives (400, 200).
        float[] home = pad(e).place("a"), moved = {home[0] - 200, home[1] - 100};
        touch(e, ACTION_DOWN, home);
        touch(e, ACTION_MOVE, moved);
        touch(e, ACTION_UP, moved);
        click(e, e.getString(R.string.editor_save));
        assertTrue(e.isFinishing());
        // game() starts a fresh game activity, so a match here shows the save reached the layout
        // the game reads and not only the editor's view. The 0.5 tolerance allows half a pixel of
        // difference.
        assertArrayEquals(moved, pad(game()).place("a"), 0.5f);
        e = editor();
        assertArrayEquals(moved, pad(e).place("a"), 0.5f);
        click(e, e.getString(R.string.editor_reset));
        assertArrayEquals(home, pad(e).place("a"), 0.5f);
        assertArrayEquals(home, pad(game()).place("a"), 0.5f);
    }
}
