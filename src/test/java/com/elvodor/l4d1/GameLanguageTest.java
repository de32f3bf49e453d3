/*
 * Checks GameLanguage.autoLanguage against device locales set through Robolectric qualifiers. Each
 * language code is paired by index with the numeric game language id it should give.
 */
package com.elvodor.l4d1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameLanguageTest {
    @Test
    public void autoLanguageMapsTheDeviceLanguage() {
        String[] langs = {"en", "es", "fr", "de", "ru", "ja"};
        // Paired by index with langs: en gives 1, es 5, fr 4, de 3, ru 12 and ja 0.
        int[] ids = {1, 5, 4, 3, 12, 0};
        for (int i = 0; i < langs.length; i++) {
            RuntimeEnvironment.setQualifiers(langs[i]);
            assertEquals(langs[i], ids[i], GameLanguage.autoLanguage(RuntimeEnvironment.getApplication()));
        }
    }
}
