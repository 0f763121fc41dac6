/*
 * Generic result callback: a JSON object on success, a message on failure.
 */
package com.obmemex.sdklibrary.callback;

import com.alibaba.fastjson.JSONObject;

public interface SDKNormalCallback {
    void onSuccess(JSONObject data);

    void onFailed(String errorMsg);
}
