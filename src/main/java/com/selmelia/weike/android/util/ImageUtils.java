/*
 * Builds local avatar paths and holds the bitmap work shared by the other image helpers.
 * decodeScaled reads the bounds, picks a power-of-two sample size, decodes, trims to the exact
 * longest side and rotates by EXIF. writeJpeg then saves the result, and callers recycle the
 * bitmap in a finally block. Sources may be plain paths, file Uris or content Uris, all opened
 * through openStream. Recording-level images are cached in a static array behind a synchronized
 * getter.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.selmelia.weike.android.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片路径与处理：头像（个人/孩子/圈子/班级，大图 l.jpg、小图 s.jpg）的本地路径、
 * 按最长边缩放、压缩、旋转、尺寸信息和录音音量图。
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    private static final String BIG_NAME = "/l.jpg";
    private static final String SMALL_NAME = "/s.jpg";

    /** 压缩图片：最长边和 JPEG 质量 */
    private static final int COMPRESS_MAX_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 75;

    /** 音量图：格数 */
    private static final int VOICE_LEVELS = 7;
    private static Bitmap[] voiceBitmaps;
    private static int voiceBitmapWidth;

    public static String getProfilePathBig(String userId) {
        // Each path is the head root, a category folder, the id, then "/l.jpg" or "/s.jpg"; the id
        // is joined as given.
        return headPath() + "profile/" + userId + BIG_NAME;
    }

    public static String getProfilePathSmall(String userId) {
        return headPath() + "profile/" + userId + SMALL_NAME;
    }

    public static String getChildHeadPathBig(String childId) {
        return headPath() + "child/" + childId + BIG_NAME;
    }

    public static String getChildHeadPathSmall(String childId) {
        return headPath() + "child/" + childId + SMALL_NAME;
    }

    public static String getCirclePathBig(String circleId) {
        return headPath() + "circle/" + circleId + BIG_NAME;
    }

    public static String getCirclePathSmall(String circleId) {
        return headPath() + "circle/" + circleId + SMALL_NAME;
    }

    public static String getClassHeadPathBig(String classId) {
        return headPath() + "class/" + classId + BIG_NAME;
    }

    public static String getClassHeadPathSmall(String classId) {
        return headPath() + "class/" + classId + SMALL_NAME;
    }

    /** 头像等本地文件的根目录 */
    private static String headPath() {
        return Constants.IMAGE_PATH + "head/";
    }

    /**
     * 旋转图片（原图不回收）
     */
    public static Bitmap rotateBitMap(Bitmap bitmap, int degrees) {
        // Any multiple of 360, including 0 and -360, returns the same instance, so callers compare
        // identity before recycling the input.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation makes a new bitmap whose width and height swap for 90 and 270 degrees; the
        // input is left for the caller to recycle.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 缩放到最长边不超过 maxSide（按 EXIF 方向转正）后保存为 JPEG。
     * src 可以是 file://、content:// 或直接由路径解析出的 Uri
     */
    public static void changeOppositeSize(Context context, Uri src, String destPath, int maxSide) throws Exception {
        // The quality is fixed at 90 here, unlike the 75 used by compress.
        Bitmap bitmap = decodeScaled(context, src, maxSide);
        try {
            writeJpeg(bitmap, destPath, 90);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 降低图片质量（最长边 1280，JPEG 压缩）写到 destPath；失败只记日志
     */
    public static void dropImageQuality(Context context, String srcPath, String destPath) {
        // Throwable is caught, so even OutOfMemoryError is only logged, and the caller cannot tell
        // whether destPath was written.
        try {
            compress(context, srcPath, destPath);
        } catch (Throwable t) {
            LogUtils.error(TAG, "图片压缩失败 " + srcPath, t);
        }
    }

    /**
     * 压缩图片到 destPath，返回 destPath，失败返回 null
     */
    public static String compressImage(Context context, String srcPath, String destPath) {
        try {
            compress(context, srcPath, destPath);
            return destPath;
        } catch (Throwable t) {
            LogUtils.error(TAG, "图片压缩失败 " + srcPath, t);
            return null;
        }
    }

    /**
     * 图片宽高 "width,height"，读不出时返回 ""
     */
    public static String getImageTips(String path) {
        if (path == null) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
        // unreadable file leaves them non-positive, which returns "". No EXIF rotation is applied,
        // so the stored dimensions are reported.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return "";
        }
        return options.outWidth + "," + options.outHeight;
    }

    /**
     * 录音音量图：amplitude 为 0~1，亮起的格数与之成正比
     */
    public static synchronized Bitmap getVoiceBitmap(Context context, float amplitude) {
        // Amplitude is clamped to 0..1; for example, 0.5 gives 3.5, which rounds to 4 lit bars out
        // of 7.
        float level = Math.max(0f, Math.min(1f, amplitude));
        int lit = Math.round(level * VOICE_LEVELS);
        int width = Math.round(DisplayUtils.getPxByDp(context, 36f));
        int height = Math.round(DisplayUtils.getPxByDp(context, 60f));
        // The cache holds eight bitmaps (0 to 7 lit) and is rebuilt when the pixel width changes,
        // as under another density; cached bitmaps are shared, so callers must not recycle them.
        if (voiceBitmaps == null || voiceBitmapWidth != width) {
            voiceBitmaps = new Bitmap[VOICE_LEVELS + 1];
            voiceBitmapWidth = width;
        }
        if (voiceBitmaps[lit] == null) {
            voiceBitmaps[lit] = drawVoiceLevel(width, height, lit);
        }
        return voiceBitmaps[lit];
    }

    private static Bitmap drawVoiceLevel(int width, int height, int lit) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
        on.setColor(0xFFFFFFFF);
        Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
        off.setColor(0x55FFFFFF);
        // 从下往上画，每格比下一格宽
        float slot = height / (float) (VOICE_LEVELS * 2 - 1);
        float radius = slot / 2f;
        for (int i = 0; i < VOICE_LEVELS; i++) {
            float bottom = height - i * slot * 2;
            float top = bottom - slot;
            // Bar widths grow from about 44% of the bitmap width for the bottom bar to the full
            // width for the top one.
            float barWidth = width * (0.35f + 0.65f * (i + 1) / VOICE_LEVELS);
            RectF rect = new RectF(0, top, barWidth, bottom);
            // Bars with an index below lit are drawn opaque white, and the rest translucent white.
            canvas.drawRoundRect(rect, radius, radius, i < lit ? on : off);
        }
        return bitmap;
    }

    private static void compress(Context context, String srcPath, String destPath) throws IOException {
        // srcPath is turned into a Uri first, so plain paths and file or content Uri strings all
        // decode the same way.
        Bitmap bitmap = decodeScaled(context, toUri(srcPath), COMPRESS_MAX_SIDE);
        try {
            writeJpeg(bitmap, destPath, COMPRESS_QUALITY);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 解码并缩放到最长边不超过 maxSide，按 EXIF 方向转正；解不出图片时抛 IOException
     */
    static Bitmap decodeScaled(Context context, Uri src, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = openStream(context, src);
        try {
            // The first pass reads only the dimensions; the stream is closed and then reopened
            // because a consumed stream cannot be rewound for the real decode.
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("不是图片: " + src);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The sample size doubles while the sampled longest side stays at or above maxSide.
        // Example: 4000px with maxSide 1280 gives 4000/2=2000, which keeps 2, then 4000/4=1000,
        // which stops. The decode is about 2000px, and scaleToMaxSide brings it to 1280.
        while (longer / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        in = openStream(context, src);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (OutOfMemoryError e) {
            throw new IOException("图片太大: " + src);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("图片解码失败: " + src);
        }
        bitmap = scaleToMaxSide(bitmap, maxSide);
        // Rotation is applied to the already reduced bitmap, and the unrotated bitmap is recycled
        // only if rotation made a copy.
        int degree = readDegree(context, src);
        if (degree != 0) {
            Bitmap rotated = rotateBitMap(bitmap, degree);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * 最长边超过 maxSide 时等比缩小（原图回收），否则原样返回
     */
    static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        // Example: 2000x1500 with maxSide 1280 gives scale 0.64 and 1280x960; the Math.max(1, …)
        // guards keep very thin images from scaling to a zero dimension.
        float scale = maxSide / (float) longer;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * 保存为 JPEG，目录不存在时创建
     */
    static void writeJpeg(Bitmap bitmap, String destPath, int quality) throws IOException {
        File file = new File(destPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // A false return from compress becomes an exception so a failed write is reported, and
            // the stream is closed either way.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("图片保存失败: " + destPath);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    private static Uri toUri(String path) {
        if (path.startsWith("content://") || path.startsWith("file://")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // A Uri with no scheme is read as a local path.
        if (scheme == null || "file".equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            return new FileInputStream(path);
        }
        // A null stream becomes FileNotFoundException, so callers deal only with exceptions.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return in;
    }

    /** EXIF 中的旋转角度，读不到时为 0 */
    private static int readDegree(Context context, Uri uri) {
        try {
            ExifInterface exif;
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= 24) {
                InputStream in = openStream(context, uri);
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
            } else {
                return 0;
            }
            // Only the three pure rotation values map to degrees; mirrored orientations give 0,
            // and any read error also gives 0, so EXIF never makes decoding fail.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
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
