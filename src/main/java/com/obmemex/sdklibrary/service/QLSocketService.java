/*
 * Keeps one long-lived TCP connection per started intent, exchanging newline-delimited JSON
 * messages with a server given as "host:port". onHandleIntent reads the target, registers a logout
 * listener and starts InitThread. InitThread arms the heartbeat watchdog and opens the socket
 * through startSocket, which starts ReadThread and sends a login message. ReadThread dispatches
 * each incoming message by its "type": replying to pings, sending device data after a successful
 * login, and showing notice, kick or real-name dialogs on the main thread. The watchdog and read
 * errors both tear the socket down and start a new InitThread, so reconnection always goes through
 * the same path.
 */
package com.obmemex.sdklibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obmemex.sdklibrary.QLApplicationManager;
import com.obmemex.sdklibrary.QLGameSDK;
import com.obmemex.sdklibrary.callback.SDKEventCallBack;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.event.SDKEvent;
import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.platform.ADHelper;
import com.obmemex.sdklibrary.util.DevicesUtil;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.ROMUtil;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;
import com.obmemex.sdklibrary.view.SDKViewManager;
import com.obmemex.sdklibrary.view.base.BaseDialog;
import com.obmemex.sdklibrary.view.dialog.IdentifyVerifyDialog;
import com.obmemex.sdklibrary.view.dialog.VisitorTipsDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks arrive on several threads (the intent worker, ReadThread, per-message writer threads,
 * a Timer thread and the Handler's looper), and they share the fields below without
 * synchronization.
 */
public class QLSocketService extends IntentService {

    private String TAG = "QLSocketService";

    /**
     * host and port are set once per intent in onHandleIntent and reused by every reconnect.
     */
    private String host;
    private int port;
    /**
     * Points at the most recent socket and is used only by sendMsg, so outgoing messages always go
     * to the latest connection.
     */
    private WeakReference<Socket> mSocket;
    private ReadThread mReadThread;
    /**
     * Time of the last ping reply sent in answer to the server; it starts at 0, so the watchdog
     * reconnects if no ping has arrived by its first check.
     */
    private long sendTime = 0L;
    private UserData mCurrentUser;
    private SDKEventManager mEventManager = SDKEventManager.instance();
    private SDKViewManager mViewManager = SDKViewManager.instance(QLApplicationManager.getApplication());
    /**
     * Created during construction, so the heartbeat runnable runs on the looper of the thread that
     * constructs the service.
     */
    private Handler mHeartHandler = new Handler();

    public QLSocketService() {
        // The name labels the worker thread that runs onHandleIntent.
        super("htService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            String targetHostAndPort = intent.getStringExtra("targetHostAndPort");
            String[] arrays = targetHostAndPort.split(":");
            host = arrays[0];
            port = Integer.parseInt(arrays[1]);
            mCurrentUser = UserDataManager.instance(this).getCurrentUser();
            // On "logout event" only the read thread is released; no new connection is started,
            // and this listener is the only place that tears down without reconnecting.
            mEventManager.addEventListener(this.getClass().getSimpleName(), new SDKEventCallBack() {
                @Override
                public void distribute(SDKEvent sdkEvent) {
                    String eventtype = sdkEvent.getmEventType();
                    switch (eventtype) {
                        case "logout event":
                            if (mReadThread != null) {
                                mReadThread.release();
                            }
                            break;
                    }
                }
            });

            // Connecting happens on its own thread, so onHandleIntent returns without waiting for
            // the blocking Socket constructor.
            new InitThread().start();
        }

    }

    public void startSocket(String host, int port) {
        // An empty host or port 0 leaves the connection closed with no retry, though the watchdog
        // InitThread already posted will still fire later.
        if (TextUtils.isEmpty(host) || port == 0) {
            return;
        }
        try {
            Socket socket = new Socket(host, port);
            mSocket = new WeakReference<>(socket);
            mReadThread = new ReadThread(socket);
            mReadThread.start();
            // login runs after the read thread starts, so the server's "login" reply is read by
            // the loop that calls sendDeviceMsg.
            login();
        } catch (Exception e) {
            // Connection failures are only logged; the retry comes from the watchdog posted by
            // InitThread.
            HTLog.e(TAG, e.toString());
        }
    }

    //释放上一次Socket连接
    private void releaseLastSocket(WeakReference<Socket> weakReference) {
        // Closes the socket if it is still open and cancels pending watchdog checks, so a released
        // connection does not trigger another reconnect from an old post.
        if (null != weakReference) {
            try {
                Socket socket = weakReference.get();
                if (socket != null && !socket.isClosed()){
                    socket.close();
                }
                if (mHeartHandler != null) {
                    mHeartHandler.removeCallbacks(mHeartRunnable);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    //接收消息线程
    private class ReadThread extends Thread {

        private WeakReference<Socket> mWeakSocket;
        /**
         * Cleared by release so the loop stops at its next condition check even if the socket
         * close has not yet ended the blocking read.
         */
        private boolean isStart = true;

        public ReadThread(Socket socket) {
            mWeakSocket = new WeakReference<>(socket);
        }

        public void release() {
            isStart = false;
            releaseLastSocket(mWeakSocket);
        }

        @Override
        public void run() {
            super.run();
            Socket socket = mWeakSocket.get();
            if (null != socket) {
                try {
                    InputStream is = socket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine blocks, so these flags are re-checked only after each complete line
                    // or when the read fails.
                    while (!socket.isClosed() && !socket.isInputShutdown()
                            && isStart) {
                        line = reader.readLine();
                        // A null line means the server ended the stream; the socket is closed and
                        // the thread returns without starting a reconnect.
                        if (line == null) {
                            socket.close();
                            return;
                        }
                        if (line.length() > 0) {
                            String message = line.trim();
                            HTLog.e(TAG, message);
                            try {
                                JSONObject obj = new JSONObject(message);
                                // optString yields "" for a missing type, which matches no case,
                                // so such messages are ignored.
                                String type = obj.optString("type");
                                switch (type) {
                                    case "ping":
                                        // Each server ping is answered, and sendTime is refreshed,
                                        // which is what keeps the watchdog from reconnecting.
                                        sendHeartBeat();
                                        break;
                                    case "login":
                                        // Device data is sent only after the server accepts the
                                        // login with code 1.
                                        if (obj.optInt("code") == 1) {
                                            sendDeviceMsg();
                                        }
                                        break;

                                    case "notice":
                                        // The notice payload arrives as a JSON string inside
                                        // "data" and is parsed a second time.
                                        JSONObject noticeDataJson = new JSONObject(obj.optString("data"));
                                        openNoticeWindow(noticeDataJson);
                                        break;
                                    case "real":
                                        HTLog.e("real");
                                        realNameNotice(obj);
                                        break;

                                    // "data" messages are recognized but take no action.
                                    case "data":
                                        break;
                                    case "kick":
                                        HTLog.e("kick");
                                        kickFunction(obj);
                                        break;
                                    case "pay":
                                        int code = obj.optInt("code");
                                        adPayCallback(code, message, obj);
                                        break;
                                }
                            } catch (JSONException e) {
                                HTLog.e(TAG, e.toString());
                            }

                        }
                    }
                } catch (Exception e) {
                    HTLog.e(TAG, e.toString());
                    // Any read failure releases this connection first, so the old socket is closed
                    // before a replacement is opened.
                    release();
                    // A read interrupted by a local close reports "Socket closed"; skipping the
                    // restart then avoids a second connection when logout or the watchdog has
                    // already closed the socket.
                    if (!TextUtils.equals(e.getMessage(),"Socket closed")){
                        new InitThread().start();
                    }


                }
            }

        }
    }

    /**
     * 发送心跳
     */
    private void sendHeartBeat() {
        JSONObject hbJson = new JSONObject();
        try {
            hbJson.put("type", "ping");
            sendMsg(hbJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Records when the ping reply was sent, and the watchdog measures its silence window from
        // this time.
        sendTime = System.currentTimeMillis();
    }

    private Runnable mHeartRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long outTime = currentTime - sendTime;
            // With checks every 30000 ms, e.g. sendTime=100000 and a check at 131000 gives 31000
            // >= 30000, so the connection is recycled; a check at 120000 gives 20000 and leaves it
            // alone.
            if (outTime >= 1000 * 30) {
                if (mReadThread != null) {
                    mReadThread.release();
                }

                // The new InitThread posts another check of its own, and this runnable also
                // reposts itself below.
                new InitThread().start();

            }
            mHeartHandler.postDelayed(mHeartRunnable, 1000 * 30);
        }
    };

    /**
     * Requires mCurrentUser to be set in onHandleIntent; uid and token identify the session to the
     * server.
     */
    public void login() {
        JSONObject loginJson = new JSONObject();
        JSONObject loginDataJson = new JSONObject();
        try {
            loginJson.put("type", "login");
            loginDataJson.put("uid", mCurrentUser.getUid());
            loginDataJson.put("token", mCurrentUser.getToken());
            loginJson.put("data", loginDataJson);
            sendMsg(loginJson.toString());
        } catch (JSONException e) {
            HTLog.e("QLSocketService login == " + e.getMessage());
        }
    }

    /**
     * 向Socket发送消息
     */
    public boolean sendMsg(final String msg) {
        // Returns false only when there is no live socket; true means a write was scheduled, not
        // that it reached the server.
        if (mSocket == null || mSocket.get() == null) {
            return false;
        }
        final Socket soc = mSocket.get();
        if (soc.isClosed() || soc.isOutputShutdown()) {
            return false;
        }
        // Each message is written on a fresh thread, so callers such as the read loop never block
        // on network output, though several writer threads may write to the same stream.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = soc.getOutputStream();
                    // The CRLF terminator ends the message as a line, matching the readLine-based
                    // framing used for incoming messages.
                    String message = msg + "\r\n";
                    // getBytes uses the platform default charset.
                    os.write(message.getBytes());
                    os.flush();
                } catch (IOException e) {
                    HTLog.e("Socket sendMsg Exception = " + e.getMessage());
                }
            }
        }).start();

        return true;
    }

    //建立连接线程
    private class InitThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The watchdog is armed before connecting, so a connect that fails or hangs is still
            // retried after 30 s.
            mHeartHandler.postDelayed(mHeartRunnable, 1000 * 30);
            startSocket(host, port);
        }
    }


    /**
     * Sent once per successful login, combining the game parameters with device and network
     * details gathered from DevicesUtil, ROMUtil and Build.
     */
    private void sendDeviceMsg() {
        JSONObject deviceMsg = new JSONObject();
        JSONObject dataMsg = new JSONObject();
        try {
            dataMsg.put("channel_id", GameParams.GAME_CHANNEL_ID);
            dataMsg.put("game_id", GameParams.GAME_ID);
            dataMsg.put("package_name", GameParams.GAME_PACKAGE_NAME);
            dataMsg.put("package_version", GameParams.GAME_PACKAGE_VERSION);
            dataMsg.put("sdk_version", GameParams.GAME_SDK_VERSION);
            dataMsg.put("uuid", DevicesUtil.getFinalUUID(this));
            dataMsg.put("oaid", SDKParams.SDK_OAID);
            dataMsg.put("device_id", DevicesUtil.getIMEI(this));
            dataMsg.put("device_type", DevicesUtil.getPhoneModel());
            dataMsg.put("device_version", DevicesUtil.getSysVersion());
            dataMsg.put("os_flag", ROMUtil.getName() + " " + ROMUtil.getVersion());
            dataMsg.put("resolution", DevicesUtil.getDisplay(this));
            dataMsg.put("producer", Build.MANUFACTURER);
            dataMsg.put("isp", DevicesUtil.phoneCarrierName(this));
            dataMsg.put("network_type", DevicesUtil.getNetworkType(this));
            deviceMsg.put("type", "data");
            deviceMsg.put("data", dataMsg);
            sendMsg(deviceMsg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * notice消息
     *
     * @param noticeDataJson
     */
    private void openNoticeWindow(JSONObject noticeDataJson) {

        // A notice is dropped, not queued, if any dialog tracked by the view manager is currently
        // showing.
        if (mViewManager.getDialogMap().size() > 0) {
            for (Map.Entry<String, BaseDialog> m : mViewManager.getDialogMap().entrySet()) {
                HTLog.e("key == " + m.getKey() + "   ;value == " + m.getValue());
                if (m.getValue().isShowing()) {
                    return;
                }
            }
        }

        // The read thread cannot touch UI, so the dialog is built and shown on the main looper
        // using the SDK's current context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //弹窗形式
                VisitorTipsDialog dialog = new VisitorTipsDialog(QLGameSDK.getCurrentContext(), 1);
                dialog.setTitle(noticeDataJson.optString("title"));
                dialog.setContent(noticeDataJson.optString("content"));
                dialog.show();
            }
        });
    }

    /**
     * 广告渠道--数据回传
     * @param code
     * @param message
     * @param dataJSON
     */
    private void adPayCallback(int code, String message, JSONObject dataJSON){
        //如果广告渠道标识开启则通知渠道sdk
        if(SDKParams.AD_FLAG) {
            HTLog.e(TAG, "SocketService Pay = " + message);
            if (code == 1) {
                JSONObject datas = dataJSON.optJSONObject("data");
                //3秒后回传
                final String uid = datas.optString("uid");
                final String moneyStr = datas.optString("money");
                final String orderId = datas.optString("order_id");
                // A one-shot Timer delays the report by 3000 ms, and the task cancels the timer so
                // its thread ends after the single run.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        afterTimeRun(uid,moneyStr,orderId);
                        timer.cancel();
                    }
                };

                timer.schedule(task, 3000);
            }
        }

    }

    private void afterTimeRun(String uid,String moneyStr,String orderId){
        HTLog.e("SDK_UID == " + SDKParams.SDK_UID);
        // The report is skipped unless the paying uid matches the SDK's logged-in uid.
        if (uid.equals(SDKParams.SDK_UID)) {
            // The stored key joins uid and order id, e.g. uid "42" and order "A1" give "42_A1"; an
            // empty stored value means the order has not been reported, and this file only reads
            // that key.
            String postedOrder = (String) SharedPreferenceUtil.getPreference(QLGameSDK.getCurrentContext(), uid+"_"+orderId, "");
            HTLog.e("postedOrder == " + postedOrder);
            if(TextUtils.isEmpty(postedOrder)) {
                HTLog.e("发送记录为空，调用回传");
                ADHelper.instance().pay(uid, moneyStr, orderId);
            }else{
                HTLog.e("已经回传，不调用");
            }
        }
    }

    /**
     * 踢下线提示弹窗
     * @param obj
     */
    private void kickFunction(JSONObject obj){
        // Only code 1 shows the kick dialog, with the server's message as its content; the
        // connection itself is left open here.
        int code = obj.optInt("code");
        String message = obj.optString("message");
        if (code==1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VisitorTipsDialog dialog = new VisitorTipsDialog(QLGameSDK.getCurrentContext(), 2);
                    dialog.setTitle("提示");
                    dialog.setContent(message);
                    dialog.show();
                }
            });
        }
    }

    /**
     * 实名认证提示弹窗
     * @param obj
     */
    private void realNameNotice(JSONObject obj){
        // As with notices, the prompt is dropped while any tracked dialog is visible.
        if (mViewManager.getDialogMap().size()>0){
            for (Map.Entry<String, BaseDialog> m : mViewManager.getDialogMap().entrySet()) {
                HTLog.e("key == "+m.getKey()+"   ;value == "+m.getValue());
                if (m.getValue().isShowing()) {
                    return;
                }
            }
        }
        int code = obj.optInt("code");
        String message = obj.optString("message");
        HTLog.e("socket 的实名认证弹窗");
        if (code==1) {
            JSONObject realDataJson = obj.optJSONObject("data");
            String noticeUid = realDataJson.optString("uid");
            // The user is re-read so the auth check reflects the latest login state instead of the
            // value captured in onHandleIntent.
            mCurrentUser = UserDataManager.instance(this).getCurrentUser();
            // The prompt appears only when the notice targets the current user and that user is
            // not yet verified.
            if (noticeUid.equals(mCurrentUser.getUid()) && !mCurrentUser.isAuth()) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //弹窗形式
                        IdentifyVerifyDialog dialog = new IdentifyVerifyDialog(QLGameSDK.getCurrentContext(), message);
                        dialog.show();
                    }
                });
            }
        }
    }

}
