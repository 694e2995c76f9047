/* Stand-in for the OPPO push SDK (vendor jar, not served by any registry): registration callback. */
package com.coloros.mcssdk.callback;

/**
 * 推送服务回调。
 */
public interface PushCallback {

    /**
     * 注册结果，在主线程回调。
     *
     * @param code  0 表示成功，其他为错误码
     * @param regId 注册 id，失败时为 null
     */
    void onRegister(int code, String regId);
}
