/*
 * Stand-in for the AppLog ad-reporting SDK, which no package registry serves. It holds only the
 * members that ADHelper calls and writes each call with its values to the log (tag "AppLog").
 */
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppLog {
    static final String TAG = "AppLog";

    public static void setEncryptAndCompress(boolean enable) {
        Log.i(TAG, "setEncryptAndCompress " + enable);
    }

    /**
     * The activity and the config's settings are ignored here; the real AppLog init starts its
     * reporting with them.
     */
    public static void init(Context context, InitConfig config, Activity activity) {
        Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause");
    }

    public static void setUserUniqueID(String id) {
        Log.i(TAG, "setUserUniqueID " + id);
    }
}
