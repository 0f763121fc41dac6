/*
 * Collects device facts for the SDK: a persistent install id, the IMEI where allowed, model, OS
 * release, screen size, carrier, network type and an ANDROID_ID placed in SDKParams.SDK_OAID. Most
 * readers return an empty string or "NONE" rather than null when data is unavailable.
 */
package com.obmemex.sdklibrary.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.obmemex.sdklibrary.param.SDKParams;

import java.util.UUID;

public class DevicesUtil {

    /**
     * SDK 在外部存储上的保存目录
     */
    public static String getLocalSavePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/sdklibrary";
    }

    /**
     * 设备唯一标识：第一次生成后保存，以后一直使用
     */
    public static String getFinalUUID(Context context) {
        // Generated once with a random UUID and saved under SDK_UUID; later calls read the saved
        // value, so it lasts until the app's preferences are cleared. An empty stored value counts
        // as missing.
        String uuid = (String) SharedPreferenceUtil.getPreference(context, "SDK_UUID", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferenceUtil.savePreference(context, "SDK_UUID", uuid);
        }
        return uuid;
    }

    /**
     * 没有电话权限或高于安卓10时无法获取，返回空字符串
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        // Both checks short-circuit to an empty string: above API level 29 (Q), or without
        // READ_PHONE_STATE granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        // getDeviceId can still throw, for example a SecurityException, so any failure also yields
        // an empty string.
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 分辨率：宽*高
     */
    public static String getDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel size from the current display metrics, e.g. "1080*2340"; width and height follow
        // the current orientation.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String phoneCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when no telephony service is returned; otherwise the operator name as the system
        // reports it.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // NONE without a connected active network, WIFI for Wi-Fi, and MOBILE for every other
        // connected type.
        if (info == null || !info.isConnected()) return "NONE";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /**
     * OAID 需要手机厂商的标识服务，这里没有该服务，用设备的 ANDROID_ID 代替
     */
    public static void refreshOAID(Context context) {
        // The value is written to the global SDKParams.SDK_OAID instead of returned, so callers
        // read that field afterwards.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SDKParams.SDK_OAID = androidId == null ? "" : androidId;
    }
}
