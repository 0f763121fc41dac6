/*
 * Reuses AgreementDialog's layout and close behaviour and only points the WebView at
 * SDKParams.PRIVACY_AGREEMENT.
 */
package com.obmemex.sdklibrary.view.dialog;

import android.content.Context;

import com.obmemex.sdklibrary.param.SDKParams;

/**
 * 隐私协议页面
 */
public class PrivacyAgreementDialog extends AgreementDialog {

    public PrivacyAgreementDialog(Context context) {
        super(context);
    }

    @Override
    protected String getUrl() {
        return SDKParams.PRIVACY_AGREEMENT;
    }
}
