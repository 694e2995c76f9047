/*
 * Combines up to nine member bitmaps into one group avatar of the requested size. createBitmap
 * drops null and recycled inputs and chooses a grid from the count. It fills a grey background and
 * pastes each member into its cell. paste uses centerCrop to take the largest centred region with
 * the cell's aspect ratio, scales it, and copies its pixels into the result. Any Throwable,
 * including an out-of-memory error, is logged and turns the result into null.
 */
package com.selmelia.weike.android.view.CombineBitmap;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.selmelia.weike.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 群头像拼图：把最多 9 个成员头像按宫格排成一张图
 * （1 张铺满；2~4 张两列；5~9 张三列；不满一行的放在最上面一行并居中，整体垂直居中）。
 */
public class PuzzleBitmaps {

    private static final String TAG = "PuzzleBitmaps";
    private static final int MAX_COUNT = 9;
    private static final int BACKGROUND = Color.rgb(0xDD, 0xDE, 0xE0);

    /**
     * 生成 width x height 的群头像，失败返回 null
     */
    public static Bitmap createBitmap(int width, int height, List<Bitmap> bitmaps) {
        // Returns null for a null list or a non-positive size, instead of letting
        // Bitmap.createBitmap throw.
        if (bitmaps == null || width <= 0 || height <= 0) {
            return null;
        }
        List<Bitmap> members = new ArrayList<Bitmap>();
        for (Bitmap bitmap : bitmaps) {
            // Null and recycled bitmaps are skipped. Collection stops at nine usable ones, and
            // later entries are ignored.
            if (bitmap != null && !bitmap.isRecycled()) {
                members.add(bitmap);
                if (members.size() == MAX_COUNT) {
                    break;
                }
            }
        }
        int count = members.size();
        if (count == 0) {
            return null;
        }
        try {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // A single member fills the whole bitmap. It gets no background or gap and is cropped
            // to width:height rather than to a square.
            if (count == 1) {
                paste(result, members.get(0), 0, 0, width, height);
                return result;
            }

            int[] background = new int[width * height];
            Arrays.fill(background, BACKGROUND);
            result.setPixels(background, 0, width, 0, 0, width, height);
            int columns = count <= 4 ? 2 : 3;
            // Ceiling division: 5 members in 3 columns give (5+2)/3 = 2 rows.
            int rows = (count + columns - 1) / columns;
            int side = Math.min(width, height);
            int gap = side / 40;
            // Worked case, 120x120 with 5 members: side 120, gap 3, cell (120-12)/3 = 36. The grid
            // is 2*36+3 = 75 tall, so top = 22.
            int cell = (side - gap * (columns + 1)) / columns;
            int top = (height - (rows * cell + (rows - 1) * gap)) / 2;
            // The grid stays inside a centred square of the smaller side. When width exceeds
            // height, left shifts it right; otherwise top centres it vertically.
            int left = (width - side) / 2;

            // The first row holds the remainder, e.g. 7 members in 3 columns give 3 rows with 1 on
            // top. With 5 members, row 0 is 75 wide at x = 22, and row 1 is 114 wide at x = 3.
            int firstRowCount = count - (rows - 1) * columns;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                int inRow = row == 0 ? firstRowCount : columns;
                int rowWidth = inRow * cell + (inRow - 1) * gap;
                int x = left + (side - rowWidth) / 2;
                int y = top + row * (cell + gap);
                for (int i = 0; i < inRow; i++) {
                    // index runs through members in list order across all rows.
                    paste(result, members.get(index++), x, y, cell, cell);
                    x += cell + gap;
                }
            }
            return result;
        } catch (Throwable t) {
            LogUtils.error(TAG, "群头像生成失败", t);
            return null;
        }
    }

    /** 把 source 的居中区域缩放到 width x height，复制到 target 的 (x, y) 处 */
    private static void paste(Bitmap target, Bitmap source, int x, int y, int width, int height) {
        Rect crop = centerCrop(source, width, height);
        // Cut, scale to the cell size, then copy pixels into the target at (x, y).
        Bitmap part = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
        Bitmap scaled = Bitmap.createScaledBitmap(part, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        target.setPixels(pixels, 0, width, x, y, width, height);
    }

    /** 源图中与目标宽高比一致的居中区域 */
    private static Rect centerCrop(Bitmap bitmap, int targetWidth, int targetHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float targetRatio = targetWidth / (float) targetHeight;
        // A source wider than the target ratio loses its left and right edges. For example,
        // 200x100 into a square cell gives a crop width of 100 and the rect (50,0,150,100).
        if (w / (float) h > targetRatio) {
            int cropWidth = Math.round(h * targetRatio);
            int x = (w - cropWidth) / 2;
            return new Rect(x, 0, x + cropWidth, h);
        }
        // Otherwise the source loses its top and bottom, keeping the full width.
        int cropHeight = Math.round(w / targetRatio);
        int y = (h - cropHeight) / 2;
        return new Rect(0, y, w, y + cropHeight);
    }
}
