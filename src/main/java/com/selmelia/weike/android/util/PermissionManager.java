/*
 * Checks storage permissions and, when some are missing, starts the system request dialog. The
 * boolean result says whether the caller may go ahead right away. The two request methods use
 * different request codes, so onRequestPermissionsResult can tell the startup request from the
 * single read-storage request. A false return means the answer arrives later through that
 * callback, not from this class.
 */
package com.selmelia.weike.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionManager {

    /** 启动时必要权限的请求码（Main.onRequestPermissionsResult处理） */
    public static final int REQUEST_CODE_NECESSARY = 999;

    /** 读SD卡权限的请求码，结果由BaseActivity回调onGranted/onDenied */
    private static final int REQUEST_CODE_READ_EXTERNAL = 998;

    /** 启动时必要的权限 */
    private static final String[] NECESSARY_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * 检查启动必要的权限（SD卡读写），全部已授权返回true；否则申请未授权的权限（请求码999）并返回false
     */
    public static boolean requestNecessaryPermission(Activity activity) {
        // Collects only the permissions not yet granted, so the dialog asks just for those. For
        // example, with read granted and write not, the request carries only
        // WRITE_EXTERNAL_STORAGE.
        List<String> denied = new ArrayList<String>();
        for (String permission : NECESSARY_PERMISSIONS) {
            if (!checkPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            return true;
        }
        // requestPermissions returns at once and the user's answer comes back later. False tells
        // the caller to wait for the callback with request code 999.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), REQUEST_CODE_NECESSARY);
        return false;
    }

    /**
     * 检查读SD卡权限，已授权返回true；否则申请该权限并返回false，结果通过BaseActivity.onGranted/onDenied返回
     */
    public static boolean readExternalPermission(Activity activity) {
        if (checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        }
        // The request code 998 lets the result callback route this answer apart from the startup
        // request.
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_CODE_READ_EXTERNAL);
        return false;
    }

    /**
     * 权限是否已授权
     */
    public static boolean checkPermission(Context context, String permission) {
        // Any status other than PERMISSION_GRANTED, including denied, counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
