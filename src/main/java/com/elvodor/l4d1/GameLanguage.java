package com.elvodor.l4d1;

import android.content.Context;

/** The game's language ids, in the order of the Home tab's picker. */
final class GameLanguage {

    private GameLanguage() {}

    /** Auto, then the console's numbers for English, Spanish, French, German and Russian. */
    static final int[] IDS = {0, 1, 5, 4, 3, 12};
    private static final String[] CODES = {"", "en", "es", "fr", "de", "ru"};

    /** The id for the device's language, or 0 when the game has none for it. */
    static int autoLanguage(Context ctx) {
        String lang = ctx.getResources().getConfiguration().getLocales().get(0).getLanguage();
        for (int i = 1; i < CODES.length; i++) {
            if (CODES[i].equals(lang)) return IDS[i];
        }
        return 0;
    }
}
