/*
 * Fixed pair of an event type string and any payload; QLPlatform sends a BaseResponse as payload,
 * while the logout event sends null.
 */
package com.obmemex.sdklibrary.event;

public class SDKEvent {
    private String mEventType;
    private Object mEventData;

    public SDKEvent(String eventType, Object eventData) {
        mEventType = eventType;
        mEventData = eventData;
    }

    public String getmEventType() {
        return mEventType;
    }

    public Object getmEventData() {
        return mEventData;
    }
}
