/*
 * Stand-in for the AppLog SDK's game event reports (see AppLog.java): writes each event and its
 * values to the log.
 */
package com.bytedance.applog.game;

import android.util.Log;

public class GameReportHelper {
    private static final String TAG = "AppLog";

    public static void onEventRegister(String method, boolean success) {
        Log.i(TAG, "register method=" + method + " success=" + success);
    }

    public static void onEventLogin(String method, boolean success) {
        Log.i(TAG, "login method=" + method + " success=" + success);
    }

    /**
     * The real helper reports these as AppLog events; here nothing is reported.
     */
    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        Log.i(TAG, "purchase type=" + type + " name=" + name + " id=" + id + " num=" + num + " channel=" + channel
                + " currency=" + currency + " success=" + success + " amount=" + amount);
    }
}
