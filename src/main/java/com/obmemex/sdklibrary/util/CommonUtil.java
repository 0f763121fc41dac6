/*
 * Stateless checks of screen orientation and of phone, password and user name input; each format
 * check returns false for null.
 */
package com.obmemex.sdklibrary.util;

import android.content.Context;

public class CommonUtil {

    /**
     * 屏幕方向：1 竖屏，2 横屏
     */
    public static int getScreenDirection(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * 大陆手机号：1 开头的 11 位数字
     */
    public static boolean isPhoneNumber(String phone) {
        // Whole-string match: "13000000000" passes, while "12000000000" or a ten-digit number
        // fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 密码：6-20 位字母、数字、特殊符号
     */
    public static boolean isPasswordCorrect(String password) {
        // Printable ASCII without space, so "abc 123" fails.
        return password != null && password.matches("[\\x21-\\x7E]{6,20}");
    }

    /**
     * 用户名：6-20 位字母、数字、下划线
     */
    public static boolean isUserName(String userName) {
        // Java's \w is ASCII letters, digits and underscore only, so Chinese characters fail.
        return userName != null && userName.matches("\\w{6,20}");
    }
}
