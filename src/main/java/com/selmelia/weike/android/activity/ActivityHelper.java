package com.selmelia.weike.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;

/**
 * 界面跳转帮助类
 */
public class ActivityHelper {
    private static final String TAG = "ActivityHelper";

    /**
     * 查看大图：用系统的图片查看器打开 position 处的图片（网络地址、content/file URI 或本地路径）。
     *
     * @param type 图片类型（调用方均传 2）
     * @param position 要打开的图片下标
     * @param urls 图片地址
     */
    public static void gotoViewImageActivity(Context context, int type, int position, String... urls) {
        // A null array or an index outside 0..length-1 yields null. For example, position 2 with
        // two urls logs a warning and returns without starting anything.
        String url = (urls == null || position < 0 || position >= urls.length) ? null : urls[position];
        if (url == null || url.length() == 0) {
            LogUtils.warn(TAG, "没有可查看的图片，position=" + position);
            return;
        }
        Uri uri;
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content://") || url.startsWith("file://")) {
            uri = Uri.parse(url);
        } else {
            uri = Uri.fromFile(new File(url));
        }
        LogUtils.debug(TAG, "查看图片 type=" + type + " : " + uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a non-Activity context, such as the application or a service,
        // requires FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.displayTextShort(context, "没有可以查看图片的应用");
        }
    }
}
