/*
 * Compares the saved and the current app version codes to decide what to do when the app starts
 * after an update.
 */
package com.selmelia.weike.android.util;

import android.content.Context;

/**
 * 启动时的版本升级处理
 */
public class UpdateWork {

    private static final String TAG = UpdateWork.class.getSimpleName();

    /**
     * 版本变化时记录日志（当前版本号由AppApplication启动时记下）
     *
     * @param savedVersionCode 上次启动保存的versionCode，首次安装为0
     */
    public static void onUpdate(int savedVersionCode, Context context) {
        int currentCode = DeviceUtils.getAppVersionCode(context);
        // Logs on any difference, including first install (0 -> current) and downgrades.
        if (currentCode != savedVersionCode) {
            LogUtils.info(TAG, "版本变化：" + savedVersionCode + " -> " + currentCode);
        }
    }

    /**
     * 从已记录的旧版本升级上来时需要重新登录刷新登录凭证（首次安装savedCode为0，不需要）
     */
    public static boolean checkReLogin(int currentCode, int savedCode) {
        // Only a real upgrade qualifies. Saved 5 with current 6 gives true, saved 6 with current 5
        // gives false, and saved 0 always gives false.
        return savedCode != 0 && savedCode < currentCode;
    }

    /**
     * 版本号变化（含无记录、降级）时清除第三方登录token
     */
    public static boolean checkClearLoginToken(int currentCode, int savedCode) {
        // Any difference counts, so first install, upgrade and downgrade all return true. Only
        // equal codes return false.
        return savedCode != currentCode;
    }
}
