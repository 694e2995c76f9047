/* Stand-in for the maker's Android framework (bigapple, not served by any registry): async HTTP callback. */
package com.selmelia.andframe.bigapple.http.client;

/**
 * 异步请求回调，由 {@link com.selmelia.andframe.bigapple.http.AnHttpUtils#post} 在主线程调用。
 *
 * @param <T> 成功结果类型（响应内容）
 */
public abstract class RequestCallBack<T> {

    /**
     * 请求成功（HTTP 2xx）。
     *
     * @param result 响应内容
     */
    public abstract void onSuccess(T result);

    /**
     * 请求失败。
     *
     * @param error   异常，HTTP 错误状态时为 null
     * @param errorNo HTTP 状态码；未得到响应时为 -1
     * @param strMsg  错误信息
     */
    public abstract void onFailure(Throwable error, int errorNo, String strMsg);
}
