/* Stand-in for the vivo push SDK (vendor jar, not served by any registry): action result listener. */
package com.vivo.push;

/**
 * 推送操作结果回调。
 */
public interface IPushActionListener {

    /**
     * @param state 0 表示成功，其他为错误码
     */
    void onStateChanged(int state);
}
