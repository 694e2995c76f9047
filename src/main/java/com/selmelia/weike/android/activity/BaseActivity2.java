/*
 * Lighter base class for the launch screen. It provides the same view injection and preference
 * access as BaseActivity, but keeps its own static login user. A user set through one class's
 * setLoginedUser is therefore not seen by the other class.
 */
package com.selmelia.weike.android.activity;

import android.app.Activity;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;

/**
 * 启动界面（Main）的基类：setContentView 后注入 @InjectView 字段，提供偏好设置和当前登录用户。
 */
public class BaseActivity2 extends Activity {

    /** BaseActivity2 界面共用的登录用户 */
    private static volatile LoginedUser loginedUser;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this int-layout overload is overridden, so views set through setContentView(View)
        // are not injected here.
        BaseActivity.injectViews(this);
    }

    public PreferenceModel getPreferenceModel() {
        return PreferenceModel.instance(this);
    }

    /**
     * 当前登录用户：本类保存的已登录用户，否则为缓存的最后登录用户（未登录时为空用户，不为 null）。
     */
    public LoginedUser getLoginedUser() {
        // Read once into a local. It falls back exactly as BaseActivity does: a non-null user that
        // is logged in, otherwise the cached last user.
        LoginedUser user = loginedUser;
        if (user != null && user.isLogin()) {
            return user;
        }
        return ApplicationConfigHelper.getLastLoginedUserInfo();
    }

    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }
}
