/*
 * Checks under Robolectric that QLGameSDK.init and ADHelper's event calls reach the analytics log,
 * by capturing the messages written under the AppLog tag. Each test resets the SDK and fixes the
 * app id and channel in setUp. It then turns SDKParams.AD_FLAG on or off before init, since that
 * flag decides whether any report is written at all. appLog drains the captured log on every call,
 * so each assertion sees only what happened since the previous one.
 */
package com.obmemex.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.platform.ADHelper;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        HTLog.isDebug = false; // ADHelper's own debug lines use the tag "AppLog" too
        SDKParams.JRTT_APP_ID = "app1";
        SDKParams.JRTT_CHANEL = "jrtt";
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Lines starting with config are left out so the lists hold only the calls; ShadowLog is
     * cleared after reading, so the next call returns only entries logged since.
     */
    private static List<String> appLog() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog")) {
            if (!item.msg.startsWith("config ")) calls.add(item.msg);
        }
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void startKeepsApplicationAndGameActivity() {
        assertSame(app, QLApplicationManager.getApplication());
        SDKParams.AD_FLAG = true;
        QLGameSDK.init(game);
        assertSame(game, QLGameSDK.getCurrentContext());
        assertEquals(List.of("setEncryptAndCompress true", "init appId=app1 channel=jrtt"), appLog());

        // A set CHANNEL_PACKAGE replaces the jrtt channel on the next init; index 1 is the init
        // line, after the repeated setEncryptAndCompress.
        GameParams.CHANNEL_PACKAGE = "pkg";
        QLGameSDK.init(game);
        assertEquals("init appId=app1 channel=pkg", appLog().get(1));
    }

    @Test
    public void reportsReachAppLogWhenAdFlagIsOn() {
        SDKParams.AD_FLAG = true;
        QLGameSDK.init(game);
        appLog();
        ADHelper ad = ADHelper.instance();
        ad.onResume(game);
        ad.onPaused(game);
        // The first login also reports a register and stores HAS_REGISTER; the second repeats only
        // setUserUniqueID and login.
        ad.login("u", "42");
        ad.login("u", "42");
        // Money is in cents with the remainder dropped: 650 is reported as amount=6 and 1250 as
        // amount=12. The order and product ids are stored under the key A1_p6, joined by an
        // underscore.
        ad.pay("A1", "650", "p6");
        ad.logout();
        assertEquals(List.of("onResume", "onPause",
                "register method=jrtt success=true", "setUserUniqueID 42", "login method=jrtt success=true",
                "setUserUniqueID 42", "login method=jrtt success=true",
                "purchase type=游戏币 name=元宝 id=1 num=1 channel=jrtt currency=¥ success=true amount=6",
                "setUserUniqueID null"), appLog());
        assertEquals("A1_p6", SharedPreferenceUtil.getPreference(app, "A1_p6", ""));
        assertEquals(true, SharedPreferenceUtil.getPreference(app, "HAS_REGISTER", false));

        // With PAY_TEST on, the amount reported is 6 rather than the 12 that 1250 gives with it
        // off.
        SDKParams.PAY_TEST = true;
        ad.pay("A2", "1250", "p12");
        assertTrue(appLog().get(0).endsWith("amount=6"));
        SDKParams.PAY_TEST = false;
        ad.pay("A3", "1250", "p12");
        assertTrue(appLog().get(0).endsWith("amount=12"));
    }

    @Test
    public void registerOnlyOnFirstInstallAndNothingWhenFlagOff() {
        SDKParams.AD_FLAG = true;
        QLGameSDK.init(game);
        appLog();
        // Without FIRST_INSTALL_FLAG, login skips the register report.
        SDKParams.FIRST_INSTALL_FLAG = false;
        ADHelper.instance().login("u", "42");
        assertEquals(List.of("setUserUniqueID 42", "login method=jrtt success=true"), appLog());

        // With AD_FLAG off before a fresh init, none of these calls log anything and pay stores no
        // order key.
        SDKParams.AD_FLAG = false;
        QLGameSDK.init(game);
        ADHelper ad = ADHelper.instance();
        ad.onResume(game);
        ad.login("u", "42");
        ad.pay("A1", "650", "p6");
        ad.logout();
        assertEquals(List.of(), appLog());
        assertEquals("", SharedPreferenceUtil.getPreference(app, "A1_p6", ""));
    }
}
