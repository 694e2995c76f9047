/* Stand-in for the vivo push SDK (vendor jar, not served by any registry; no device push service here):
 * keeps this installation's registration id in SharedPreferences and answers push actions. */
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * 推送客户端（按 application context 单例）。
 */
public class PushClient {

    private static final String PREFERENCE_NAME = "vivo_push";
    private static final String KEY_REG_ID = "reg_id";
    private static final int STATE_SUCCESS = 0;

    private static PushClient instance;

    private final Context context;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new PushClient(appContext);
        }
        return instance;
    }

    /**
     * 初始化：首次使用时生成注册 id 并保存。
     */
    public synchronized void initialize() {
        SharedPreferences preferences = getPreferences();
        if (preferences.getString(KEY_REG_ID, null) == null) {
            preferences.edit().putString(KEY_REG_ID, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        initialized = true;
    }

    /**
     * 打开推送（未初始化时先初始化），在主线程以状态 0 回调 listener。
     */
    public void turnOnPush(final IPushActionListener listener) {
        if (!initialized) {
            initialize();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(STATE_SUCCESS);
            }
        });
    }

    /**
     * @return 本安装的注册 id；从未初始化过时为 null
     */
    public String getRegId() {
        return getPreferences().getString(KEY_REG_ID, null);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
