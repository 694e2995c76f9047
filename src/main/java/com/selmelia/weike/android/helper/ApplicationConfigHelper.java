/*
 * Both user methods are synchronized on the class, so the two cache fields and the preferences
 * write change together. A read loads and parses the stored JSON only when the cache is empty or
 * the Application instance has changed; a write replaces the cache first and then commits.
 * setAdNeedUpdate is not synchronized and writes through whatever Context it is given.
 */
package com.selmelia.weike.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.entity.LoginedUser;

/**
 * 应用级配置：最后登录的用户（当前登录用户的唯一来源，内存缓存 + SharedPreferences "app_config" 中的 JSON）
 * 和启动页/广告数据的更新标记。
 */
public class ApplicationConfigHelper {
    private static final String PREFS_NAME = "app_config";
    private static final String KEY_LAST_LOGINED_USER = "last.logined.user";
    private static final String KEY_AD_NEED_UPDATE = "ad.need.update";

    private static LoginedUser lastLoginedUser;
    /** 缓存所属的 Application；换了 Application（进程重建、测试）时重新从存储读取。 */
    private static Context cacheOwner;

    /**
     * 最后登录的用户；没有时为一个空的未登录用户（isLogin() == false），从不返回 null。
     */
    public static synchronized LoginedUser getLastLoginedUserInfo() {
        Context app = AppApplication.getApplication();
        // Reload when nothing is cached or the cache belongs to another Application; while no user
        // is stored, lastLoginedUser stays null, so every call reads the preferences again.
        if (lastLoginedUser == null || cacheOwner != app) {
            cacheOwner = app;
            String json = getPreferences(app).getString(KEY_LAST_LOGINED_USER, null);
            lastLoginedUser = json == null ? null : JSON.parseObject(json, LoginedUser.class);
        }
        if (lastLoginedUser == null) {
            // A new empty user that is not cached, so changes made to it are lost unless it is
            // passed to setLastLoginUserInfo.
            return new LoginedUser();
        }
        return lastLoginedUser;
    }

    /** 保存当前用户（内存 + 持久化）；null 清除保存的用户。 */
    public static synchronized void setLastLoginUserInfo(LoginedUser user) {
        Context app = AppApplication.getApplication();
        // The same object is cached, so later edits to it show through getLastLoginedUserInfo even
        // before it is saved again.
        lastLoginedUser = user;
        cacheOwner = app;
        SharedPreferences.Editor editor = getPreferences(app).edit();
        if (user == null) {
            editor.remove(KEY_LAST_LOGINED_USER);
        } else {
            editor.putString(KEY_LAST_LOGINED_USER, JSON.toJSONString(user));
        }
        // commit() writes synchronously before returning, so a new process reading the preferences
        // sees this user.
        editor.commit();
    }

    /** 标记启动页/广告数据需要重新下载。 */
    public static void setAdNeedUpdate(Context context, boolean needUpdate) {
        // Uses the same preferences file as the user record, but under its own key.
        getPreferences(context).edit().putBoolean(KEY_AD_NEED_UPDATE, needUpdate).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
