/*
 * Runs once when the process starts. It stores the instance for static access, initialises
 * DBManager, and records the screen width and version name in AppConstants and in the
 * "app.version" preference. It then creates the temporary image directory. Everything after
 * DBManager.init reads resources or the package manager, so the order among those later steps is
 * free.
 */
package com.selmelia.weike.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.util.LogUtils;

import java.io.File;

/**
 * 应用入口（清单中的 android:name）。onCreate 最先运行：保存实例、打开数据库（各界面和服务的字段初始化会用到
 * DBManager），并记下屏幕宽度和版本号。
 */
public class AppApplication extends Application {
    private static final String TAG = "AppApplication";

    private static AppApplication application;

    /**
     * 当前应用实例，作为全局 Context 使用。
     */
    public static AppApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so getApplication() is already non-null for every step
        // that follows in this method.
        application = this;

        DBManager.init(this);

        AppConstants.screenWidth = getResources().getDisplayMetrics().widthPixels;
        // readVersionName never returns null, so appVersion and the stored preference are at worst
        // an empty string.
        AppConstants.appVersion = readVersionName();
        // 请求公共参数 appVersion 从偏好设置 "app.version" 读取
        PreferenceModel.instance(this).putString("app.version", AppConstants.appVersion);
        // 应用内相机直接把照片写进临时图片目录
        new File(Constants.IMAGE_PATH_TEMP).mkdirs();
    }

    /**
     * Looks up this app's own package with flags 0 and takes versionName. It falls back to "" both
     * when the lookup throws NameNotFoundException and when versionName is null.
     */
    private String readVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(TAG, "读取版本号失败", e);
        }
        return "";
    }
}
