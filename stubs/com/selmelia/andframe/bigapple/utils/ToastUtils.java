/* Stand-in for the maker's Android framework (bigapple, not served by any registry): toast helpers. */
package com.selmelia.andframe.bigapple.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 提示（框架版本，与 util.ToastUtils 不同）。可在任意线程调用，非主线程时转到主线程显示。
 */
public class ToastUtils {

    public static void displayTextShort(Context context, String text) {
        display(context, text, Toast.LENGTH_SHORT);
    }

    public static void displayTextLong(Context context, String text) {
        display(context, text, Toast.LENGTH_LONG);
    }

    private static void display(final Context context, final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
