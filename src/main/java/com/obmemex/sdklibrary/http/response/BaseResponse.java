/*
 * Response body that fastjson fills from the server reply; QLPlatform treats state "1" as success,
 * otherwise shows msg, and builds one with state "0" itself when a request fails.
 */
package com.obmemex.sdklibrary.http.response;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务器返回：state 为 "1" 表示成功
 */
public class BaseResponse {
    private String state;
    private String msg;
    private JSONObject data;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
