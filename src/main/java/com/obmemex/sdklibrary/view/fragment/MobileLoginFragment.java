/*
 * Phone-number login screen: the user enters a phone number, a password and an SMS verification
 * code, must tick the agreement box, and the request is then passed to mPlatform. initView finds
 * the views by resource name and builds the two agreement links, and initListener wires the clicks
 * and subscribes to SDK events. A "get code" tap sends the request, and only a later verify code
 * event whose response state is "1" starts the resend countdown. The countdown runnable, the
 * handler, defaultCountDownNumber and onDestroy share that state, and onDestroy stops the chain.
 */
package com.obmemex.sdklibrary.view.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.sdklibrary.callback.SDKEventCallBack;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.event.SDKEvent;
import com.obmemex.sdklibrary.http.response.BaseResponse;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.param.GameParams;
import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.util.CommonUtil;
import com.obmemex.sdklibrary.util.GetResIdUtil;
import com.obmemex.sdklibrary.util.HTLog;
import com.obmemex.sdklibrary.util.SharedPreferenceUtil;
import com.obmemex.sdklibrary.view.activity.LoginActivity;
import com.obmemex.sdklibrary.view.base.BaseV4Fragment;
import com.obmemex.sdklibrary.view.dialog.AgreementDialog;
import com.obmemex.sdklibrary.view.dialog.PrivacyAgreementDialog;

import java.util.List;

public class MobileLoginFragment extends BaseV4Fragment implements View.OnClickListener {
    private EditText mEdtVerifyCode;
    private EditText mEdtTel;
    private EditText mEdtPwd;
    private ImageView mIvwPwdVisibility;
    private TextView mTvwGetVerifyCode;
    private TextView mInterval;
    private TextView mTvwLogin;
    private TextView mTvwVisitor;
    private TextView mTvwPhoneRegister;
    private CheckBox mRegisterCheckBox;
    private TextView mPrivacy;
    private TextView mTvwVisitorTip;
    private TextView mRegisterAgreement;
    private TextView mTvwRegister;
    private UserData mLoginUser;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment; startCountDown posts to it, and onDestroy sets it to null.
     */
    private Handler mCountDownHandler = new Handler();
    /**
     * Seconds left before another code can be requested; the runnable shows the value, then
     * decrements it, and resets it to 60 once it reaches 0.
     */
    private int defaultCountDownNumber = 60; //60s发送限制
    /**
     * Holds the value read from the REGISTER_STATUS preference in firstRegister.
     */
    private int registerTime = 0;

    /**
     * 事件集合
     */
    private SDKEventCallBack events = new SDKEventCallBack() {
        // Acts only when the event data is a non-null BaseResponse whose state is "1"; a verify
        // code event then starts the countdown, and the mobile login event and unknown types take
        // no action.
        @Override
        public void distribute(SDKEvent sdkEvent) {
            BaseResponse response = (BaseResponse) sdkEvent.getmEventData();
            String type = sdkEvent.getmEventType();
            String state;
            // The null check must come before getState, which is called on the response.
            if (response == null) return;

            state = response.getState();
            if (!state.equals("1")) return;

            switch (type) {
                case "verify code event":
                    startCountDown();
                    break;
                case "mobile login event":
                    break;

            }
        }
    };

    @Override
    protected void initData() {
        // mLoginUser stays unchanged when no last user is stored.
        UserData userData = UserDataManager.instance(getActivity()).getLastUserData();
        if (userData != null) mLoginUser = userData;
    }

    @Override
    protected void initView(View view) {
        // Every later method dereferences these fields, so this lookup must run before
        // initListener and before any click handler.
        mEdtVerifyCode = findView("edt_verify_code");
        mEdtTel = findView("edt_tel");
        mEdtPwd = findView("et_register_password");
        mIvwPwdVisibility = findView("ivw_pwd_visibility");
        mTvwGetVerifyCode = findView("tvw_get_verify_code");
        mTvwPhoneRegister = findView("tvw_phone_register");
        mRegisterAgreement = findView("tvw_login_register");
        mRegisterCheckBox = findView("cbx_register");
        mInterval = findView("tvw_interval");
        mPrivacy = findView("tvw_privacy");
        mTvwRegister = findView("tvw_register");
        mTvwLogin = findView("tvw_login");
        mTvwVisitor = findView("tvw_visitor_login");
        mTvwVisitorTip = findView("tvw_visitor_tip");
        // Puts an ampersand between the agreement link and the privacy link.
        mInterval.setText("&");
        setAgreement();
        setPrivacy();
        // In mobile-only mode, registration, the visitor tip and visitor login are hidden; for
        // game id "407", firstRegister then decides again whether registration and the tip are
        // shown.
        if(SDKParams.ONLY_MOBILE_LOGIN){
            mTvwRegister.setVisibility(View.GONE);
            mTvwVisitorTip.setVisibility(View.GONE);
            mTvwVisitor.setVisibility(View.GONE);

            if (GameParams.GAME_ID.equals("407")) {
                firstRegister(getContext());
            }
        }

        // This runs after the block above, so visitor login stays hidden in every case, even when
        // firstRegister has made other views visible.
        mTvwVisitor.setVisibility(View.GONE);
    }

