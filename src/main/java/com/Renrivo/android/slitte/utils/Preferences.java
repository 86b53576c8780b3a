package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences (one SharedPreferences file). */
public final class Preferences {

    /**
     * Renaming this file loses every stored value.
     */
    private static final String FILE = "slitte_preferences";

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * This tells a key that was never set apart from one set to the default.
     */
    public static boolean exists(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean getPreference(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static int getPreference(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static String getPreference(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setPreference(Context context, String key, int value) {
        // apply writes to disk later, but readers see the new value at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
