/*
 * Reuses the login form and its field checks, but uses the register layout and sends a register
 * request instead of a login.
 */
package com.obmemex.sdklibrary.view.fragment;

/**
 * 账号注册：用户名 + 密码，注册成功即登录
 */
public class AccountRegisterFragment extends AccountLoginFragment {

    @Override
    protected String setLayoutName() {
        return "fragment_account_register";
    }

    @Override
    protected void sendRequest(String userName, String password) {
        mPlatform.sendAccountRegisterRequest(getActivity(), userName, password);
    }
}
