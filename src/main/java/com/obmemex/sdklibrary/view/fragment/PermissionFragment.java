/*
 * Asks for runtime permissions on behalf of a caller and reports the outcome through the
 * PermissionListener given to setListener. The array-only requestPermissions drops permissions
 * that are already granted, then either reports success at once or asks the system for the rest.
 * onRequestPermissionsResult sorts the answers into all granted, denied, or denied with no
 * rationale, and saves flags and the denial date in shared preferences. The instance is retained
 * across activity recreation, so its listener field survives.
 */
package com.obmemex.sdklibrary.view.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.obmemex.sdklibrary.adapter.listener.PermissionListener;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PermissionFragment extends Fragment {

    /**
     * Sent with the system request; results carrying any other code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Each report method checks this for null, so results are dropped silently when no listener is
     * set.
     */
    private PermissionListener listener;

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activity重建时保留此Fragment实例
        setRetainInstance(true);
    }

    /**
     * The inner call goes to the framework's two-argument requestPermissions. For example, with
     * READ_PHONE_STATE missing and every other entry granted, only READ_PHONE_STATE is requested;
     * empty input gives onGranted at once.
     */
    public void requestPermissions(String[] permissions) {
        List<String> storePermissions = new ArrayList<>();
        for (String permission : permissions) {
            int hasPermission = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                storePermissions.add(permission);
            }
        }
        if (storePermissions.isEmpty()) {
            permissionAllGranted();
        } else {
            requestPermissions(storePermissions.toArray(new String[storePermissions.size()]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * An empty grantResults array gives no listener callback at all.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HTLog.e("requestCode == " + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                HTLog.e("permissions == " + permissions.length);
                HTLog.e("grantResults == " + grantResults.length);
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // grantResults[i] belongs to permissions[i], so the index pairs each result
                    // with its name.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            //权限被拒绝，保存未授权的权限
                            deniedPermissions.add(permissions[i]);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        //所有权限授权成功
                        permissionAllGranted();
                    } else {
                        //遍历被拒绝的权限
                        for (String deniedPermission : deniedPermissions) {
                            HTLog.e(" deniedPermission " + deniedPermission);
                            boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(deniedPermission);
                            //记录被拒绝的权限
                            if (deniedPermission.equals(Manifest.permission.READ_PHONE_STATE)) SharedPreferenceUtil.savePreference(getContext(), "RPS_noagain", true);
                            if (deniedPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) SharedPreferenceUtil.savePreference(getContext(), "WES_noagain", true);
                            //选择了不再询问
                            if (!shouldShowRequestPermissionRationale) {
                                // The first denied permission with no rationale ends the loop, and
                                // the whole denied list goes to onShouldShowRationale. For
                                // example, with [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE] where
                                // the first returns false, only RPS_noagain is saved and no date
                                // is recorded.
                                SharedPreferenceUtil.savePreference(getContext(), "PS_NO_AGAIN_FLAG", true); //禁止弹出申请权限框
                                permissionShouldShowRationale(deniedPermissions);
                                return;
                            }
                        }
                        //点击拒绝
                        Calendar cal = Calendar.getInstance();
                        // Calendar months are 0-based, hence the +1. Month and day are padded to two
                        // digits, so month 3, day 5 gives the year followed by "0305".
                        String today = String.format(Locale.US, "%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                        //记录当前被拒绝的时间
                        SharedPreferenceUtil.savePreference(getContext(), "PS_NO_AGAIN_DATE", today);
                        // Reached only when every denied permission still allows a rationale;
                        // today's date is saved before onDenied.
                        permissionHasDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void permissionAllGranted() {
        if (listener != null) {
            listener.onGranted();
        }
    }

    private void permissionHasDenied(List<String> permissions) {
        if (listener != null) {
            listener.onDenied(permissions);
        }
    }

    private void permissionShouldShowRationale(List<String> deniedPermissions) {
        if (listener != null) {
            listener.onShouldShowRationale(deniedPermissions);
        }
    }

}
