/*
 * Public entry point that wipes both image caches by delegating to BitmapUtils.clearAllCache.
 */
package com.selmelia.weike.android.util;

/**
 * 网络图片缓存的门面：BitmapUtils / SyncImageLoader 共用的内存缓存和磁盘缓存（Constants.IMAGE_PATH_CACHE）。
 */
public class AnBitmapUtilsFace {

    /**
     * 清空网络图片的内存缓存和磁盘缓存（可在工作线程调用）
     */
    public static void clearCache() {
        BitmapUtils.clearAllCache();
    }
}
