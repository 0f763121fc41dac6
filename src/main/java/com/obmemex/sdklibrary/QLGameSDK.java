/*
 * Entry point the game calls from its Activity: init stores that Activity statically for
 * getCurrentContext and hands it to ADHelper.
 */
package com.obmemex.sdklibrary;

import android.app.Activity;

import com.obmemex.sdklibrary.platform.ADHelper;

/**
 * SDK 入口：游戏的 Activity 启动时调用 init
 */
public class QLGameSDK {

    private static Activity mCurrentContext;

    public static void init(Activity activity) {
        mCurrentContext = activity;
        ADHelper.instance().init(activity);
    }

    public static Activity getCurrentContext() {
        return mCurrentContext;
    }
}
