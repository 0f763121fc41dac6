/*
 * A permission notice dialog that shows either a message passed in by the caller or a built-in
 * notice with two tappable agreement titles, plus a "don't remind again" checkbox stored under
 * PS_NO_AGAIN_FLAG. Cancel saves the checkbox state, dismisses the dialog and calls onForce.
 * Confirm saves the state, dismisses the dialog, and then either calls onNormal at once, when
 * RPS_noagain and WES_noagain are both stored as true, or requests the missing permissions through
 * PermissionUtil. Every permission result ends in onNormal. The checkbox starts from the stored
 * flag, which the constructor reads.
 */
package com.obmemex.sdklibrary.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obmemex.sdklibrary.adapter.listener.PermissionListener;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.util.CommonUtil;
import com.obmemex.sdklibrary.util.DevicesUtil;
import com.obmemex.sdklibrary.util.GetResIdUtil;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.PermissionUtil;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate calls initData, initView and initListener in that order, so subclasses can override
 * them, and setLayoutName can pick another layout, which must still contain tvw_ps_content,
 * tvw_ps_cancel, tvw_ps_confirm and cb_no_again, because initView uses those views directly.
 */
public class PermissionStateDialog extends Dialog implements View.OnClickListener {

    private TextView mPSmsg;
    //activity 对象
    private Context mContext;
    //dialog 传递的消息
    private String psMsg;
    private TextView mBtnCancel;
    private TextView mBtnConfirm;
    private int cancelId;
    private int confirmId;
    private CheckBox mNoAgain;
    /**
     * Holds the live checkbox state, which is written back to preferences only when a button is
     * pressed, so closing with the back key keeps the stored value unchanged.
     */
    private boolean noAgainFlag = false;
    /**
     * Must be non-null, since onClick and the permission callbacks call it without checking.
     */
    private OnForceStateCancelListener mListener;
    private View rootView;

