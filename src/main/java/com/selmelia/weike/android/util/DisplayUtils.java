/*
 * Provides screen metrics and converts sizes between design pixels, dp, sp and real pixels. Design
 * sizes are scaled by screen width against a 720 px reference, while dp and sp use the platform's
 * TypedValue conversion. The navigation bar helpers detect a bar by comparing the display's real
 * and usable sizes, then read system dimension resources by name.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.selmelia.weike.android.AppApplication;

/**
 * 屏幕参数与单位换算。
 * 设计稿宽 720px（设计 px = 2 × dp），getRealPx 按当前屏幕宽度把设计稿上的尺寸换算成实际像素。
 */
public class DisplayUtils {

    /** 设计稿宽度（px） */
    private static final float DESIGN_WIDTH = 720f;

    /**
     * 应用（未启动时用系统）的屏幕参数
     */
    public static DisplayMetrics getDisplayMetrics() {
        AppApplication application = AppApplication.getApplication();
        if (application != null) {
            return application.getResources().getDisplayMetrics();
        }
        // Without an application instance, the metrics of the system resources are used instead.
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * 整个屏幕的真实尺寸（含状态栏、虚拟键区域）
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // getRealMetrics includes system decorations, unlike the resource metrics used as the
            // fallback.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    /**
     * 是否有虚拟导航键
     */
    public static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            // Any gap between the real and the usable size is taken as a navigation bar. Otherwise
            // the system's config_showNavigationBar flag decides.
            if (realSize.y != size.y || realSize.x != size.x) {
                return true;
            }
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * 虚拟导航键高度，没有时为0
     */
    public static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context)) {
            return 0;
        }
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * 设计稿像素换算成当前屏幕像素
     */
    public static int getRealPx(Context context, int designPx) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The int product designPx * screenWidth is divided by a float and rounded. For example,
        // 100 on a 1080 px wide screen gives 108000 / 720 = 150.
        return Math.round(designPx * screenWidth / DESIGN_WIDTH);
    }

    /**
     * 设计稿像素换算成当前屏幕像素
     */
    public static float getRealPx(float designPx) {
        // Uses the same ratio without rounding and reads the application's metrics, so 36 on a
        // 1080 px screen gives 54.0.
        return designPx * getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    public static float getPxByDp(float dp) {
        // The result is dp times density, so 10 dp at density 3.0 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics());
    }

    public static float getPxByDp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getPxBySp(Context context, int sp) {
        // sp uses scaledDensity, so the user's font size setting changes the result.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        // The name is looked up in the android package, and 0 is returned when this system defines
        // no such dimension.
        int id = resources.getIdentifier(name, "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
}
