/*
 * Gives each Robolectric test a fresh SDK state and a way to wait on work that ends on the main
 * looper. The SDK keeps its singletons, flags and ids in static fields that outlast a single test,
 * so reset() must run before each test. waitFor() then drives the main looper until a condition
 * holds, and fails the test if it never does.
 */
package com.obmemex.sdklibrary;

import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.platform.QLPlatform;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.view.SDKViewManager;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a fresh process' worth of SDK state for each Robolectric test. */
public class TestSdk {

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{UserDataManager.class, SDKViewManager.class, SDKEventManager.class, QLPlatform.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as their own class are cleared, which are the static single
                // instances; f.set(null, null) on an instance field would throw.
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SDKParams.AD_FLAG = false;
        SDKParams.SHOW_FLOAT_FLAG = false;
        SDKParams.PAY_TEST = false;
        SDKParams.FIRST_INSTALL_FLAG = true;
        SDKParams.ONLY_MOBILE_LOGIN = true;
        SDKParams.SDK_UID = "";
        SDKParams.USER_TOKEN = "";
        GameParams.SDK_SPLASH = "";
        GameParams.GAME_ID = "";
        GameParams.CHANNEL_PACKAGE = "";
        // Debug logging stays on, and ShadowLog is emptied, so a test's log assertions see only
        // its own lines.
        HTLog.isDebug = true;
        ShadowLog.clear();
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; each idle() runs tasks that background threads
        // posted to the main looper meanwhile.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so one still false after the last round fails here.
        assertTrue(condition.getAsBoolean());
    }
}
