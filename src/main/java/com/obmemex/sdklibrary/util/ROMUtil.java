/*
 * Detects the vendor system by probing ROMS in order and taking the first entry whose system
 * property is non-empty; getName and getVersion each probe again. Properties are read by
 * reflection and any failure reads as empty, so no match yields "Android" and the platform
 * release.
 */
package com.obmemex.sdklibrary.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * 手机厂商系统的名称和版本，从系统属性读取；都没有时为原生 Android
 */
public class ROMUtil {
    private static final String[][] ROMS = {
            {"MIUI", "ro.miui.ui.version.name"},
            {"EMUI", "ro.build.version.emui"},
            {"ColorOS", "ro.build.version.opporom"},
            {"FuntouchOS", "ro.vivo.os.version"},
            {"Flyme", "ro.flyme.version.id"},
            {"OneUI", "ro.build.version.oneui"},
    };

    public static String getName() {
        String[] rom = find();
        return rom == null ? "Android" : rom[0];
    }

    public static String getVersion() {
        String[] rom = find();
        return rom == null ? Build.VERSION.RELEASE : getProp(rom[1]);
    }

    private static String[] find() {
        for (String[] rom : ROMS) {
            // Order settles ties: a device exposing two of these properties reports the earlier
            // entry.
            if (!TextUtils.isEmpty(getProp(rom[1]))) return rom;
        }
        return null;
    }

    private static String getProp(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
