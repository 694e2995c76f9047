/*
 * Loads an image by URL through BitmapUtils and sends the result either to a listener or straight
 * into an ImageView, with the listener taking priority when both are given.
 */
package com.selmelia.weike.android.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selmelia.weike.android.enums.ImageEnums;

/**
 * 异步图片加载（启动页使用），与 BitmapUtils 共用内存和磁盘缓存；回调都在主线程。
 */
public class SyncImageLoader {

    /**
     * tag and imageEnums are passed back unchanged, so one listener can tell apart several
     * concurrent requests.
     */
    public interface OnImageLoadListener {
        void onImageLoad(int tag, Bitmap bitmap, ImageView view, ImageEnums imageEnums);

        void onError(int tag, ImageView view, ImageEnums imageEnums);
    }

    /**
     * 加载 url 的图片；有 listener 时结果交给 listener（由它设置到 view），没有时直接设置到 view
     *
     * @param tag   原样回传给 listener
     * @param extra 预留参数（未使用）
     */
    public static void loadImage(final int tag, String url, final ImageView view, final ImageEnums size,
                                 final OnImageLoadListener listener, Object extra) {
        // A null or blank URL never reaches BitmapUtils. The error is posted through a handler
        // instead of being called directly, so the listener hears of it only after loadImage
        // returns. Without a listener nothing happens, and the view keeps its current image.
        if (url == null || url.trim().length() == 0) {
            if (listener != null) {
                BitmapUtils.MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(tag, view, size);
                    }
                });
            }
            return;
        }
        BitmapUtils.load(url, size, new BitmapUtils.LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // When both a listener and a view are given, the view is left for the listener to
                // update.
                if (listener != null) {
                    listener.onImageLoad(tag, bitmap, view, size);
                } else if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed() {
                // A failure with no listener is silent and leaves the view unchanged.
                if (listener != null) {
                    listener.onError(tag, view, size);
                }
            }
        });
    }
}