    //用户手机注册协议
    private void setAgreement() {
        // "我已同意" takes indexes 0 to 3, so the spans from 4 to the length cover only the bracketed
        // title, which is coloured red and opens AgreementDialog when tapped.
        SpannableStringBuilder registerAgreement = new SpannableStringBuilder("我已同意《用户注册协议》");
        registerAgreement.setSpan(new ForegroundColorSpan(getResources().getColor(GetResIdUtil.getId(getActivity(), "color", "text_red_color"))), 4, registerAgreement.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan clickagreement = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the underline and shadow that default link drawing adds, leaving only the
                // red colour from the foreground span.
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }

            @Override
            public void onClick(View widget) {
                new AgreementDialog(getActivity()).show();
            }
        };
        registerAgreement.setSpan(clickagreement, 4, registerAgreement.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        mRegisterAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        mRegisterAgreement.setHighlightColor(getResources().getColor(android.R.color.transparent)); //设置点击后的高亮颜色为透明
        mRegisterAgreement.setText(registerAgreement);
    }

    private void setPrivacy(){
        // Here the whole text, from 0 to its length, is a single red link that opens
        // PrivacyAgreementDialog.
        SpannableStringBuilder privacy = new SpannableStringBuilder("《隐私协议》");
        privacy.setSpan(new ForegroundColorSpan(getResources().getColor(GetResIdUtil.getId(getActivity(),"color", "text_red_color"))), 0, privacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan clickPrivacy = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }

            @Override
            public void onClick(View widget) {
                new PrivacyAgreementDialog(getActivity()).show();
            }
        };

        privacy.setSpan(clickPrivacy, 0, privacy.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacy.setHighlightColor(getResources().getColor(android.R.color.transparent)); //设置点击后的高亮颜色为透明
        mPrivacy.setText(privacy);
    }

    @Override
    protected String setLayoutName() {
        return "fragment_mobile_register";
    }

