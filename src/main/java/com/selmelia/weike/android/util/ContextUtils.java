/*
 * Answers two environment checks: whether an active network is connected, and whether external
 * storage is mounted.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * 运行环境检查：网络、SD卡
 */
public class ContextUtils {

    /**
     * 是否有可用的网络连接
     */
    public static boolean hasNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline,
        // just as a null context or a missing service does.
        return info != null && info.isConnected();
    }

    /**
     * SD卡是否已挂载
     */
    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
