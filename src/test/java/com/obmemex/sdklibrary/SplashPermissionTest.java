/*
 * Exercises QLSplashActivity's permission flow under Robolectric through GameSplash, a subclass
 * that counts onSplashStop calls. Launch shows PermissionStateDialog unless both permissions are
 * granted or storage was refused before. Confirming asks for phone state and storage together, and
 * the answer, fed back through answer, decides SDKParams.PERMISSION_FLAG, which refusal keys go
 * into shared preferences, and when the splash ends. setUp resets the SDK and clears
 * PERMISSION_FLAG so each launch starts unanswered.
 */
package com.obmemex.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;


import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;
import com.obmemex.sdklibrary.view.dialog.AgreementDialog;
import com.obmemex.sdklibrary.view.dialog.PermissionStateDialog;
import com.obmemex.sdklibrary.view.dialog.PrivacyAgreementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashPermissionTest {

    /** The game's splash: overrides the empty hook. */
    public static class GameSplash extends QLSplashActivity {
        /**
         * Incremented once per onSplashStop call, so tests can assert the splash ended exactly
         * once.
         */
        int stops;

        @Override
        public void onSplashStop() {
            stops++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        SDKParams.PERMISSION_FLAG = false;
    }

    private GameSplash launch() {
        return Robolectric.buildActivity(GameSplash.class).setup().get();
    }

    private static View view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private Object pref(String key, Object def) {
        return SharedPreferenceUtil.getPreference(app, key, def);
    }

    /**
     * Answers the pending request as the system would: it must list exactly two permissions, and
     * results are given in that order, phone state then storage. Idling then runs the activity's
     * result handling.
     */
    private static void answer(Activity activity, int phone, int storage) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(2, asked.length);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{phone, storage}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Relies on the splash layout having an ImageView as the first child of the root's first
     * child; returns the drawable resource that image was loaded from.
     */
    private static int splashImage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void noticeConfirmGrantedShowsSplashThenStops() {
        // portrait selects the portrait splash drawable.
        GameParams.SDK_SPLASH = "portrait";
        GameSplash splash = launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof PermissionStateDialog);
        assertTrue(notice.isShowing());
        TextView content = (TextView) view(notice, R.id.tvw_ps_content);
        Spanned text = (Spanned) content.getText();
        // The notice text holds two links, and every colored span uses the red text color.
        assertTrue(text.toString().startsWith("请你在使用本游戏前充分阅读《用户注册协议》及《隐私协议》"));
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);
        int red = app.getColor(R.color.text_red_color);
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(red, span.getForegroundColor());
        }
        assertFalse(((CheckBox) view(notice, R.id.cb_no_again)).isChecked());

        // Confirm closes the notice before the request is answered.
        view(notice, R.id.tvw_ps_confirm).performClick();
        assertFalse(notice.isShowing());
        answer(splash, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        assertTrue(SDKParams.PERMISSION_FLAG);
        assertEquals(R.drawable.ht_splash_portrait, splashImage(splash));
        // The splash stops between 1.4 and 1.6 seconds after the grant: none at 1400 ms, one after
        // 200 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(0, splash.stops);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, splash.stops);
    }

    @Test
    public void deniedWithRationaleRecordsBothAndDate() {
        // With rationale allowed for both, a double denial records both refusal keys and a date
        // but not PS_NO_AGAIN_FLAG, and the splash still stops once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        GameSplash splash = launch();
        view(ShadowDialog.getLatestDialog(), R.id.tvw_ps_confirm).performClick();
        answer(splash, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        assertEquals(true, pref("RPS_noagain", false));
        assertEquals(true, pref("WES_noagain", false));
        assertFalse(((String) pref("PS_NO_AGAIN_DATE", "")).isEmpty());
        assertEquals(false, pref("PS_NO_AGAIN_FLAG", false));
        assertFalse(SDKParams.PERMISSION_FLAG);
        assertEquals(1, splash.stops);
    }

    @Test
    public void deniedForeverStopsAtFirstAndSetsFlag() {
        // Without rationale, a denial counts as permanent: the flag is set and only the phone key
        // is recorded, with no date, so checking stops at the first permission.
        GameSplash splash = launch();
        view(ShadowDialog.getLatestDialog(), R.id.tvw_ps_confirm).performClick();
        answer(splash, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        assertEquals(true, pref("PS_NO_AGAIN_FLAG", false));
        assertEquals(true, pref("RPS_noagain", false));
        assertEquals(false, pref("WES_noagain", false));
        assertEquals("", pref("PS_NO_AGAIN_DATE", ""));
        assertEquals(1, splash.stops);
    }

    @Test
    public void noNoticeWhenGrantedOrStorageRefusedBefore() {
        // landscape selects the landscape drawable; with both permissions granted, no notice is
        // shown at all.
        GameParams.SDK_SPLASH = "landscape";
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GameSplash granted = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.ht_splash_landscape, splashImage(granted));

        // With both permissions denied but storage recorded as refused before, the notice is
        // skipped and the splash has already stopped once on launch; an empty SDK_SPLASH is used
        // here.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GameParams.SDK_SPLASH = "";
        SharedPreferenceUtil.savePreference(app, "WES_noagain", true);
        GameSplash refused = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, refused.stops);
    }

    @Test
    public void cancelWithBoxStoresFlagAndForces() {
        // Tests the dialog directly on a plain activity; the listener counts onForce and onNormal
        // calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] calls = new int[2];
        PermissionStateDialog dialog = new PermissionStateDialog(activity, "", new PermissionStateDialog.OnForceStateCancelListener() {
            @Override
            public void onForce() {
                calls[0]++;
            }

            @Override
            public void onNormal() {
                calls[1]++;
            }
        });
        dialog.show();
        // Ticking the box then cancelling saves PS_NO_AGAIN_FLAG, calls onForce rather than
        // onNormal, and closes the dialog.
        view(dialog, R.id.cb_no_again).performClick();
        view(dialog, R.id.tvw_ps_cancel).performClick();
        assertEquals(true, pref("PS_NO_AGAIN_FLAG", false));
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        assertFalse(dialog.isShowing());
        // A new dialog reads the saved flag and shows the box ticked, and it shows the content
        // text it was given; the listener is null because this dialog is never cancelled.
        Dialog again = new PermissionStateDialog(activity, "请开启存储权限", null) {{ show(); }};
        assertTrue(((CheckBox) view(again, R.id.cb_no_again)).isChecked());
        assertEquals("请开启存储权限", ((TextView) view(again, R.id.tvw_ps_content)).getText().toString());
    }

    @Test
    public void noticeLinksOpenAgreementPages() {
        launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        Spanned text = (Spanned) ((TextView) view(notice, R.id.tvw_ps_content)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first link spans the user agreement title, brackets included.
        assertEquals("《用户注册协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        // Each link opens its page in a dialog whose WebView loads the matching SDKParams URL: the
        // first is exactly an AgreementDialog, the second a PrivacyAgreementDialog, and close
        // dismisses the page.
        links[0].onClick(view(notice, R.id.tvw_ps_content));
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals(AgreementDialog.class, page.getClass());
        assertEquals(SDKParams.USER_AGREEMENT, shadowOf((WebView) view(page, R.id.wvw_agreement)).getLastLoadedUrl());
        view(page, R.id.tvw_agreement_close).performClick();
        assertFalse(page.isShowing());

        links[1].onClick(view(notice, R.id.tvw_ps_content));
        page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof PrivacyAgreementDialog);
        assertEquals(SDKParams.PRIVACY_AGREEMENT, shadowOf((WebView) view(page, R.id.wvw_agreement)).getLastLoadedUrl());
    }

    @Test
    public void floatFlagOpensOverlayPageBeforeRequest() {
        // With SHOW_FLOAT_FLAG on and overlay drawing not allowed, confirm opens the overlay
        // settings page first, then the permission request.
        SDKParams.SHOW_FLOAT_FLAG = true;
        ShadowSettings.setCanDrawOverlays(false);
        GameSplash splash = launch();
        view(ShadowDialog.getLatestDialog(), R.id.tvw_ps_confirm).performClick();
        // started ones come back newest first: the request, then the overlay page before it
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(splash).getNextStartedActivity().getAction());
        // The overlay page needs no answer; granting both permissions still ends with a single
        // stop.
        answer(splash, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, splash.stops);
    }
}
