/*
 * Static wrappers around the default SharedPreferences. Every getter reads through getPrefs, and
 * every setter opens a new editor and commits synchronously, so the value is written by the time
 * the call returns. Login state is simply whether the user_access_token string is present.
 */
package com.dordanor.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Typed access to the app's main preferences file. Absent values read as null (strings), -1
 * (longs) or the given default (booleans).
 */
public class PreferencesManager {

    public static SharedPreferences getPrefs(Context ctx) {
        // The application context is preferred, so the same default file is used whichever Context
        // is passed; the passed Context is used only when getApplicationContext returns null.
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
    }

    public static SharedPreferences.Editor getEditor(Context ctx) {
        return getPrefs(ctx).edit();
    }

    public static String getPreferenceString(String key, Context ctx) {
        return getPrefs(ctx).getString(key, null);
    }

    public static void setPreferenceString(String key, String value, Context ctx) {
        getEditor(ctx).putString(key, value).commit();
    }

    public static long getPreferenceLong(String key, Context ctx) {
        // -1 stands for absent, so a stored -1 cannot be told apart from no value at all.
        return getPrefs(ctx).getLong(key, -1);
    }

    public static void setPreferenceLong(String key, long value, Context ctx) {
        getEditor(ctx).putLong(key, value).commit();
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue, Context ctx) {
        return getPrefs(ctx).getBoolean(key, defaultValue);
    }

    public static void setPreferenceBoolean(String key, boolean value, Context ctx) {
        getEditor(ctx).putBoolean(key, value).commit();
    }

    /**
     * Logged in while an access token is stored.
     */
    public static boolean isLoggedIn(Context ctx) {
        // An empty stored token also counts as logged out.
        return !TextUtils.isEmpty(getPreferenceString("user_access_token", ctx));
    }

    /**
     * Removes every value of the main preferences file, the access token included (logout).
     */
    public static void clearPreferences(Context ctx) {
        getEditor(ctx).clear().commit();
    }
}
