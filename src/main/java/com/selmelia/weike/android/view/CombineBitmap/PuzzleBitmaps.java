package com.selmelia.weike.android.view.CombineBitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selmelia.weike.android.util.LogUtils;

import java.util.ArrayList;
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
        if (bitmaps == null || width <= 0 || height <= 0) {
            return null;
        }
        List<Bitmap> members = new ArrayList<Bitmap>();
        for (Bitmap bitmap : bitmaps) {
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
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            if (count == 1) {
                canvas.drawBitmap(members.get(0), centerCrop(members.get(0), width, height), new RectF(0, 0, width, height), paint);
                return result;
            }

            canvas.drawColor(BACKGROUND);
            int columns = count <= 4 ? 2 : 3;
            int rows = (count + columns - 1) / columns;
            int side = Math.min(width, height);
            float gap = side / 40f;
            float cell = (side - gap * (columns + 1)) / columns;
            float top = (height - (rows * cell + (rows - 1) * gap)) / 2f;
            float left = (width - side) / 2f;

            int firstRowCount = count - (rows - 1) * columns;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                int inRow = row == 0 ? firstRowCount : columns;
                float rowWidth = inRow * cell + (inRow - 1) * gap;
                float x = left + (side - rowWidth) / 2f;
                float y = top + row * (cell + gap);
                for (int i = 0; i < inRow; i++) {
                    Bitmap member = members.get(index++);
                    RectF dst = new RectF(x, y, x + cell, y + cell);
                    canvas.drawBitmap(member, centerCrop(member, 1, 1), dst, paint);
                    x += cell + gap;
                }
            }
            return result;
        } catch (Throwable t) {
            LogUtils.error(TAG, "群头像生成失败", t);
            return null;
        }
    }

    /** 源图中与目标宽高比一致的居中区域 */
    private static Rect centerCrop(Bitmap bitmap, int targetWidth, int targetHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float targetRatio = targetWidth / (float) targetHeight;
        if (w / (float) h > targetRatio) {
            int cropWidth = Math.round(h * targetRatio);
            int x = (w - cropWidth) / 2;
            return new Rect(x, 0, x + cropWidth, h);
        }
        int cropHeight = Math.round(w / targetRatio);
        int y = (h - cropHeight) / 2;
        return new Rect(0, y, w, y + cropHeight);
    }
}
