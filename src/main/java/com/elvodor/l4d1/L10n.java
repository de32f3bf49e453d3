package com.elvodor.l4d1;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import java.util.Locale;

/** The launcher's own language, chosen in About over the system's. */
final class L10n {

    private L10n() {}

    static final String PREFS = "l10n";
    private static final String KEY = "language";

    /** "" follows the system; otherwise "en", "pt" or "es". */
    static String get(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** Keeps the choice and recreates the activity, whose attachBaseContext then wraps it. */
    static void set(Activity activity, String code) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).commit();
        activity.recreate();
    }

    static Context wrap(Context base) {
        String code = get(base);
        if (code.isEmpty()) return base;
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(Locale.forLanguageTag(code));
        return base.createConfigurationContext(conf);
    }
}
