/*
 * Inflates the visitor layout and wires its single start button to mPlatform's visitor login
 * request, passing only the host activity; no fields are read and nothing is validated first.
 */
package com.obmemex.sdklibrary.view.fragment;

import android.view.View;

import com.obmemex.sdklibrary.view.base.BaseV4Fragment;

/**
 * 游客登录：一个按钮，用设备标识登录
 */
public class VisitorLoginFragment extends BaseV4Fragment {

    @Override
    protected String setLayoutName() {
        return "fragment_visitor_login";
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(View view) {
    }

    @Override
    protected void initListener() {
        findView("tvw_visitor_start").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlatform.sendVisitorLoginRequest(getActivity());
            }
        });
    }
}
