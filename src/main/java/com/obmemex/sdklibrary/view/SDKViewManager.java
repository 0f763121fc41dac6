/*
 * Process-wide registry of SDK dialogs keyed by simple class name; a new dialog of the same class
 * replaces the earlier entry.
 */
package com.obmemex.sdklibrary.view;

import android.annotation.SuppressLint;
import android.content.Context;

import com.obmemex.sdklibrary.view.base.BaseDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录 SDK 创建的弹窗，key 为弹窗的类名
 */
public class SDKViewManager {
    @SuppressLint("StaticFieldLeak")
    private static volatile SDKViewManager mViewManager;
    private final Map<String, BaseDialog> mDialogMap = new ConcurrentHashMap<>();

    /**
     * The context argument goes unused; one instance is created lazily with double-checked
     * locking.
     */
    public static SDKViewManager instance(Context context) {
        if (mViewManager == null) {
            synchronized (SDKViewManager.class) {
                if (mViewManager == null) {
                    mViewManager = new SDKViewManager();
                }
            }
        }
        return mViewManager;
    }

    public Map<String, BaseDialog> getDialogMap() {
        // Returns the live concurrent map, so callers read and remove entries directly.
        return mDialogMap;
    }
}
