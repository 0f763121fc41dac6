/*
 * Logging wrapper that writes only while isDebug is true, false by default; the one-argument
 * methods use the QLSDK tag.
 */
package com.obmemex.sdklibrary.util;

import android.util.Log;

public class HTLog {
    private static final String TAG = "QLSDK";

    public static boolean isDebug = false;

    public static void i(String msg) {
        if (isDebug) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (isDebug) Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
