/*
 * Checks that a freshly set-up launcher shows the labels of its five tabs. Its texts() helper is
 * used by other tests to read every visible text in a view tree.
 */
package com.elvodor.l4d1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Walks the tree depth first, adding each visible text view's text to out, empty texts
     * included, and returns that same list. A hidden view hides its whole subtree.
     */
    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void startsWithItsFiveTabs() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<>());
        // Each label is looked up through the activity, so the check follows the current locale.
        for (int res : new int[] {R.string.tab_home, R.string.tab_controls, R.string.tab_video,
                R.string.tab_advanced, R.string.tab_about}) {
            assertTrue(shown.contains(a.getString(res)));
        }
    }
}
