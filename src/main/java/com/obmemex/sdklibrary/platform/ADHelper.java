/*
 * Forwards account, lifecycle and payment events to the AppLog analytics library, and does nothing
 * when SDKParams.AD_FLAG is off. One shared instance keeps the last Context and Activity it was
 * given. init must run with an Activity before register or pay, because both post their reports
 * through that Activity's UI thread. A successful init sets isInit, which onResume and onPaused
 * require. On a first install where the HAS_REGISTER preference is unset, login sends a register
 * event before its login event.
 */
package com.obmemex.sdklibrary.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.obmemex.sdklibrary.entity.pay.PayInfo;
import com.obmemex.sdklibrary.entity.role.SubmitRoleData;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;

public class ADHelper {
    /**
     * Volatile so the double-checked locking in instance() cannot hand out a partly constructed
     * object.
     */
    private static volatile ADHelper mAD = null;
    private Application mApplication;
    private Activity mActivity;
    private Context mContext;

    /**
     * Set only when AppLog.init returns without an exception; onResume and onPaused skip their
     * AppLog calls while it is false.
     */
    private boolean isInit=false;

    public static ADHelper instance() {
        if (mAD == null) {
            synchronized (ADHelper.class) {
                if (mAD == null) {
                    mAD = new ADHelper();
                }
            }
        }
        return mAD;
    }

    /**
     * Only stores the references and does not start AppLog; init later replaces mContext.
     */
    public void onCreate(Context mContext, Application mApplication) {
        this.mContext = mContext;
        this.mApplication = mApplication;

        HTLog.e("JRTT_FLAG == "+SDKParams.JRTT_FLAG);
    }

    public void onResume(Context mContext) {
        if(SDKParams.AD_FLAG){
            if(isInit) {
                AppLog.onResume(mContext);
            }
        }
    }

    public void onPaused(Context mContext) {
        if(SDKParams.AD_FLAG){
            if(isInit) {
                AppLog.onPause(mContext);
            }
        }
    }

    public void onDestroy(Context mContext) {

    }

    public void init(final Context mContext) {
        this.mContext = mContext;
        // The cast is outside the try block, so passing a non-Activity context throws
        // ClassCastException from this method.
        this.mActivity= (Activity) mContext;

        HTLog.e("当前Activity对象 == "+ mActivity);

        if(SDKParams.AD_FLAG){
            try {
                // The channel is GameParams.CHANNEL_PACKAGE unless that is the empty string, in
                // which case SDKParams.JRTT_CHANEL is used; register, login and pay make the same
                // choice.
                InitConfig config = new InitConfig(SDKParams.JRTT_APP_ID, GameParams.CHANNEL_PACKAGE.equals("")?SDKParams.JRTT_CHANEL:GameParams.CHANNEL_PACKAGE);
                config.setUriConfig(0);
                // IMEI collection is switched off only on API levels above Q; on Q and below the
                // library default is left in place.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q){
                    config.setImeiEnable(false);
                }
                config.setAutoTrackEnabled(true);
                config.setLogEnable(HTLog.isDebug);
                config.setEnablePlay(true);
                config.setAbEnable(true);
                config.setMacEnable(false);
                config.setAndroidIdEnabled(false);

                AppLog.setEncryptAndCompress(true);
                AppLog.init(this.mContext, config,mActivity);
                isInit=true;
                HTLog.e("Applog 初始化");
            }catch (Exception e){
                HTLog.e("Applog 初始化失败："+ e.getMessage());
                isInit=false;
            }
        }

    }


    public void register(String userName,final String uid){
        if(SDKParams.AD_FLAG){
            // Loads the persisted flag into the shared SDKParams field and saves true if it was
            // unset; the register event below is posted whether or not it was already set.
            SDKParams.HAS_REGISTER_FLAG = (boolean) SharedPreferenceUtil.getPreference(mContext, "HAS_REGISTER", false);
            if (!SDKParams.HAS_REGISTER_FLAG){
                SharedPreferenceUtil.savePreference(mContext, "HAS_REGISTER", true);
            }
        }

        if(SDKParams.AD_FLAG){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameReportHelper.onEventRegister(GameParams.CHANNEL_PACKAGE.equals("")?SDKParams.JRTT_CHANEL:GameParams.CHANNEL_PACKAGE,true);
                    HTLog.i("AppLog>>register UserUniqueID = " + uid);
                }
            });
        }
    }


    public void login(String userName,final String uid){

        if(SDKParams.AD_FLAG){
            SDKParams.HAS_REGISTER_FLAG = (boolean) SharedPreferenceUtil.getPreference(mContext, "HAS_REGISTER", false);
            // This branch saves true before calling register, so register reads true back and does
            // not save again, but still posts its event.
            if (SDKParams.FIRST_INSTALL_FLAG && !SDKParams.HAS_REGISTER_FLAG){
                SharedPreferenceUtil.savePreference(mContext, "HAS_REGISTER", true);
                register(userName,uid);
            }
        }

        if(SDKParams.AD_FLAG){
            // Ties later events to this uid until logout clears it with null.
            AppLog.setUserUniqueID(uid);
            GameReportHelper.onEventLogin(GameParams.CHANNEL_PACKAGE.equals("")?SDKParams.JRTT_CHANEL:GameParams.CHANNEL_PACKAGE,true);
            HTLog.i("AppLog>>Login UserUniqueID = " + uid);
        }
    }

    public void logout(){
        if(SDKParams.AD_FLAG){
            AppLog.setUserUniqueID(null);
        }
    }


    public void createOrder(PayInfo payInfo, String s){


    }

    public void pay(String order_id, String productPrice, final String productId){
        if(SDKParams.AD_FLAG){

            HTLog.e("AppLog", "头条支付回传>>purchase");
            // For order A1 and product p9 the key is A1_p9, and it is saved with itself as the
            // value.
            String orderId = order_id + "_" + productId;
            SharedPreferenceUtil.savePreference(mContext, orderId, orderId);

            final String payment_channel = GameParams.CHANNEL_PACKAGE.equals("")?SDKParams.JRTT_CHANEL:GameParams.CHANNEL_PACKAGE;
            // Divides by 100 with integer division, so "650" gives 6 and "99" gives 0; a
            // non-numeric string makes Integer.valueOf throw NumberFormatException.
            int pay = Integer.valueOf(productPrice) / 100;

            // Final and assigned once in each branch so the Runnable below can capture it.
            final int currency_amount;

            if(SDKParams.PAY_TEST){
                currency_amount = 6;// 测试金额
            }
            else{

                currency_amount = pay;// 实际金额
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameReportHelper.onEventPurchase("游戏币", "元宝", "1", 1,
                            payment_channel, "¥", true,  currency_amount);
                }
            });
        }
    }

    public void exit(){

    }


    public void onCreateRole(SubmitRoleData submitRoleData){

    }

    public void onUpdateLevel(SubmitRoleData submitRoleData){

    }

}
