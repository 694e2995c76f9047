/*
 * Makes two JPEGs from one source. The source is decoded once to a bitmap whose longest side is at
 * most 1280, that bitmap is written, and then a smaller copy scaled from it is written. Each
 * public method chooses the map key and the side length of the smaller copy.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * 上传前把选中的图片缩放成几种尺寸：小图 s（最长边 320）、中图 m（最长边 640）、大图 l（最长边 1280），
 * 都是 JPEG，输出路径由调用方在 map 中给出（无扩展名），目录不存在时创建。
 */
public class ImageCuttingUtils {

    private static final int LARGE_SIDE = 1280;
    private static final int MIDDLE_SIDE = 640;
    private static final int SMALL_SIDE = 320;
    private static final int QUALITY = 80;

    /**
     * 生成小图 out.get("s") 和大图 out.get("l")（多图分享）
     */
    public static void cutSmallImage(Context context, Uri src, Map<String, String> out) throws IOException {
        cut(context, src, out.get("l"), out.get("s"), SMALL_SIDE);
    }

    /**
     * 生成中图 out.get("m") 和大图 out.get("l")（单图分享）
     */
    public static void cutingMiddleImage(Context context, Uri src, Map<String, String> out) throws IOException {
        cut(context, src, out.get("l"), out.get("m"), MIDDLE_SIDE);
    }

    private static void cut(Context context, Uri src, String largePath, String otherPath, int otherSide)
            throws IOException {
        Bitmap large = ImageUtils.decodeScaled(context, src, LARGE_SIDE);
        try {
            ImageUtils.writeJpeg(large, largePath, QUALITY);
            // Example: a 1280x960 bitmap with side 320 gives scale 0.25 and a 320x240 copy. If the
            // large bitmap is already no longer than otherSide, the scale is at least 1 and the
            // same bitmap is written again unscaled.
            float scale = otherSide / (float) Math.max(large.getWidth(), large.getHeight());
            Bitmap other = large;
            if (scale < 1f) {
                other = Bitmap.createScaledBitmap(large,
                        Math.max(1, Math.round(large.getWidth() * scale)),
                        Math.max(1, Math.round(large.getHeight() * scale)), true);
            }
            try {
                ImageUtils.writeJpeg(other, otherPath, QUALITY);
            } finally {
                // The second bitmap is recycled only when it is a separate copy, so the large one
                // is never recycled twice.
                if (other != large) {
                    other.recycle();
                }
            }
        } finally {
            large.recycle();
        }
    }
}
