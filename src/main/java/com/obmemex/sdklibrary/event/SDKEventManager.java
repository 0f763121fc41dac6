/*
 * Process-wide event bus that stores one listener per key and delivers every event to all of them
 * on the main thread. Registering again under an existing key replaces the callback but keeps that
 * key's original place in the LinkedHashMap order. Listeners receive every event type and must
 * filter it themselves.
 */
package com.obmemex.sdklibrary.event;

import android.os.Handler;
import android.os.Looper;

import com.obmemex.sdklibrary.callback.SDKEventCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 事件分发：每个 key 一个监听，新的监听替换旧的；事件在主线程交给所有监听
 */
public class SDKEventManager {
    private static volatile SDKEventManager mManager;
    private final Map<String, SDKEventCallBack> mListeners = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static SDKEventManager instance() {
        if (mManager == null) {
            synchronized (SDKEventManager.class) {
                if (mManager == null) {
                    mManager = new SDKEventManager();
                }
            }
        }
        return mManager;
    }

    /**
     * Synchronized on the instance, the same lock the delivery copy takes, so registration from
     * any thread is consistent with dispatch.
     */
    public synchronized void addEventListener(String key, SDKEventCallBack callBack) {
        mListeners.put(key, callBack);
    }

    public void dispatchEvent(final SDKEvent sdkEvent) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<SDKEventCallBack> callBacks;
                synchronized (SDKEventManager.this) {
                    // Listeners are copied under the lock so a callback that registers another
                    // listener during delivery cannot disturb the loop; the new listener first
                    // sees the next event.
                    callBacks = new ArrayList<>(mListeners.values());
                }
                for (SDKEventCallBack callBack : callBacks) {
                    callBack.distribute(sdkEvent);
                }
            }
        });
    }
}