    @Override
    protected void initListener() {
        // Registers the callback under the key "MobileLoginFragment" so that verify code responses
        // reach this fragment.
        mEventManager.addEventListener(getClass().getSimpleName(), events);
        mTvwGetVerifyCode.setOnClickListener(this);
        mTvwPhoneRegister.setOnClickListener(this);
        mTvwRegister.setOnClickListener(this);
        mTvwLogin.setOnClickListener(this);
        mTvwVisitor.setOnClickListener(this);
        //眼睛显隐监听
        mIvwPwdVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method is captured before the switch, so both ternaries test the old state:
                // masked text becomes visible with icon_pwd_enable, and visible text becomes
                // masked again with icon_pwd_disable.
                final TransformationMethod method = mEdtPwd.getTransformationMethod();
                mEdtPwd.setTransformationMethod(method instanceof PasswordTransformationMethod
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());

                mIvwPwdVisibility.setImageResource(method instanceof PasswordTransformationMethod
                        ? GetResIdUtil.getId(getContext(), "drawable", "icon_pwd_enable")
                        : GetResIdUtil.getId(getContext(), "drawable", "icon_pwd_disable"));
            }
        });
    }

    /**
     * Checks run in order: empty phone, empty code, unticked agreement box, then the format
     * checks. Each failure shows one toast and returns, and only when every check passes are the
     * phone, password and code sent to mPlatform.
     */
    public void mobileLogin() {
        String phoneNumber = mEdtTel.getText().toString(); //获取手机号
        String password = mEdtPwd.getText().toString();
        String verifyCode = mEdtVerifyCode.getText().toString();

        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(getActivity(), "手机号为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(getActivity(), "请先填入手机验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!mRegisterCheckBox.isChecked()) {
            Toast.makeText(getActivity(), "请阅读并同意用户服务协议&隐私协议", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkAvailable(getActivity(), phoneNumber, password, verifyCode)) {
           mPlatform.sendMobileLoginRequest(getActivity(), phoneNumber, password, verifyCode);
       }
    }

    /**
     * 校验手机号、密码和验证码的格式，不合法时提示
     */
    private boolean checkAvailable(Context context, String username, String password, String verifyCode) {
        // The nested checks stop at the first failure in the order phone, password, code, so a bad
        // phone with a bad password shows only the phone toast; the result stays false unless all
        // three pass.
        boolean available = false;
        if (CommonUtil.isPhoneNumber(username)) {
            if (CommonUtil.isPasswordCorrect(password)) {
                if (!TextUtils.isEmpty(verifyCode)) {
                    available = true;
                } else {
                    Toast.makeText(context, "请输入合法的验证码", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "密码6-20位字母 数字 特殊符号", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        }
        return available;
    }

    public void sendVerifyCode() {
        String phoneNumber = mEdtTel.getText().toString(); //获取手机号
        // The empty test short-circuits the check before the phone format is tested.
        if (TextUtils.isEmpty(phoneNumber) || !CommonUtil.isPhoneNumber(phoneNumber)) {
            Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The countdown is not started here but only when the response event arrives with state
        // "1", so a failed request leaves the button clickable.
        mPlatform.sendVerifyCodeRequest(getActivity(), 0, phoneNumber);
    }

    /**
     * Each click resolves the ids by name and compares them with the view's id. The navigation
     * branches cast the host to LoginActivity, so this fragment must be hosted by LoginActivity,
     * and both tvw_login_register and tvw_phone_register run mobileLogin.
     */
    @Override
    public void onClick(View view) {
        //获取验证码
        if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_get_verify_code")) {
            sendVerifyCode();

        //手机注册协议按钮
        } else if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_login_register")) {
            HTLog.e("手机注册触发");
            mobileLogin();

        // 返回登录注册界面
        } else if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_login")) {
            ((LoginActivity) getActivity()).changeViewLogin();

        // 去往账号注册界面
        } else if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_register")) {
            ((LoginActivity) getActivity()).changeViewRegister();

        // 手机注册按钮
        } else if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_phone_register")) {
            HTLog.e("手机注册");
           mobileLogin();

        //去往游客登录界面
        } else if (view.getId() == GetResIdUtil.getId(getActivity(), "id", "tvw_visitor_login")) {
            ((LoginActivity) getActivity()).changeViewVisitorLogin();
        }
    }

    @Override
    public void onDestroy() {
        // Removing pending callbacks stops the countdown from touching views after destroy, and
        // the null handler makes a running tick skip its repost.
        super.onDestroy();
        if (null != mCountDownHandler) {
            mCountDownHandler.removeCallbacks(runnable);
            mCountDownHandler = null;
            runnable = null;
        }
    }

    /**
     * 倒计时
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // For example, the first run shows "60S后可重新发送", sets the count to 59 and reposts after
            // 1000 ms; after the run that shows 1 the count is 0, so the next run restores the
            // blue, clickable "获取验证码" and the count of 60, about 60 s in all.
            if (defaultCountDownNumber > 0) {
                // If the text view is null, the count is not decremented and nothing is reposted,
                // so the chain ends.
                if (mTvwGetVerifyCode != null) {
                    mTvwGetVerifyCode.setClickable(false);
                    mTvwGetVerifyCode.setBackgroundResource(GetResIdUtil.getId(getActivity(), "drawable", "bg_button_gray"));
                    mTvwGetVerifyCode.setText(defaultCountDownNumber + "S后可重新发送");
                    defaultCountDownNumber--;
                    if (mCountDownHandler != null) {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            } else {
                // 重置倒计时，下次发送验证码时重新计时
                defaultCountDownNumber = 60;
                if (mTvwGetVerifyCode != null) {
                    mTvwGetVerifyCode.setBackgroundResource(GetResIdUtil.getId(getActivity(), "drawable", "bg_button_blue"));
                    mTvwGetVerifyCode.setClickable(true);
                    mTvwGetVerifyCode.setText("获取验证码");
                }
            }
        }
    };

    /**
     * 启动倒计时
     */
    private void startCountDown() {
        // Removing before posting keeps only one chain if a second success arrives mid-countdown;
        // the count is not reset, so the new chain continues from its current value.
        mCountDownHandler.removeCallbacks(runnable);
        mCountDownHandler.postDelayed(runnable, 0);
    }

    private void firstRegister(Context context){
        // REGISTER_STATUS defaults to 0 and must hold an Integer for this cast. With 0 and saved
        // users, it stores 1 and hides registration, the tip and visitor login; with 0 and no
        // users, it shows registration and the tip; with any value above 0, it hides all three.
        registerTime = (Integer) SharedPreferenceUtil.getPreference(context, "REGISTER_STATUS", 0);
        if(registerTime <= 0){
            List<UserData> userList = UserDataManager.instance(context).getUserList();
            // getUserList must not return null here, since size is called on it directly.
            if(userList.size() > 0){
                SharedPreferenceUtil.savePreference(context,"REGISTER_STATUS",registerTime+1);
                mTvwRegister.setVisibility(View.GONE);
                mTvwVisitorTip.setVisibility(View.GONE);
                mTvwVisitor.setVisibility(View.GONE);
            }else{
                mTvwRegister.setVisibility(View.VISIBLE);
                mTvwVisitorTip.setVisibility(View.VISIBLE);
            }
        }else{
            mTvwRegister.setVisibility(View.GONE);
            mTvwVisitorTip.setVisibility(View.GONE);
            mTvwVisitor.setVisibility(View.GONE);
        }
    }

}
