package com.elvodor.l4d1;

import android.content.Context;

// Skeleton: compiles only; its issue fills it in.
final class GameLanguage {

    private GameLanguage() {}

    static final int[] IDS = {0, 1, 5, 4, 3, 12};
    static int autoLanguage(Context ctx) { return 0; }
}
