/* Stand-in for the OPPO push SDK (vendor jar, not served by any registry; no device push service here):
 * keeps the app key/secret and reports this installation's registration id to the callback. */
package com.coloros.mcssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

/**
 * 推送服务入口（单例）。
 */
public class PushManager {

    /** 注册成功 */
    public static final int CODE_SUCCESS = 0;
    /** appKey 或 appSecret 为空 */
    public static final int CODE_INVALID_APP = -2;

    private static final String PREFERENCE_NAME = "mcs_push";
    private static final String KEY_REGISTER_ID = "register_id";

    private static final PushManager INSTANCE = new PushManager();

    private String appKey;
    private String appSecret;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * 注册推送：保存 appKey/appSecret，并在主线程通过 {@link PushCallback#onRegister(int, String)} 返回注册 id
     * （同一安装固定不变，保存在 SharedPreferences）。
     */
    public void register(Context context, String appKey, String appSecret, final PushCallback callback) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        final int code;
        final String registerId;
        if (isEmpty(this.appKey) || isEmpty(this.appSecret)) {
            code = CODE_INVALID_APP;
            registerId = null;
        } else {
            code = CODE_SUCCESS;
            registerId = obtainRegisterId(context.getApplicationContext());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(code, registerId);
            }
        });
    }

    private static synchronized String obtainRegisterId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String registerId = preferences.getString(KEY_REGISTER_ID, null);
        if (registerId == null) {
            registerId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_REGISTER_ID, registerId).commit();
        }
        return registerId;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
