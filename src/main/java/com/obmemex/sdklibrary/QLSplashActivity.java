/*
 * Runs a launch screen that first checks which required runtime permissions are still missing,
 * then shows a permission dialog or skips it, and finally shows an optional splash image. onCreate
 * calls startPermissionStatement. Every path that does not exit the process ends in splashStart,
 * which either shows a full-screen image for 1.5 seconds or calls onSplashStop at once.
 * onSplashStop is an empty public hook, so what follows the splash is left to code that overrides
 * it.
 */
package com.obmemex.sdklibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.obmemex.sdklibrary.callback.SDKNormalCallback;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.PermissionUtil;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;
import com.obmemex.sdklibrary.view.dialog.PermissionStateDialog;

import java.util.ArrayList;
import java.util.List;

public class QLSplashActivity extends Activity {

    private static Activity mActivity;
    /**
     * Created when the activity is constructed, so it binds to the main looper and the delayed
     * splash callback runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Assigned only when a splash image is shown; it stays null on the no-splash path.
     */
    private LinearLayout linearLayout;

    /**
     * 全局SDK接口
     */
    SDKNormalCallback mCallback = new SDKNormalCallback() {
        @Override
        public void onSuccess(JSONObject data) {

        }

        @Override
        public void onFailed(String errorMsg) {

        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set here; the window stays empty until splashStart sets the image
        // layout or hands off directly.
        startPermissionStatement();
    }
    private void splashStart() {
        HTLog.i("判断闪屏");
        // Only these two exact values show an image; any other value skips straight to
        // onSplashStop.
        if (GameParams.SDK_SPLASH.equals("landscape") || GameParams.SDK_SPLASH.equals("portrait")) {
            HTLog.i("有闪屏");
            linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setBackgroundColor(Color.WHITE);  // 背景色
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imgParams.gravity = Gravity.CENTER | Gravity.FILL;
            imageView.setLayoutParams(imgParams);
            // FIT_XY stretches the image to fill the whole screen without keeping its aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The drawable is looked up by name in the app's own package at run time, so
            // "landscape" needs ht_splash_landscape and "portrait" needs ht_splash_portrait.
            int image_id = getResources().getIdentifier(GameParams.SDK_SPLASH.equals("landscape") ? "ht_splash_landscape" : "ht_splash_portrait", "drawable", getPackageName());
            imageView.setImageResource(image_id); //把图片设置给imageview
            //添加imageview到LinearLayout中
            linearLayout.addView(imageView);

            setContentView(linearLayout);
            // onSplashStop fires 1500 ms after the image is set as content.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSplashStop();
                }
            }, 1500);
        } else {
            HTLog.i("没闪屏");
            onSplashStop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    private void startPermissionStatement() {
        List<String> notGrantedPermissions = new ArrayList<>();
        PermissionUtil permissionUtil = PermissionUtil.instance(QLSplashActivity.this);
        // Candidates from PermissionUtil are checked again against the live grant state, so only
        // permissions denied right now are counted.
        for (String permission : permissionUtil.getNotGrantPermissions(permissionUtil.getNeedPermissions())) {
            if (ContextCompat.checkSelfPermission(QLSplashActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission);
            }
        }

        // An empty list means everything is granted, so no dialog is shown.
        if (notGrantedPermissions.isEmpty()) {
            //没有弹框直接进入闪屏
            splashStart();
        } else {
            // getPreference returns an Object that is cast to boolean; false is used when the key
            // was never stored.
            Boolean RPS_noagain = (boolean) SharedPreferenceUtil.getPreference(this, "RPS_noagain", false);
            HTLog.e("shouldShow RPS_noagain == " + RPS_noagain);
            Boolean WES_noagain = (boolean) SharedPreferenceUtil.getPreference(this, "WES_noagain", false);
            HTLog.e("shouldShow WES_noagain == " + WES_noagain);
            // Only WES_noagain decides the path: when it is true, the dialog is skipped and the
            // splash starts even though permissions are missing.
            if (WES_noagain) {
                splashStart();

            } else {
                showPermission();
            }

        }
    }


    /**
     * The dialog has two outcomes: the normal choice continues to the splash, and the force choice
     * ends the app.
     */
    private void showPermission() {
        // 展示弹框
        new PermissionStateDialog(this, "", new PermissionStateDialog.OnForceStateCancelListener() {
            @Override
            public void onNormal() {
                // 弹窗引导东西，但是能继续玩
                splashStart();
            }

            @Override
            public void onForce() {
                //退出应用
                System.exit(0);
            }
        }).show();

    }


    /**
     * Reached either immediately or after the 1500 ms splash delay, always on the main thread.
     */
    public void onSplashStop() {
    }
}
