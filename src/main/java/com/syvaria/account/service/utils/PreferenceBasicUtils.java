/*
 * Reads and writes single string and long values in one private SharedPreferences file, which is
 * opened by name on every call. The getters fall back to the caller's default when the key is
 * absent.
 */
package com.syvaria.account.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Typed reads and writes of the account client's settings. */
public class PreferenceBasicUtils {
    private static final String PREF_NAME = "syvaria_user_service";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSettingString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setSettingString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getSettingLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void setSettingLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
