/*
 * Every construction registers the dialog in SDKViewManager under its simple class name, replacing
 * any earlier dialog of that class. Views exist only after onCreate inflates the layout, so
 * findView works only once the dialog is being shown.
 */
package com.obmemex.sdklibrary.view.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obmemex.sdklibrary.util.GetResIdUtil;
import com.obmemex.sdklibrary.view.SDKViewManager;

/**
 * SDK 弹窗模板：按名称加载布局，依次调用 initData、initView、initListener
 */
public abstract class BaseDialog extends Dialog {
    protected Context mContext;
    protected View rootView;

    public BaseDialog(Context context) {
        // The theme is found by name; if MyDialogStyle is missing the id is 0 and Dialog falls
        // back to its default theme.
        super(context, GetResIdUtil.getId(context, "style", "MyDialogStyle"));
        mContext = context;
        SDKViewManager.instance(context).getDialogMap().put(getClass().getSimpleName(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run before setContentView, on the detached rootView; the default initData
        // turns off cancelling by outside touch, so overrides should call super to keep that.
        rootView = LayoutInflater.from(mContext).inflate(GetResIdUtil.getId(mContext, "layout", setLayoutName()), null, false);
        initData();
        initView();
        initListener();
        setContentView(rootView);
    }

    protected abstract String setLayoutName();

    protected void initData() {
        setCanceledOnTouchOutside(false);
    }

    protected abstract void initView();

    protected abstract void initListener();

    //通过名称找到控件
    protected <T extends View> T findView(String viewId) {
        // An unknown id name gives 0 and findViewById returns null; the result is cast unchecked
        // to the caller's type.
        return rootView.findViewById(GetResIdUtil.getId(getContext(), "id", viewId));
    }
}
