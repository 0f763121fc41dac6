/*
 * Drives LoginActivity through its phone, account and visitor paths against a local SdkServer, and
 * checks what ends up in UserDataManager, SDKParams, toasts and started services. Clicks run the
 * main looper to idle, so synchronous validation toasts can be asserted at once. Server replies
 * arrive later and are awaited with TestSdk.waitFor. TestSdk.reset, called in setUp and inside
 * tests, rebuilds SDK state; the user-store test uses it to show that stored accounts survive a
 * restart.
 */
package com.obmemex.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.service.QLSocketService;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;
import com.obmemex.sdklibrary.view.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * An eleven-digit number, the form the phone check accepts; the ten-digit variant used below
     * is refused.
     */
    private static final String PHONE = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new SdkServer(0, 0, 0);
        SDKParams.SDK_API_URL = server.apiUrl();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper runs the work posted by the click before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls because the toast appears only once the server's reply has been handled.
     */
    private void awaitToast(String text) throws InterruptedException {
        TestSdk.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Ends when the button shows its sixty-second countdown, meaning the code request went
     * through; server.codeFor then returns the code issued for PHONE.
     */
    private void requestCode() throws InterruptedException {
        type(R.id.edt_tel, PHONE);
        click(R.id.tvw_get_verify_code);
        TestSdk.waitFor(() -> text(R.id.tvw_get_verify_code).equals("60S后可重新发送"));
    }

    @Test
    public void phoneLoginStoresUserStartsSocketAndCloses() throws Exception {
        // AD_FLAG must be on before init for the login to be reported under AppLog, which the last
        // assertion checks.
        SDKParams.AD_FLAG = true;
        QLGameSDK.init(activity);
        requestCode();
        type(R.id.edt_verify_code, server.codeFor(PHONE));
        type(R.id.et_register_password, "abc12345");
        // The agreement box must be ticked, or submit stops with the agreement toast.
        click(R.id.cbx_register);
        click(R.id.tvw_phone_register);
        // The activity finishing is the sign that the login completed.
        TestSdk.waitFor(activity::isFinishing);

        UserData user = UserDataManager.instance(app).getCurrentUser();
        assertEquals(PHONE, user.getUserName());
        assertEquals(user.getUid(), SDKParams.SDK_UID);
        assertEquals(user.getToken(), SDKParams.USER_TOKEN);
        assertEquals(user.getUid(), UserDataManager.instance(app).getLastUserData().getUid());
        // Login starts QLSocketService with the server's socket address in the targetHostAndPort
        // extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(QLSocketService.class.getName(), service.getComponent().getClassName());
        assertEquals(server.socketAddress(), service.getStringExtra("targetHostAndPort"));
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(l -> l.msg.startsWith("login ")));
    }

    @Test
    public void codeButtonCountsDownSixtySeconds() throws Exception {
        requestCode();
        TextView button = activity.findViewById(R.id.tvw_get_verify_code);
        assertEquals(R.drawable.bg_button_gray, shadowOf(button.getBackground()).getCreatedFromResId());
        assertFalse(button.isClickable());
        // After 58 of the 60 seconds, a count of 1 to 3 is accepted, since the countdown may be a
        // tick ahead of or behind the idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertTrue(text(R.id.tvw_get_verify_code).matches("[1-3]S后可重新发送"));
        // Three more seconds pass the end of the countdown, restoring the label, the blue
        // background and clickability.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取验证码", text(R.id.tvw_get_verify_code));
        assertEquals(R.drawable.bg_button_blue, shadowOf(button.getBackground()).getCreatedFromResId());
        assertTrue(button.isClickable());
    }

    @Test
    public void phoneChecksStopBeforeTheServer() throws Exception {
        // Checks run in a fixed order and each click shows only the first failure: empty phone,
        // missing code, unticked agreement, then phone format, then the password rule.
        click(R.id.tvw_phone_register);
        assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
        type(R.id.edt_tel, "12345");
        click(R.id.tvw_phone_register);
        assertEquals("请先填入手机验证码", ShadowToast.getTextOfLatestToast());
        type(R.id.edt_verify_code, "123456");
        click(R.id.tvw_phone_register);
        assertEquals("请阅读并同意用户服务协议&隐私协议", ShadowToast.getTextOfLatestToast());
        click(R.id.cbx_register);
        click(R.id.tvw_phone_register);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.edt_tel, PHONE);
        // A three-character password fails the 6 to 20 rule even though every earlier check now
        // passes.
        type(R.id.et_register_password, "abc");
        click(R.id.tvw_phone_register);
        assertEquals("密码6-20位字母 数字 特殊符号", ShadowToast.getTextOfLatestToast());

        // A ten-digit number is refused before any request is made, so the server holds no code
        // for it.
        type(R.id.edt_tel, "1380013800");
        click(R.id.tvw_get_verify_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(server.codeFor("1380013800"));

        // With all local checks passing, the made-up code 123456 reaches the server and is
        // rejected, leaving the activity open and no user stored.
        type(R.id.edt_tel, PHONE);
        type(R.id.et_register_password, "abc12345");
        click(R.id.tvw_phone_register);
        awaitToast("验证码错误");
        assertFalse(activity.isFinishing());
        assertTrue(UserDataManager.instance(app).getUserList().isEmpty());
    }

    @Test
    public void eyeSwitchesPasswordVisibility() {
        EditText password = activity.findViewById(R.id.et_register_password);
        ImageView eye = activity.findViewById(R.id.ivw_pwd_visibility);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.icon_pwd_enable, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.icon_pwd_disable, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void otherViewsLogInThroughTheServer() throws Exception {
        // tvw_register opens the account register form; a successful register logs the user in and
        // closes the activity.
        click(R.id.tvw_register);
        type(R.id.edt_account_name, "player_01");
        type(R.id.edt_account_password, "abc12345");
        click(R.id.tvw_account_submit);
        TestSdk.waitFor(activity::isFinishing);
        assertEquals("player_01", UserDataManager.instance(app).getCurrentUser().getUserName());

        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Registering the same name again on a new activity gets the duplicate-name toast from the
        // server.
        click(R.id.tvw_register);
        type(R.id.edt_account_name, "player_01");
        type(R.id.edt_account_password, "abc12345");
        click(R.id.tvw_account_submit);
        awaitToast("用户名已被注册");
        // Back: what Activity.onBackPressed does first (Robolectric's shadow of it only finishes)
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        // Popping the back stack brings back the phone form, whose phone field is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edt_tel).getVisibility());

        // tvw_login opens the account login form; a wrong password is refused by the server, while
        // a two-character name is refused locally without any request.
        click(R.id.tvw_login);
        type(R.id.edt_account_name, "player_01");
        type(R.id.edt_account_password, "wrong123");
        click(R.id.tvw_account_submit);
        awaitToast("用户名或密码错误");
        type(R.id.edt_account_name, "pl");
        click(R.id.tvw_account_submit);
        assertEquals("用户名6-20位字母 数字 下划线", ShadowToast.getTextOfLatestToast());
        type(R.id.edt_account_name, "player_01");
        type(R.id.edt_account_password, "abc12345");
        click(R.id.tvw_account_submit);
        TestSdk.waitFor(activity::isFinishing);

        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The visitor path needs no fields. Its user name starts with visitor_, and the store now
        // holds two users: player_01 and the visitor.
        click(R.id.tvw_visitor_login);
        click(R.id.tvw_visitor_start);
        TestSdk.waitFor(activity::isFinishing);
        assertTrue(UserDataManager.instance(app).getCurrentUser().getUserName().startsWith("visitor_"));
        assertEquals(2, UserDataManager.instance(app).getUserList().size());
    }

    @Test
    public void game407ShowsRegisterOnlyWithoutStoredUsers() throws Exception {
        // With GAME_ID 407, the register link and visitor tip show only while no user is stored;
        // once one is stored both are gone and REGISTER_STATUS is saved as 1.
        GameParams.GAME_ID = "407";
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvw_register).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvw_visitor_tip).getVisibility());

        UserData user = new UserData();
        user.setUid("1");
        UserDataManager.instance(app).updateUserData(user);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tvw_register).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvw_visitor_tip).getVisibility());
        assertEquals(1, SharedPreferenceUtil.getPreference(app, "REGISTER_STATUS", 0));
    }

    @Test
    public void userStoreKeepsOrderAndSurvivesRestart() throws Exception {
        UserDataManager manager = UserDataManager.instance(app);
        // Storing uid 1 a second time moves it to last rather than adding a duplicate, so the list
        // is 2 then 1 and getLastUserData returns 1.
        for (String uid : new String[]{"1", "2", "1"}) {
            UserData user = new UserData();
            user.setUid(uid);
            user.setUserName("user" + uid);
            manager.updateUserData(user);
        }
        assertEquals("1", manager.getLastUserData().getUid());
        assertEquals("user2", manager.getUserList().get(0).getUserName());
        assertEquals("user2", manager.getUserData("2").getUserName());

        // reset rebuilds the manager, so the same size and order must come back from storage.
        TestSdk.reset();
        manager = UserDataManager.instance(app);
        assertEquals(2, manager.getUserList().size());
        assertEquals("1", manager.getLastUserData().getUid());
        // After removing 1, the last user falls back to 2, and stays so after a restart.
        manager.removeUserData("1");
        assertNull(manager.getUserData("1"));

        TestSdk.reset();
        assertEquals("2", UserDataManager.instance(app).getLastUserData().getUid());

        // storage granted later on Android 10: the accounts kept without it are still there
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q for the reload only, and restored in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            TestSdk.reset();
            assertEquals("2", UserDataManager.instance(app).getLastUserData().getUid());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
