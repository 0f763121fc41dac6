/*
 * Shows a username and password form; on submit it checks both fields with CommonUtil and either
 * toasts the first rule that fails or hands the pair to sendRequest, which passes it to mPlatform
 * along with the host activity. Subclasses reuse the whole form and its validation, and change
 * only the layout name and sendRequest.
 */
package com.obmemex.sdklibrary.view.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obmemex.sdklibrary.util.CommonUtil;
import com.obmemex.sdklibrary.view.base.BaseV4Fragment;

/**
 * 账号登录：用户名 + 密码
 */
public class AccountLoginFragment extends BaseV4Fragment implements View.OnClickListener {
    private EditText mEdtName;
    private EditText mEdtPwd;

    @Override
    protected String setLayoutName() {
        return "fragment_account_login";
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(View view) {
        mEdtName = findView("edt_account_name");
        mEdtPwd = findView("edt_account_password");
    }

    @Override
    protected void initListener() {
        findView("tvw_account_submit").setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String userName = mEdtName.getText().toString();
        String password = mEdtPwd.getText().toString();
        // The name is checked before the password, so when both are invalid only the username
        // toast shows; nothing is sent unless both checks pass.
        if (!CommonUtil.isUserName(userName)) {
            Toast.makeText(getActivity(), "用户名6-20位字母 数字 下划线", Toast.LENGTH_SHORT).show();
        } else if (!CommonUtil.isPasswordCorrect(password)) {
            Toast.makeText(getActivity(), "密码6-20位字母 数字 特殊符号", Toast.LENGTH_SHORT).show();
        } else {
            sendRequest(userName, password);
        }
    }

    protected void sendRequest(String userName, String password) {
        mPlatform.sendAccountLoginRequest(getActivity(), userName, password);
    }
}
