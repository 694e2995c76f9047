/*
 * Shows toasts from any thread. On the main thread Toast is called directly, and from any other
 * thread the same call is posted to the main looper.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast提示，任意线程都可调用（非主线程时转到主线程显示）
 */
public class ToastUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void displayTextShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void displayTextLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * 明确在后台线程调用时使用
     */
    public static void displayTextShort2Ui(Context context, String text) {
        // Takes the same path as displayTextShort. show already checks the calling thread, so the
        // two behave the same.
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int duration) {
        // A null context shows nothing, without error.
        if (context == null) {
            return;
        }
        // Toast needs a looper thread. The posted runnable captures context, text and duration, so
        // the context stays referenced until the message runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
