/*
 * Registers and unregisters broadcast receivers at runtime. Registration builds one IntentFilter
 * from all given actions. Unregistering ignores a null receiver and logs, instead of throwing, the
 * error for a receiver that is not registered.
 */
package com.selmelia.weike.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 动态注册广播（只接收本应用发出的广播）
 */
public class ReceiverUtils {

    private static final String TAG = ReceiverUtils.class.getSimpleName();

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        if (actions != null) {
            for (String action : actions) {
                filter.addAction(action);
            }
        }
        // API 33 is the first release with the export flag. RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts out, and older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A null receiver is skipped, so callers can pass a field that was never set.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // 未注册过
            LogUtils.warn(TAG, e.getMessage());
        }
    }
}
