/*
 * Hosts the login screens as fragments in the content view, beginning with MobileLoginFragment;
 * the changeView methods swap in another screen and push it on the back stack.
 */
package com.obmemex.sdklibrary.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.obmemex.sdklibrary.view.fragment.AccountLoginFragment;
import com.obmemex.sdklibrary.view.fragment.AccountRegisterFragment;
import com.obmemex.sdklibrary.view.fragment.MobileLoginFragment;
import com.obmemex.sdklibrary.view.fragment.VisitorLoginFragment;

/**
 * 登录页面：先显示手机登录，其他登录方式按返回键回到手机登录
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a restore the fragment manager brings back the shown
        // fragment itself, and replacing again would discard that restored state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MobileLoginFragment()).commit();
        }
    }

    //账号登录
    public void changeViewLogin() {
        changeView(new AccountLoginFragment());
    }

    //账号注册
    public void changeViewRegister() {
        changeView(new AccountRegisterFragment());
    }

    //游客登录
    public void changeViewVisitorLogin() {
        changeView(new VisitorLoginFragment());
    }

    private void changeView(Fragment fragment) {
        // Each switch pushes one back stack entry, so after two switches it takes two Back presses
        // to reach mobile login.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
