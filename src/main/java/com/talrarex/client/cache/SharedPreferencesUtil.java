/*
 * Wraps one private preferences file; init must run first, since every read and write goes through
 * the stored context.
 */
package com.talrarex.client.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. A value is read and written with the type of the value given
 * (String, Integer, Boolean, Long or Float).
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "share_data";
    private static Context context;

    public static void init(Context appContext) {
        // Keeps the application context, so passing an activity does not hold on to it.
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences getSp() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = getSp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString text; a null value, passed to putString,
            // removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public static Object getData(String key, Object defValue) {
        SharedPreferences sp = getSp();
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // Any other default, or a null one, reads the key as a string.
        return sp.getString(key, (String) defValue);
    }
}
