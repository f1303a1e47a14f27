/*
 * Stores strings in one private preferences file. Writes use apply, so they return before reaching
 * disk, though later reads already see the new value.
 */
package com.tencent.klevin.utils;

import android.content.Context;

/**
 * SharedPreferences 读写
 */
public class SpUtils {
    private static final String SP_NAME = "klevin_sp";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
