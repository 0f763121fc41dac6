/*
 * Keeps a static reference to the Application once the process starts and passes its creation on
 * to ADHelper, for code that lacks a Context.
 */
package com.obmemex.sdklibrary;

import android.app.Application;

import com.obmemex.sdklibrary.platform.ADHelper;

public class QLApplicationManager extends Application {

    private static Application mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        ADHelper.instance().onCreate(this, this);
    }

    public static Application getApplication() {
        return mApplication;
    }
}
