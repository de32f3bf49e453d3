/*
 * Checks the launcher's About tab. It shows the version string, and its language buttons switch
 * the launcher's text to Portuguese, to Spanish and back to the system language, which L10n.get
 * stores as an empty string.
 */
package com.elvodor.l4d1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.elvodor.l4d1.LauncherTabsTest.find;
import static com.elvodor.l4d1.LauncherTabsTest.tap;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class L10nTest {
    @Test
    public void aboutPicksTheLauncherLanguageAndShowsTheVersion() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        tap(c.get(), R.string.tab_about);
        assertNotNull(find(c.get(), c.get().getString(R.string.app_version, "1.0")));
        tap(c.get(), R.string.lang_pt);
        // Each language tap re-labels the tabs, so the home tab's label is looked up in the chosen
        // language.
        assertNotNull(find(c.get(), "Início"));
        tap(c.get(), R.string.lang_es);
        assertNotNull(find(c.get(), "Inicio"));
        assertNotNull(find(c.get(), R.string.lang_system));
        tap(c.get(), R.string.lang_system);
        assertEquals("", L10n.get(c.get()));
        // After the system choice the labels return to the default English text.
        assertNotNull(find(c.get(), "Home"));
    }
}
