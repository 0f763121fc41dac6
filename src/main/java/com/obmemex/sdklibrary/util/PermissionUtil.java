/*
 * Helper wrapping one Context, which must be an Activity for requestPermissions and able to start
 * activities for the overlay setting. It lists which permissions are missing and requests them
 * through a headless PermissionFragment, attached once per Activity under a fixed tag and given a
 * new listener on every request.
 */
package com.obmemex.sdklibrary.util;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.obmemex.sdklibrary.adapter.listener.PermissionListener;
import com.obmemex.sdklibrary.view.fragment.PermissionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限工具：context 需为 Activity
 */
public class PermissionUtil {
    private static final String FRAGMENT_TAG = "PermissionFragment";
    private Context mContext;

    private PermissionUtil(Context context) {
        mContext = context;
    }

    public static PermissionUtil instance(Context context) {
        // Returns a new helper on each call; no state is shared between calls.
        return new PermissionUtil(context);
    }

    /**
     * SDK 需要的权限
     */
    public String[] getNeedPermissions() {
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public String[] getNotGrantPermissions(String[] permissions) {
        List<String> notGrant = new ArrayList<>();
        for (String permission : permissions) {
            // Input order is kept; an empty array means all are granted, e.g. only
            // WRITE_EXTERNAL_STORAGE missing gives a one-element array.
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrant.add(permission);
            }
        }
        return notGrant.toArray(new String[0]);
    }

    /**
     * 通过无界面的 PermissionFragment 申请权限
     */
    public void requestPermissions(String[] permissions, PermissionListener listener) {
        FragmentManager manager = ((Activity) mContext).getFragmentManager();
        // Reusing the tagged fragment keeps repeated requests in the same Activity from adding a
        // second one.
        PermissionFragment fragment = (PermissionFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            // commitNow attaches the fragment synchronously, so it is in place before the request
            // below.
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        // The listener is set before the request starts, so the fragment holds this listener for
        // its results.
        fragment.setListener(listener);
        fragment.requestPermissions(permissions);
    }

    /**
     * 没有悬浮窗权限时打开系统的悬浮窗权限设置页
     */
    public void applyOrShowFloatWindow() {
        // Settings.canDrawOverlays needs API level 23; if the permission is already granted
        // nothing happens.
        if (!Settings.canDrawOverlays(mContext)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
            mContext.startActivity(intent);
        }
    }
}
