/*
 * Holds the SDK's global settings as public static fields that start with the defaults below and
 * can be read or reassigned from anywhere at run time. ADHelper reads AD_FLAG to gate every
 * analytics call, uses JRTT_APP_ID and JRTT_CHANEL when it sets up AppLog, and uses PAY_TEST when
 * it reports purchases. It also stores the persisted register state into HAS_REGISTER_FLAG.
 */
package com.obmemex.sdklibrary.param;

import com.alibaba.fastjson.JSONObject;
import com.obmemex.sdklibrary.util.DevicesUtil;
import com.obmemex.sdklibrary.util.HTLog;

public class SDKParams {

    public static String KEFU_QQ = "100000000";
    public static String KEFU_URL = "http://q.url.cn/cdLp3l?type=wpa&qidian=true&uin=";

    public static String PRIVACY_AGREEMENT="https://sdk.api.example/privacy.html";
    public static String USER_AGREEMENT="https://sdk.api.example/reg.html";

    /**
     * SDK 服务器接口地址
     */
    public static String SDK_API_URL="https://sdk.api.example/api";

    /**
     * Left at the int default of 0 until something assigns it.
     */
    public static int AUTH_CLOSE;
    public static int OPEN_ADULT_SWITCH=2;

    /**
     * Copies HTLog.isDebug once, when this class is initialized; later changes to HTLog.isDebug
     * are not reflected here.
     */
    public static boolean IS_CRASH= HTLog.isDebug;

    public static boolean PERMISSION_FLAG=false;

    public static boolean LOG_FLAG=false;

    public static boolean SELF_LOG_FLAG=false;

    public static String SDK_OAID="";

    /**
     * DevicesUtil.getLocalSavePath() runs once during class initialization, so this path stays
     * fixed unless it is reassigned.
     */
    public static String SDK_SAVE_PATH= DevicesUtil.getLocalSavePath();

    public static boolean SHOW_FLOAT_FLAG=false;

    public static boolean RED_ENVELOPE_FLAG=false;

    public static String RED_ENVELOPE_URL="";

    public static String SDK_UID="";

    public static String USER_TOKEN="";

    public static boolean FIRST_INSTALL_FLAG=true;

    /**
     * ADHelper.register and login overwrite this from the stored HAS_REGISTER preference, so the
     * default only holds until one of them runs with AD_FLAG on.
     */
    public static boolean HAS_REGISTER_FLAG=false;

    public static boolean ONLY_MOBILE_LOGIN=true;

    public static boolean NORMAL_LOGIN=false;

    public static boolean VISITOR_MODEL_FLAG=false;

    public static int LOGIN_TYPE=2;

    public static boolean DEBUG_FLAG;

    public static String GAME_PLATFORM = "default";

    /**
     * When true, ADHelper.pay reports a fixed amount of 6 instead of the converted order price.
     */
    public static boolean PAY_TEST=false;

    public static String PAY_TEST_VALUE = "1";

    public static boolean PAY_RANDOM = false;

    public static JSONObject RANDOM_1=null;

    public static JSONObject RANDOM_2=null;

    public static String BASE_GAME_ID="";

    public static String CP_KEY="";


    //广告信息
    //广告账号是否打开
    public static boolean AD_FLAG = false;



    //火山引擎
    public static boolean JRTT_FLAG = false;

    public static String JRTT_APP_ID = "";

    public static String JRTT_APP_NAME = "";

    /**
     * ADHelper uses this as the AppLog and payment channel whenever GameParams.CHANNEL_PACKAGE is
     * the empty string.
     */
    public static String JRTT_CHANEL = "";

    public static String JRTT_PACKAGE_NAME = "";

    public static String JRTT_MAP = "";



    //广点通
    public static boolean GDT_FLAG = false;

    public static String GDT_USER_ID = "";

    public static String GDT_APP_KEY = "";

    public static String GDT_CHANEL = "";

    public static String GDT_PACKAGE_NAME = "";



    //快手
    public static boolean KS_FLAG = false;

    public static String KS_APP_ID = "";

    public static String KS_APP_NAME = "";

    public static String KS_CHANEL = "";

    public static String KS_PACKAGE_NAME = "";




    //百度mtj
    public static boolean BD_FLAG = false;

    public static String BD_APP_ID = "";

    public static String BD_APP_KEY = "";

    public static String BD_CHANEL = "";

    public static String BD_PACKAGE_NAME = "";





    //UC
    public static boolean UC_FLAG = false;

    public static String UC_SDK_ID = "";

    public static String UC_APP_NAME = "";

    public static String UC_CHANEL = "";

    public static String UC_PACKAGE_NAME = "";





}
