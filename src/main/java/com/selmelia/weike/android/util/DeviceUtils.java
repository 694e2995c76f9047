/*
 * Reads this app's own versionCode from the package manager.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * 当前安装包的versionCode，取不到时为0
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, e);
            // A failed lookup is logged and reported as 0.
            return 0;
        }
    }
}
