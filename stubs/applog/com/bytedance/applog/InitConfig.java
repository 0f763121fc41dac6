/*
 * Stand-in for the AppLog SDK's init settings (see AppLog.java): keeps the app id and channel and
 * writes each setting to the log.
 */
package com.bytedance.applog;

import android.util.Log;

public class InitConfig {
    final String appId;
    final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    /**
     * Settings are only logged and never kept; the real InitConfig stores them for AppLog.init.
     */
    private void set(String name, Object value) {
        Log.i(AppLog.TAG, "config " + name + "=" + value);
    }

    public void setUriConfig(int config) {
        set("uriConfig", config);
    }

    public void setImeiEnable(boolean enable) {
        set("imeiEnable", enable);
    }

    public void setAutoTrackEnabled(boolean enable) {
        set("autoTrackEnabled", enable);
    }

    public void setLogEnable(boolean enable) {
        set("logEnable", enable);
    }

    public void setEnablePlay(boolean enable) {
        set("enablePlay", enable);
    }

    public void setAbEnable(boolean enable) {
        set("abEnable", enable);
    }

    public void setMacEnable(boolean enable) {
        set("macEnable", enable);
    }

    public void setAndroidIdEnabled(boolean enable) {
        set("androidIdEnabled", enable);
    }
}
