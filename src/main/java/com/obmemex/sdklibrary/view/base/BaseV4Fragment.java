/*
 * Gives subclasses the shared SDKEventManager and QLPlatform singletons. The hooks run inside
 * onCreateView before the view is attached, so they should work through mRootView rather than the
 * Activity's views.
 */
package com.obmemex.sdklibrary.view.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmemex.sdklibrary.event.SDKEventManager;
import com.obmemex.sdklibrary.platform.QLPlatform;
import com.obmemex.sdklibrary.util.GetResIdUtil;

/**
 * SDK 页面模板：按名称加载布局，依次调用 initData、initView、initListener
 */
public abstract class BaseV4Fragment extends Fragment {
    protected SDKEventManager mEventManager = SDKEventManager.instance();
    protected QLPlatform mPlatform = QLPlatform.instance();
    protected View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mRootView = inflater.inflate(GetResIdUtil.getId(getActivity(), "layout", setLayoutName()), container, false);
        initData();
        initView(mRootView);
        initListener();
        return mRootView;
    }

    protected abstract String setLayoutName();

    protected abstract void initData();

    protected abstract void initView(View view);

    protected abstract void initListener();

    //通过名称找到控件
    protected <T extends View> T findView(String viewId) {
        // Valid only after onCreateView; before that mRootView is null.
        return mRootView.findViewById(GetResIdUtil.getId(getActivity(), "id", viewId));
    }
}
