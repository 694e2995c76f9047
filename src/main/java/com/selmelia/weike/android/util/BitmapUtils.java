/*
 * Loads images for ImageViews and callbacks from a memory cache, then a disk cache, then the
 * network or a local file, and saves bitmaps as JPEG or PNG. loadImg4Url runs on the main thread,
 * records the view's newest url in PENDING, shows a placeholder and calls load. load returns a
 * memory hit or hands fetch to the three-thread pool, which downloads under a per-url stripe lock,
 * decodes with sampling, reshapes avatars and stores the result in MEMORY_CACHE. Every callback is
 * posted to MAIN_HANDLER, so views are touched only on the main thread. clearByKey and
 * clearAllCache empty the same memory map and disk directory that fetch fills.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.selmelia.andframe.bigapple.bitmap.AfterClearCacheListener;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.enums.ImageEnums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片加载/保存工具。
 * 网络图片在工作线程下载（HttpURLConnection），原图缓存在 Constants.IMAGE_PATH_CACHE（文件名为地址的 MD5），
 * 解码后的图片按“地址#尺寸类型”缓存在内存，结果在主线程设置到 ImageView。
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** 结果回到主线程 */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Three daemon workers run downloads and decodes, and their daemon status means they do not
     * keep the VM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The priority is set inside the new thread because Process.setThreadPriority
                    // applies to the calling thread. Threads are named imageLoader-1,
                    // imageLoader-2 and so on.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, "imageLoader-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Entries are weighed in bytes, so a 320x320 ARGB_8888 bitmap counts 1280 x 320 =
            // 409600 toward the budget.
            return value.getRowBytes() * value.getHeight();
        }
    };

    /** 每个 ImageView 最后一次请求的地址，防止复用的 View 显示旧请求的结果 */
    private static final Map<ImageView, String> PENDING = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /** 同一地址同时只下载一次（按地址分段加锁） */
    private static final Object[] DOWNLOAD_LOCKS = new Object[16];

    static {
        // The static block fills every stripe before any fetch can index into the array.
        for (int i = 0; i < DOWNLOAD_LOCKS.length; i++) {
            DOWNLOAD_LOCKS[i] = new Object();
        }
    }

    /** 加载结果回调（主线程） */
    interface LoadCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    /**
     * 异步加载图片到 view；加载中和失败时显示该类型的默认图
     */
    public static void loadImg4Url(final Context context, final ImageView view, final String url, final ImageEnums type) {
        if (view == null) {
            return;
        }
        // Calls from worker threads are re-posted to the main thread, because the PENDING
        // bookkeeping and the ImageView changes below must happen there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    loadImg4Url(context, view, url, type);
                }
            });
            return;
        }
        final int defaultImage = getDefaultImage(type);
        // A blank url clears any pending request, so a later callback for an older url cannot
        // overwrite the placeholder.
        if (url == null || url.trim().length() == 0) {
            PENDING.remove(view);
            if (defaultImage != 0) {
                view.setImageResource(defaultImage);
            }
            return;
        }
        // A memory hit is shown at once and also cancels any older pending load for this view.
        Bitmap cached = MEMORY_CACHE.get(memoryKey(url, type));
        if (cached != null) {
            PENDING.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // Recording the url before calling load means only the newest request for this view may
        // set its image.
        PENDING.put(view, url);
        if (defaultImage != 0) {
            view.setImageResource(defaultImage);
        }
        load(url, type, new LoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // The result is dropped if the view has since been given another url, a blank url
                // or a cached image. The check compares urls only, so two requests for the same
                // url both apply.
                if (url.equals(PENDING.get(view))) {
                    PENDING.remove(view);
                    view.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed() {
                if (url.equals(PENDING.get(view))) {
                    PENDING.remove(view);
                    if (defaultImage != 0) {
                        view.setImageResource(defaultImage);
                    }
                }
            }
        });
    }

    /**
     * 缩放到 width x height 后保存为 JPEG，目录不存在时创建
     */
    public static void saveBitmap2FileName(Bitmap bitmap, String filePath, int width, int height) throws Exception {
        // createScaledBitmap can return the source itself when the size already matches, which is
        // why the finally block compares the two before recycling.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        File file = new File(filePath);
        mkParentDirs(file);
        OutputStream out = new FileOutputStream(file);
        try {
            // A false return from compress becomes an IOException so the caller sees the failure.
            // The caller's own bitmap is never recycled.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new java.io.IOException("图片保存失败 " + filePath);
            }
            out.flush();
        } finally {
            out.close();
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * 清除某个地址（或本地路径）的缓存，然后在主线程回调 listener；
     * status 为 1 表示有缓存被清除，0 表示没有该缓存
     */
    public static void clearByKey(String key, final AfterClearCacheListener listener) {
        int status = 0;
        if (key != null && key.length() > 0) {
            // Memory entries are keyed per size type, so every type is tried for the key.
            for (ImageEnums type : ImageEnums.values()) {
                if (MEMORY_CACHE.remove(memoryKey(key, type)) != null) {
                    status = 1;
                }
            }
            // Only remote urls have a disk copy. Local paths are decoded straight from their own
            // file and are never deleted here.
            if (isRemote(key)) {
                File cacheFile = getDiskCacheFile(key);
                if (cacheFile.exists() && cacheFile.delete()) {
                    status = 1;
                }
            }
        }
        if (listener != null) {
            final int result = status;
            // The listener is always posted to the main thread, even when nothing was removed or
            // the key was null or empty.
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.afterClearCache(result);
                }
            });
        }
    }

    /**
     * 解码本地图片，失败返回 null
     */
    public static Bitmap getLoacalBitmap(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Throwable is caught so that an OutOfMemoryError from a large file also yields null.
            // decodeFile itself returns null for data it cannot decode.
            return BitmapFactory.decodeFile(path);
        } catch (Throwable t) {
            LogUtils.error(TAG, "解码图片失败 " + path, t);
            return null;
        }
    }

    /**
     * 保存为 PNG，目录不存在时创建
     */
    public static boolean saveBitmap2Local(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        mkParentDirs(file);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG ignores the quality argument. The result is compress's success flag, and any I/O
            // exception is logged and reported as false.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return ok;
        } catch (Exception e) {
            LogUtils.error(TAG, "保存图片失败 " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 取图片（内存 → 磁盘缓存 → 网络），结果在主线程回调；供 SyncImageLoader 共用缓存
     */
    static void load(final String url, final ImageEnums type, final LoadCallback callback) {
        final String key = memoryKey(url, type);
        final Bitmap cached = MEMORY_CACHE.get(key);
        // A memory hit is still delivered through MAIN_HANDLER, so the callback always runs later
        // on the main thread and never synchronously.
        if (cached != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(cached);
                }
            });
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Any Throwable from the download or the decode, including OutOfMemoryError,
                    // becomes a null result and so leads to onFailed.
                    bitmap = fetch(url, type);
                } catch (Throwable t) {
                    LogUtils.error(TAG, "加载图片失败 " + url, t);
                }
                if (bitmap != null) {
                    // Only successful results are cached; a failure leaves nothing behind, so the
                    // next call tries again.
                    MEMORY_CACHE.put(key, bitmap);
                }
                final Bitmap result = bitmap;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onLoaded(result);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * 清空内存缓存和 Constants.IMAGE_PATH_CACHE 下的文件
     */
    static void clearAllCache() {
        // Only plain files directly inside the cache directory are removed. Delete results are
        // ignored, and PENDING is left as it is.
        MEMORY_CACHE.evictAll();
        File dir = new File(Constants.IMAGE_PATH_CACHE);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    private static Bitmap fetch(String url, ImageEnums type) {
        String path;
        boolean remote = isRemote(url);
        if (remote) {
            File cacheFile = getDiskCacheFile(url);
            // Masking the sign bit keeps the stripe index in 0..15 even for negative hash codes.
            // Two threads asking for the same url share one lock, so the second one finds the file
            // and skips the download. Different urls that land on the same stripe simply wait for
            // each other.
            synchronized (DOWNLOAD_LOCKS[(url.hashCode() & 0x7fffffff) % DOWNLOAD_LOCKS.length]) {
                if (!cacheFile.exists()) {
                    FileUtils.loadVoiceUrl(url, cacheFile.getPath());
                }
            }
            // The existence check is repeated because loadVoiceUrl leaves no file when the
            // download fails.
            if (!cacheFile.exists()) {
                return null;
            }
            path = cacheFile.getPath();
        } else {
            path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
            if (path == null || !new File(path).isFile()) {
                return null;
            }
        }
        // Decoding is sampled down to the type's target side before shaping, so large originals
        // are never loaded at full size.
        Bitmap bitmap = decodeSampled(path, getMaxSide(type));
        if (bitmap == null) {
            if (remote) {
                // 不是图片（或已损坏），不留在磁盘缓存里
                new File(path).delete();
            }
            return null;
        }
        // shape may return a new bitmap and recycle the decoded one, so only its return value may
        // be used.
        return shape(bitmap, type);
    }

    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. A non-positive size means BitmapFactory cannot
        // read the file as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The sample size doubles while both halved sides stay at or above maxSide. For example,
        // 4000x3000 with maxSide 480 goes 1, 2, 4 and stops at 4 because 3000/8 = 375 is under
        // 480, giving about 1000x750.
        while (options.outWidth / (sampleSize * 2) >= maxSide && options.outHeight / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 圆形头像裁成圆，5R 头像加圆角，其余原样 */
    private static Bitmap shape(Bitmap source, ImageEnums type) {
        if (type == ImageEnums.AVATAR_SMALL_C) {
            // The circle uses the shorter side, and the shader is shifted so the centred square is
            // drawn. For example, a 400x300 image is cut from x = 50 into a 300x300 circle.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            source.recycle();
            return output;
        }
        if (type == ImageEnums.AVATAR_SMALL_5R) {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The corner radius is a sixteenth of the shorter side, so 320x240 gives 15 px.
            float radius = Math.min(source.getWidth(), source.getHeight()) / 16f;
            canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
            source.recycle();
            return output;
        }
        return source;
    }

    /**
     * Returns 0 for types without a placeholder, and callers then leave the view's current image
     * unchanged.
     */
    private static int getDefaultImage(ImageEnums type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case AVATAR_SMALL_C:
                return R.drawable.avatar_circle;
            case AVATAR_SMALL_5R:
                return R.drawable.avatar_default_round;
            case AVATAR_SMALL_CLASS:
                return R.drawable.avatar_default;
            default:
                return 0;
        }
    }

    private static int getMaxSide(ImageEnums type) {
        // Large types and null decode up to the longer screen side, never below 320, so a
        // 1080x1920 screen gives 1920. IMAGE_N uses 480 and every other type uses 320.
        if (type == ImageEnums.BANNER_M || type == ImageEnums.IMAGE_L || type == null) {
            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
            return Math.max(320, Math.max(metrics.widthPixels, metrics.heightPixels));
        }
        if (type == ImageEnums.IMAGE_N) {
            return 480;
        }
        return 320;
    }

    private static String memoryKey(String url, ImageEnums type) {
        // One url cached under two types gives two entries, for example url#AVATAR_SMALL_C and
        // url#IMAGE_N. A null type gives a key ending in #.
        return url + "#" + (type == null ? "" : type.name());
    }

    private static boolean isRemote(String url) {
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static File getDiskCacheFile(String url) {
        // IMAGE_PATH_CACHE is joined by plain concatenation, so it must end with a separator. The
        // hex digest keeps url characters out of the file name.
        return new File(Constants.IMAGE_PATH_CACHE + md5(url));
    }

    private static void mkParentDirs(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, giving a 32-character name.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the decimal hash code is used as the file name
            // instead.
            return String.valueOf(text.hashCode());
        }
    }
}
