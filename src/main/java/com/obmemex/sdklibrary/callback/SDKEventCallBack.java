/*
 * Receives every SDKEvent dispatched through SDKEventManager, always on the main thread.
 */
package com.obmemex.sdklibrary.callback;

import com.obmemex.sdklibrary.event.SDKEvent;

public interface SDKEventCallBack {
    void distribute(SDKEvent sdkEvent);
}
