/*
 * Shows 80dp thumbnails of local image files in ImageViews. A cache hit is set at once. Otherwise
 * the view is cleared and a two-thread pool decodes, scales and rotates the file, caches the
 * bitmap and posts it to the main thread. PENDING stores the last cache key requested for each
 * view, and a posted result is used only if that key still matches, so a reused view ignores
 * results of earlier requests. CACHE is shared and keyed only by the caller's cacheKey.
 */
package com.selmelia.weike.android.util.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 本地图片缩略图加载：在工作线程按 80dp 采样解码、按 EXIF 方向转正，内存缓存，主线程设置到 ImageView。
 */
public class LocalImageLoaderFace {

    private static final String TAG = "LocalImageLoaderFace";
    /**
     * Target size of the thumbnail's short side in dp. It is converted to pixels on each call
     * using the context's density.
     */
    private static final float THUMB_DP = 80f;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Two daemon worker threads limit decoding to two at a time. Further requests wait in the
     * pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "localImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The budget is one sixteenth of the heap limit, counted in bytes through sizeOf. For example,
     * a 256 MB limit gives a 16 MB cache, and an 80x80 ARGB_8888 bitmap (320 row bytes × 80 rows)
     * costs 25,600 bytes.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    /** 每个 ImageView 最后请求的缓存键，复用的 View 只显示最后一次请求的图 */
    private static final Map<ImageView, String> PENDING = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * 显示本地图片的 80dp 缩略图（按 EXIF 旋转）
     *
     * @param cacheKey 内存缓存的键
     */
    public static void display80ForDegree(Context context, final ImageView view, final String path, final String cacheKey) {
        // A cache hit also removes the view's pending key, so a decode still running for this view
        // is ignored when it arrives.
        Bitmap cached = CACHE.get(cacheKey);
        if (cached != null) {
            PENDING.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        PENDING.put(view, cacheKey);
        // Clearing the image stops a reused view from showing an earlier item's thumbnail while
        // this one decodes.
        view.setImageDrawable(null);
        // Size in pixels: for example, 80dp at density 3.0 is 240 px.
        final int size = Math.round(DisplayUtils.getPxByDp(context, THUMB_DP));
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Catching Throwable also covers OutOfMemoryError during decoding. A failure
                    // leaves bitmap null, and the result is still posted so PENDING gets cleared.
                    bitmap = decodeThumbnail(path, size);
                } catch (Throwable t) {
                    LogUtils.error(TAG, "缩略图解码失败 " + path, t);
                }
                if (bitmap != null) {
                    CACHE.put(cacheKey, bitmap);
                }
                final Bitmap result = bitmap;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the latest request for this view is applied. A null result clears
                        // the pending key but leaves the view empty.
                        if (cacheKey.equals(PENDING.get(view))) {
                            PENDING.remove(view);
                            if (result != null) {
                                view.setImageBitmap(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 清空缩略图缓存
     */
    public static void clearCacheAll() {
        // Empties the cache. Views already showing a bitmap keep showing it.
        CACHE.evictAll();
    }

    private static Bitmap decodeThumbnail(String path, int size) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, with no pixel memory. A missing or unreadable
        // file gives sizes of 0 or less, and the method returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while both halved sides still reach size, so the decoded short
        // side stays at least size. A 4000x3000 photo with size 240 stops at 8 and decodes to
        // 500x375.
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // 短边缩到 size，并按 EXIF 方向转正
        Matrix matrix = new Matrix();
        // Continuing the example, scale = 240 / 375 = 0.64 shrinks 500x375 to 320x240. Images
        // already at or below size are never enlarged.
        float scale = size / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            matrix.postScale(scale, scale);
        }
        int degree = readDegree(path);
        if (degree != 0) {
            matrix.postRotate(degree);
        }
        // With no scaling and no rotation the decoded bitmap is returned as it is, with no copy.
        if (matrix.isIdentity()) {
            return bitmap;
        }
        // Filtering smooths the downscale. createBitmap can return the source itself, so the
        // source is recycled only when a new bitmap was made.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int readDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag defaults to normal. Every value other than the three
            // rotations, flipped ones included, gives 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
