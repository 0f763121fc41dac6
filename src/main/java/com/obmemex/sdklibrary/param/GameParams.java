/*
 * Global mutable strings for settings the game supplies, each an empty string until assigned.
 */
package com.obmemex.sdklibrary.param;

/**
 * 游戏设置的参数，游戏未设置时为空字符串
 */
public class GameParams {

    public static String SDK_SPLASH = "";

    public static String CHANNEL_PACKAGE = "";

    public static String GAME_CHANNEL_ID = "";

    public static String GAME_ID = "";

    public static String GAME_PACKAGE_NAME = "";

    public static String GAME_PACKAGE_VERSION = "";

    public static String GAME_SDK_VERSION = "";
}
