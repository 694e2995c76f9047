/* Stand-in for the maker's Android framework (bigapple, not served by any registry): bitmap cache callback. */
package com.selmelia.andframe.bigapple.bitmap;

/**
 * 清除图片缓存后的回调，在主线程调用。
 */
public interface AfterClearCacheListener {

    /**
     * @param status 清除结果状态
     */
    void afterClearCache(int status);
}
