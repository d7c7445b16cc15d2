/*
 * Reads and writes one private SharedPreferences file, fetching the preferences from the context
 * again on every call.
 */
package com.welnerio.cl.fh.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，保存在 SharedPreferences
 */
public class SettingHelper {
    private static final String NAME = "settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defValue) {
        // Reads through getAll, so a key stored as a boolean comes back as text, for example true
        // as "true", instead of throwing ClassCastException as getString would.
        Object value = prefs(context).getAll().get(key);
        return value == null ? defValue : String.valueOf(value);
    }

    public static void set(Context context, String key, String value) {
        // apply writes to disk in the background, but get sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void set(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
