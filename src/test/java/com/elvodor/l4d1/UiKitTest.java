/*
 * Checks two UiKit helpers. segmented builds a row whose tapped child becomes selected and whose
 * index goes to the callback. primaryButton's text color changes once the button is disabled.
 */
package com.elvodor.l4d1;

import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UiKitTest {
    @Test
    public void segmentedSelectsTheTappedOptionAndDisabledButtonsFade() {
        // A one-element array lets the lambda store the picked index.
        int[] picked = {-1};
        LinearLayout row = (LinearLayout) UiKit.segmented(LauncherTabsTest.app(), new String[] {"a", "b", "c"}, 0, i -> picked[0] = i);
        row.getChildAt(2).performClick();
        assertEquals(2, picked[0]);
        assertTrue(row.getChildAt(2).isSelected());
        assertFalse(row.getChildAt(0).isSelected());
        TextView play = UiKit.primaryButton(LauncherTabsTest.app(), "Play");
        int on = play.getCurrentTextColor();
        play.setEnabled(false);
        assertNotEquals(on, play.getCurrentTextColor());
    }
}
