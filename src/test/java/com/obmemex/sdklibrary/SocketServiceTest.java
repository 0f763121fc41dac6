/*
 * Tests the SDK's socket client against a local SdkServer. setUp logs a user in through
 * QLPlatform, starts QLSocketService with the intent the platform produced, and waits until the
 * server has received the first data message, so every test begins with an open, handshaken
 * connection. Tests push messages with server.send and read what the client wrote from
 * server.received. Because the service reads and writes off the main thread, results are awaited
 * by polling, and a ping answered by the client serves as a barrier showing that earlier messages
 * were handled.
 */
package com.obmemex.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.platform.QLPlatform;
import com.obmemex.sdklibrary.service.QLSocketService;
import com.obmemex.sdklibrary.util.DevicesUtil;
import com.obmemex.sdklibrary.view.dialog.IdentifyVerifyDialog;
import com.obmemex.sdklibrary.view.dialog.VisitorTipsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private Activity game;
    private UserData user;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new SdkServer(0, 0, 0);
        SDKParams.SDK_API_URL = server.apiUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        QLGameSDK.init(game);
        // a login as the login views do it; the platform starts the service's intent
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        // The register call also logs the new user in, and the login activity finishing marks it
        // as done.
        QLPlatform.instance().sendAccountRegisterRequest(login, "player_01", "abc12345");
        TestSdk.waitFor(login::isFinishing);
        user = UserDataManager.instance(app).getCurrentUser();
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand runs the service directly, since Robolectric only records a started service
        // and does not run it on its own.
        Robolectric.buildService(QLSocketService.class, intent).create().startCommand(0, 1);
        awaitReceived("\"type\":\"data\"", 1);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Counts matching lines among everything received so far, so a count above one waits for
     * repeats.
     */
    private void awaitReceived(String part, int count) throws InterruptedException {
        TestSdk.waitFor(() -> server.received.stream().filter(l -> l.contains(part)).count() >= count);
    }

    private <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        // Waits for both the right dialog type and for it to be showing, since dialogs are shown
        // on the main thread some time after the message arrives.
        TestSdk.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void loginHandshakeSendsTokenThenDeviceData() throws Exception {
        // The first line the client sends is the login with the stored uid and token; the second
        // carries the device data.
        JSONObject login = JSON.parseObject(server.received.get(0));
        assertEquals("login", login.getString("type"));
        assertEquals(user.getUid(), login.getJSONObject("data").getString("uid"));
        assertEquals(user.getToken(), login.getJSONObject("data").getString("token"));
        JSONObject data = JSON.parseObject(server.received.get(1)).getJSONObject("data");
        assertEquals(DevicesUtil.getFinalUUID(app), data.getString("uuid"));
        // Resolution is sent as two numbers joined by an asterisk, and network type comes back as
        // MOBILE under Robolectric.
        assertTrue(data.getString("resolution").matches("\\d+\\*\\d+"));
        assertFalse(data.getString("device_type").isEmpty());
        assertEquals("MOBILE", data.getString("network_type"));

        // Two messages in one write, separated by CRLF, must each be answered, so the client
        // splits incoming text on line breaks.
        server.send("{\"type\":\"ping\"}\r\n{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 2);
    }

    @Test
    public void wrongTokenGetsNoDeviceData() throws Exception {
        // With a stale token, the second service's login is sent but is not followed by device
        // data, so the data count stays at the one from setUp; the sleep gives a late message time
        // to arrive.
        user.setToken("stale");
        Robolectric.buildService(QLSocketService.class, new Intent().putExtra("targetHostAndPort", server.socketAddress()))
                .create().startCommand(0, 1);
        awaitReceived("stale", 1);
        Thread.sleep(300);
        assertEquals(1, server.received.stream().filter(l -> l.contains("\"type\":\"data\"")).count());
    }

    @Test
    public void noticeShowsTipsDialog() throws Exception {
        server.send("{\"type\":\"notice\",\"data\":\"{\\\"title\\\":\\\"公告\\\",\\\"content\\\":\\\"维护通知\\\"}\"}");
        VisitorTipsDialog dialog = awaitDialog(VisitorTipsDialog.class);
        assertEquals("公告", text(dialog, R.id.tvw_tips_title));
        assertEquals("维护通知", text(dialog, R.id.tvw_tips_content));
        // The ping reply shows the notice was fully handled before confirm is clicked.
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 1);
        dialog.findViewById(R.id.tvw_tips_confirm).performClick();
        TestSdk.waitFor(() -> !dialog.isShowing());
        // Confirming a notice only closes the dialog; the connection stays open.
        assertTrue(server.connected());
    }

    @Test
    public void kickShowsTipsAndConfirmClosesSocket() throws Exception {
        server.send("{\"type\":\"kick\",\"code\":1,\"message\":\"账号在其他设备登录\"}");
        VisitorTipsDialog dialog = awaitDialog(VisitorTipsDialog.class);
        assertEquals("账号在其他设备登录", text(dialog, R.id.tvw_tips_content));
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 1);
        dialog.findViewById(R.id.tvw_tips_confirm).performClick();
        // Confirming a kick closes the socket, which the server sees as a disconnect.
        TestSdk.waitFor(() -> !server.connected());
    }

    @Test
    public void realOnlyForTheCurrentUnverifiedUser() throws Exception {
        // A real message for another uid, and one for the current user once marked authenticated,
        // are both ignored; the pings show each was processed before the dialog check.
        server.send("{\"type\":\"real\",\"code\":1,\"message\":\"请实名\",\"data\":{\"uid\":\"other\"}}");
        Thread.sleep(100);
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 1);
        user.setAuth(true);
        server.send("{\"type\":\"real\",\"code\":1,\"message\":\"请实名\",\"data\":{\"uid\":\"" + user.getUid() + "\"}}");
        Thread.sleep(100);
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 2);
        assertFalse(ShadowDialog.getLatestDialog() instanceof IdentifyVerifyDialog);
    }

    @Test
    public void identifySubmitVerifiesTheUser() throws Exception {
        server.send("{\"type\":\"real\",\"code\":1,\"message\":\"请完成实名认证\",\"data\":{\"uid\":\"" + user.getUid() + "\"}}");
        IdentifyVerifyDialog dialog = awaitDialog(IdentifyVerifyDialog.class);
        assertEquals("请完成实名认证", text(dialog, R.id.tvw_identify_message));
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 1);
        ((EditText) dialog.findViewById(R.id.edt_real_name)).setText("张三");
        ((EditText) dialog.findViewById(R.id.edt_id_number)).setText("12345");
        // A five-character id number is refused locally with a toast and the dialog stays open; a
        // well-formed eighteen-character one submits and closes it.
        dialog.findViewById(R.id.tvw_identify_submit).performClick();
        TestSdk.waitFor(() -> "身份证号格式错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) dialog.findViewById(R.id.edt_id_number)).setText("11010519491231002X");
        dialog.findViewById(R.id.tvw_identify_submit).performClick();
        TestSdk.waitFor(() -> !dialog.isShowing());
        // reset reloads the user store, so isAuth is read from what was saved rather than from the
        // in-memory user.
        TestSdk.reset();
        assertTrue(UserDataManager.instance(app).getUserData(user.getUid()).isAuth());
    }

    @Test
    public void payIsReportedOnceAfterThreeSeconds() throws Exception {
        SDKParams.AD_FLAG = true;
        // The pay report is delayed three seconds: there is none at 2.5 seconds and one
        // afterwards. The same order sent again is not reported, and 650 becomes amount=6.
        String pay = "{\"type\":\"pay\",\"code\":1,\"data\":{\"uid\":\"" + user.getUid() + "\",\"money\":\"650\",\"order_id\":\"A1\"}}";
        server.send(pay);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, purchases());
        TestSdk.waitFor(() -> purchases() == 1);
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(l -> l.msg.contains("amount=6")));
        server.send(pay);
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, purchases());
    }

    private static long purchases() {
        return ShadowLog.getLogsForTag("AppLog").stream().filter(l -> l.msg.startsWith("purchase")).count();
    }

    @Test
    public void thirtySecondsWithoutPingReconnectsAndAPingKeepsIt() throws Exception {
        // Thirty idle seconds on the main looper with no ping make the client reconnect, sending
        // login and data again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitReceived("\"type\":\"login\"", 2);
        awaitReceived("\"type\":\"data\"", 2);
        server.send("{\"type\":\"ping\"}");
        awaitReceived("\"type\":\"ping\"", 1);
        // After a ping, another thirty seconds bring no third login, because the ping keeps the
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(2, server.received.stream().filter(l -> l.contains("\"type\":\"login\"")).count());
    }
}
