/*
 * Title and content must be set before the dialog is first shown, because initView copies them
 * into the views only once, in onCreate.
 */
package com.obmemex.sdklibrary.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmemex.sdklibrary.event.SDKEvent;
import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.view.base.BaseDialog;

/**
 * 提示弹窗：type 1 公告，type 2 踢下线（确定后发出 logout event）
 */
public class VisitorTipsDialog extends BaseDialog {
    private int mType;
    /**
     * Empty defaults leave the text views blank when a setter is never called.
     */
    private String mTitle = "";
    private String mContent = "";

    public VisitorTipsDialog(Context context, int type) {
        super(context);
        mType = type;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    protected String setLayoutName() {
        return "dialog_visitor_tips";
    }

    @Override
    protected void initView() {
        ((TextView) findView("tvw_tips_title")).setText(mTitle);
        ((TextView) findView("tvw_tips_content")).setText(mContent);
    }

    @Override
    protected void initListener() {
        findView("tvw_tips_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Dismisses first, then for type 2 dispatches a logout event with a null payload
                // that reaches every listener on a later main-thread pass; any other type only
                // closes.
                if (mType == 2) {
                    SDKEventManager.instance().dispatchEvent(new SDKEvent("logout event", null));
                }
            }
        });
    }
}
