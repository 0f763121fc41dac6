/*
 * Collects a real name and id number, sends them through QLPlatform and waits for the outcome on
 * SDKEventManager. Since the listener sees every event, it acts only on the real name event type
 * with state "1": it marks the current user as authorized, saves the user and closes. Failed
 * results get a toast from QLPlatform and leave the dialog open for another attempt.
 */
package com.obmemex.sdklibrary.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.sdklibrary.callback.SDKEventCallBack;
import com.obmemex.sdklibrary.entity.userData.UserData;
import com.obmemex.sdklibrary.event.SDKEvent;
import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.http.response.BaseResponse;
import com.obmemex.sdklibrary.manager.UserDataManager;
import com.obmemex.sdklibrary.platform.QLPlatform;
import com.obmemex.sdklibrary.view.base.BaseDialog;

/**
 * 实名认证弹窗：提交真实姓名和身份证号，成功后当前用户记为已认证
 */
public class IdentifyVerifyDialog extends BaseDialog {
    private String mMessage;
    private EditText mEdtName;
    private EditText mEdtIdNumber;

    public IdentifyVerifyDialog(Context context, String message) {
        super(context);
        // Assigned after super, but the view is built only in onCreate, so mMessage is set by the
        // time initView reads it.
        mMessage = message;
    }

    @Override
    protected String setLayoutName() {
        return "dialog_identify_verify";
    }

    @Override
    protected void initView() {
        ((TextView) findView("tvw_identify_message")).setText(mMessage);
        mEdtName = findView("edt_real_name");
        mEdtIdNumber = findView("edt_id_number");
    }

    @Override
    protected void initListener() {
        // Keyed by class name, so a later dialog of this class replaces this listener.
        SDKEventManager.instance().addEventListener(getClass().getSimpleName(), new SDKEventCallBack() {
            @Override
            public void distribute(SDKEvent sdkEvent) {
                BaseResponse response = (BaseResponse) sdkEvent.getmEventData();
                // The type check keeps responses from other requests, such as login, from marking
                // the user authorized.
                if (!"real name event".equals(sdkEvent.getmEventType()) || !"1".equals(response.getState())) return;
                UserDataManager manager = UserDataManager.instance(mContext);
                // Relies on UserDataManager having a current user, which loginSuccess sets.
                UserData user = manager.getCurrentUser();
                user.setAuth(true);
                manager.updateUserData(user);
                dismiss();
            }
        });
        findView("tvw_identify_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are sent as typed with no local format check; the server decides, and a
                // rejection only produces a toast.
                QLPlatform.instance().sendRealNameRequest((Activity) mContext,
                        mEdtName.getText().toString(), mEdtIdNumber.getText().toString());
            }
        });
    }
}