    public PermissionStateDialog(@NonNull Context context, String msg, OnForceStateCancelListener listener) {
        super(context, GetResIdUtil.getId(context,"style","MyDialogStyle"));
        this.mContext = context;
        this.psMsg = msg;
        this.mListener = listener;
        // The cast needs the stored value to be a boolean, and the default false means the box
        // starts unchecked the first time.
        this.noAgainFlag = (boolean) SharedPreferenceUtil.getPreference(mContext,"PS_NO_AGAIN_FLAG",false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the root's XML layout params are not applied, and the width
        // is set below through a minimum width instead.
        rootView = LayoutInflater.from(mContext).inflate(GetResIdUtil.getId(mContext,"layout",setLayoutName()), null, false);
        //这里是将dialog在xml中的布局转换到view中
        HTLog.e(("isLandScape" + (CommonUtil.getScreenDirection(getContext()) == Configuration.ORIENTATION_LANDSCAPE)));
        WindowManager windowManager = getWindow().getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int screenWidth = defaultDisplay.getWidth();
        int screenHeight = defaultDisplay.getHeight();
        // Integer half of the display width, for example 540 for a display 1080 pixels wide.
        int miniWidth = (screenWidth * 1 / 2);
        HTLog.e(("windowManager == " + getWindow().getWindowManager().getDefaultDisplay()));
        HTLog.e(("screenWidth == " + screenWidth));
        HTLog.e("screenHeight ==" + screenHeight);
        HTLog.e("miniW ==" + miniWidth);
        getWindow().getWindowManager().getDefaultDisplay().getMode().getPhysicalWidth();
        rootView.setMinimumWidth(miniWidth);//这个地方可以设置宽高
        // initView needs rootView, and initListener needs the views initView found, so this order
        // must be kept, with setContentView last.
        initData();
        initView();
        initListener();
        setContentView(rootView);
    }

    protected String setLayoutName() {
        return "dialog_permission_state";
    }

    @Override
    public void onClick(View v) {
        // The ids come from initView, and the two names differ, so at most one branch runs for a
        // click.
        if (v.getId() == cancelId) {
            saveNoAgainFlag(noAgainFlag);
            // dismiss runs before the callback, so the dialog is already closed when the host
            // reacts.
            dismiss();
            mListener.onForce();
        }
        if (v.getId() == confirmId) {
            saveNoAgainFlag(noAgainFlag);
            dismiss();
            // WES_noagain is read only when RPS_noagain is true, and the prompt is skipped only
            // when both are true. In every other case, including a first run with neither key
            // stored, permissions are requested.
            boolean rpsNoAgain = (boolean) SharedPreferenceUtil.getPreference(mContext, "RPS_noagain", false);
            boolean wesNoAgain = false;
            if (rpsNoAgain){
                wesNoAgain = (boolean) SharedPreferenceUtil.getPreference(mContext, "WES_noagain", false);
            }
            if (rpsNoAgain && wesNoAgain){
                mListener.onNormal();
            }else {
                askPermission();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Touches outside the dialog do not close it, but the back key still cancels it, because
     * onBackPressed only calls the superclass.
     */
    protected void initData() {
        setCanceledOnTouchOutside(false);
    }

    protected void initView() {
        mPSmsg = findView("tvw_ps_content");
        mBtnCancel = findView("tvw_ps_cancel");
        mBtnConfirm = findView("tvw_ps_confirm");
        mNoAgain = findView("cb_no_again");

        // Kept so onClick can compare the clicked view's id.
        cancelId = GetResIdUtil.getId(mContext,"id","tvw_ps_cancel");
        confirmId = GetResIdUtil.getId(mContext,"id","tvw_ps_confirm");

        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnConfirm.setVisibility(View.VISIBLE);

        mNoAgain.setChecked(noAgainFlag);
        // A passed message is shown as given. The built-in notice with clickable agreement titles
        // is shown only when no message was passed.
        mPSmsg.setText(psMsg);
        if (TextUtils.isEmpty(psMsg)) {
            resetMsg();
        }
    }

    protected void initListener() {
        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mNoAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This only changes the field, and saveNoAgainFlag persists it when a button is
                // pressed.
                noAgainFlag = isChecked;
                HTLog.e((">>>>>>>>>>noAgainFlag == " + noAgainFlag));
            }
        });
    }

    //通过getId()方法找到控件
    protected <T extends View> T findView(String viewId) {
        // The search runs in rootView instead of the dialog window, so it works before
        // setContentView has been called.
        return rootView.findViewById(GetResIdUtil.getId(getContext(), "id", viewId));
    }

    private void resetMsg() {
        String psMsg = "请你在使用本游戏前充分阅读《用户注册协议》及《隐私协议》中各条款，了解我们对您个人信息的处理规则及申请权限的目的。点击“同意”按钮代表您已同意前述协议及本指引。" +
                "在你使用游戏服务的过程中，我们可能会申请必要的权限和信息，如" +
                "存储权限：用于实现账号、图片、资源等的缓存和保存使用；" +
                "电话权限（IMEI信息、Android ID、IMSI信息、MAC信息）：" +
                "作为您设备的标识，用于了解和提升游戏产品的设备适配性、识别游戏服务异常状态、保护账号安全；" +
                "如您希望与其他玩家互动，我们可能申请您的麦克风、摄像头、蓝牙、位置权限为您实现相关功能。" +
                "上述权限均不会默认或强制开启收集信息。";


        // The span offsets below are character indices into this text, so any change to the
        // wording needs all four setSpan ranges updated to match.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(psMsg);
        int color_red = mContext.getResources().getColor(GetResIdUtil.getId(mContext,"color","text_red_color"));
        //设置文字颜色
        ForegroundColorSpan agreement_color = new ForegroundColorSpan(color_red);
        ForegroundColorSpan privacy_color = new ForegroundColorSpan(color_red);
        // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted right after a range end joins that span,
        // while text inserted at its start does not.
        spannableStringBuilder.setSpan(agreement_color, 110, 114, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(privacy_color, 137, 173, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //设置文字的点击事件
        ClickableSpan agreement_clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                new AgreementDialog(mContext).show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);//文字下划线是否显示
                ds.setColor(color_red);//文字颜色
                ds.clearShadowLayer();
            }
        }, privacy_clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                new PrivacyAgreementDialog(mContext).show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);//文字下划线是否显示
                ds.setColor(color_red);
                ds.clearShadowLayer();
            }
        };
        spannableStringBuilder.setSpan(agreement_clickable, 13, 21, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(privacy_clickable, 22, 28, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, and the
        // transparent highlight hides the press tint.
        mPSmsg.setMovementMethod(LinkMovementMethod.getInstance());
        mPSmsg.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        mPSmsg.setText(spannableStringBuilder);
    }

    /**
     * Requests only those of READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE that are not yet granted,
     * with request code 1. The context must be an Activity for the cast, and nothing is requested
     * when both are already granted.
     */
    private void goToSetting(Context context) {
        List<String> candidates = new ArrayList<>();
        candidates.add(Manifest.permission.READ_PHONE_STATE);
        candidates.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<>();

        for (String permission : candidates) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // 需要动态申请的权限
                permissions.add(permission);
            }
        }

        if (!permissions.isEmpty()) {
            ((Activity) context).requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    /**
     * 申请权限
     **/
    public void askPermission() {
        // The float window is shown only when SDKParams.SHOW_FLOAT_FLAG is set. After that, only
        // the needed permissions that are not yet granted are requested, and the result goes to
        // mPermissionListener.
        DevicesUtil.refreshOAID(mContext);
        PermissionUtil permissionUtil = PermissionUtil.instance(mContext);
        if (SDKParams.SHOW_FLOAT_FLAG){
            permissionUtil.applyOrShowFloatWindow();
        }
        //requestPermissions 只是申请权限的方法
        permissionUtil.requestPermissions(permissionUtil.getNotGrantPermissions(permissionUtil.getNeedPermissions()), mPermissionListener);
    }

    /**
     * The host continues through onNormal whatever the user chooses, and only a grant sets
     * SDKParams.PERMISSION_FLAG.
     */
    PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onGranted() {
            HTLog.i("权限已授权,初始化");
            SDKParams.PERMISSION_FLAG = true;
            mListener.onNormal();

        }

        @Override
        public void onDenied(List<String> deniedList) {
            mListener.onNormal();

        }

        @Override
        public void onShouldShowRationale(List<String> deniedList) {
            mListener.onNormal();

        }
    };

    /**
     * 跳转到应用设置界面
     */
    private void getAppDetailSettingIntent(Activity activity) {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen open as its own task.
        Intent localIntent = new Intent();

        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // API 9 and later use the standard app details action with a package URI. The else-if
        // branch covers API 8 and earlier with the legacy InstalledAppDetails class and its
        // package-name extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
        }
        activity.startActivity(localIntent);
    }

    //记录“不再提醒”的状态
    private void saveNoAgainFlag(boolean noAgainFlag) {
        // The box's state is written whenever it differs from the stored one, so unchecking the
        // box later clears it.
        if (noAgainFlag != (boolean) SharedPreferenceUtil.getPreference(mContext, "PS_NO_AGAIN_FLAG", false)) {
            // The value is written only when it changed, which avoids a needless preference write
            // when the box was left as it was.
            SharedPreferenceUtil.savePreference(mContext, "PS_NO_AGAIN_FLAG", noAgainFlag);
        }
    }

    /**
     * onForce is called only from the cancel button, and onNormal from every confirm path,
     * including permission grants, denials and rationale results.
     */
    public interface OnForceStateCancelListener {
        void onForce();

        void onNormal();
    }
}
