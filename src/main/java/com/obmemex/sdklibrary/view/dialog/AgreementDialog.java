/*
 * Shows a web page in a WebView loaded from getUrl, which returns the user agreement address;
 * subclasses override getUrl to reuse the layout and close button for other documents.
 */
package com.obmemex.sdklibrary.view.dialog;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.obmemex.sdklibrary.param.SDKParams;
import com.obmemex.sdklibrary.view.base.BaseDialog;

/**
 * 用户注册协议页面
 */
public class AgreementDialog extends BaseDialog {

    public AgreementDialog(Context context) {
        super(context);
    }

    protected String getUrl() {
        return SDKParams.USER_AGREEMENT;
    }

    @Override
    protected String setLayoutName() {
        return "dialog_agreement";
    }

    @Override
    protected void initView() {
        ((WebView) findView("wvw_agreement")).loadUrl(getUrl());
    }

    @Override
    protected void initListener() {
        // The close text only dismisses; outside touches do nothing because of BaseDialog's
        // initData.
        findView("tvw_agreement_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
