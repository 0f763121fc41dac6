/*
 * Sends each account request as a form-encoded POST on a fresh background thread, then returns to
 * the main thread to react. The public methods only pick an event type, a path, a login flag and
 * alternating key/value pairs for post. On the main thread a failed state shows the server message
 * as a toast, a successful login also runs loginSuccess, and in every case the response is
 * dispatched as an SDKEvent of that type, so listeners must check both type and state.
 */
package com.obmemex.sdklibrary.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.event.SDKEvent;
import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.http.response.BaseResponse;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.service.QLSocketService;
import com.obmemex.sdklibrary.util.DevicesUtil;
import com.obmemex.sdklibrary.util.HTLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * SDK 服务器请求：在子线程发送，结果在主线程以 SDKEvent 分发；state 不为 "1" 时提示服务器的 msg
 */
public class QLPlatform {
    /**
     * Lazily created with double-checked locking; volatile makes other threads see a fully built
     * instance.
     */
    private static volatile QLPlatform mPlatform;
    /**
     * Bound to the main looper so toasts, Activity calls and dispatch run on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static QLPlatform instance() {
        if (mPlatform == null) {
            synchronized (QLPlatform.class) {
                if (mPlatform == null) {
                    mPlatform = new QLPlatform();
                }
            }
        }
        return mPlatform;
    }

    //获取验证码
    public void sendVerifyCodeRequest(Activity activity, int type, String phone) {
        // Login flag false: a successful code request only dispatches its event and leaves the
        // login page open.
        post(activity, "verify code event", "/sms", false, "type", String.valueOf(type), "phone", phone);
    }

    //手机号登录
    public void sendMobileLoginRequest(Activity activity, String phone, String password, String code) {
        post(activity, "mobile login event", "/mobile_login", true, "phone", phone, "password", password, "code", code);
    }

    //账号登录
    public void sendAccountLoginRequest(Activity activity, String userName, String password) {
        post(activity, "account login event", "/login", true, "user_name", userName, "password", password);
    }

    //账号注册
    public void sendAccountRegisterRequest(Activity activity, String userName, String password) {
        post(activity, "account register event", "/register", true, "user_name", userName, "password", password);
    }

    //游客登录
    public void sendVisitorLoginRequest(Activity activity) {
        // getFinalUUID returns the same stored id each time, so every visitor login from this
        // install sends the same uuid while the preference lasts.
        post(activity, "visitor login event", "/visitor", true, "uuid", DevicesUtil.getFinalUUID(activity));
    }

    //实名认证
    public void sendRealNameRequest(Activity activity, String realName, String idNumber) {
        // Reads the uid and token that loginSuccess copied into SDKParams, so a login must have
        // completed first.
        post(activity, "real name event", "/real_name", false, "uid", SDKParams.SDK_UID, "token", SDKParams.USER_TOKEN,
                "real_name", realName, "id_number", idNumber);
    }

    /**
     * params must alternate key and value; an odd count makes request read past the end, which its
     * catch turns into a state "0" response. Each call gets its own thread, so concurrent requests
     * may finish in any order.
     */
    private void post(final Activity activity, final String eventType, final String path, final boolean login, final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BaseResponse response = request(path, params);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // loginSuccess runs before the event is built, and dispatchEvent posts
                        // once more to the main thread, so listeners run after the login Activity
                        // has been asked to finish.
                        if (!"1".equals(response.getState())) {
                            Toast.makeText(activity, response.getMsg(), Toast.LENGTH_SHORT).show();
                        } else if (login) {
                            loginSuccess(activity, response);
                        }
                        SDKEventManager.instance().dispatchEvent(new SDKEvent(eventType, response));
                    }
                });
            }
        }).start();
    }

    private BaseResponse request(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            // Keys are joined as-is and only values are encoded: ("user_name","a
            // b","password","x&y") becomes user_name=a+b&password=x%26y.
            for (int i = 0; i < params.length; i += 2) {
                if (i > 0) body.append('&');
                body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(SDKParams.SDK_API_URL + path).openConnection();
            // Ten-second limits for connecting and reading; a timeout throws and ends in the
            // failure response below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the body in 4096-byte chunks; getInputStream throws for HTTP error statuses,
            // which also lands in the catch.
            try (InputStream is = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int length; (length = is.read(buffer)) != -1; ) out.write(buffer, 0, length);
            }
            HTLog.i(path + " == " + out.toString("UTF-8"));
            return JSON.parseObject(out.toString("UTF-8"), BaseResponse.class);
        } catch (Exception e) {
            // Any failure, such as a timeout, HTTP error or unparsable body, is logged only when
            // HTLog.isDebug is set and replaced by a state "0" response with a generic network
            // error message.
            HTLog.e("request " + path + " error == " + e);
            BaseResponse response = new BaseResponse();
            response.setState("0");
            response.setMsg("网络异常，请稍后重试");
            return response;
        }
    }

    /**
     * 登录成功：保存并设为当前用户，上报登录，连接长连接服务，关闭登录页面
     */
    private void loginSuccess(Activity activity, BaseResponse response) {
        // The data object must hold the UserData fields and a "socket" entry; it is read twice,
        // once as UserData and once for the socket address.
        UserData user = response.getData().toJavaObject(UserData.class);
        UserDataManager manager = UserDataManager.instance(activity);
        manager.updateUserData(user);
        manager.setCurrentUser(user);
        // Copied into SDKParams so later calls such as sendRealNameRequest can send them.
        SDKParams.SDK_UID = user.getUid();
        SDKParams.USER_TOKEN = user.getToken();
        ADHelper.instance().login(user.getUserName(), user.getUid());
        // Starts QLSocketService with the socket address under targetHostAndPort, then finishes
        // the Activity passed to the request.
        Intent intent = new Intent(activity, QLSocketService.class);
        intent.putExtra("targetHostAndPort", response.getData().getString("socket"));
        activity.startService(intent);
        activity.finish();
    }
}
