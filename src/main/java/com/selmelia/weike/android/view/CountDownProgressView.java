/*
 * Draws a translucent disc, a green arc whose sweep follows progress, and the label "跳过". start()
 * runs a CountDownTimer of 3000 ms with 30 ms ticks. Each tick converts the remaining time to a
 * percentage, stores it, redraws and notifies the listener; onFinish reports 0. stop() cancels the
 * timer, and start() calls it first so that only one timer ever drives progress.
 */
package com.selmelia.weike.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

/**
 * 启动页"跳过"倒计时圆环：start()后约3秒内进度从100减到0，每次变化在主线程回调监听
 */
public class CountDownProgressView extends View {
    private static final long TOTAL_MILLIS = 3000;
    private static final long STEP_MILLIS = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private CountDownTimer timer;
    private OnProgressListener progressListener;
    private int progress = 100;

    public CountDownProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // Cancels any running timer before resetting progress, so a restart never leaves two
        // timers updating the view.
        stop();
        progress = 100;
        timer = new CountDownTimer(TOTAL_MILLIS, STEP_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time maps to a percentage: 1500 ms left gives 1500*100/3000 = 50.
                // Ticks rarely land on exactly 0, which is why onFinish reports 0 itself.
                updateProgress((int) (millisUntilFinished * 100 / TOTAL_MILLIS));
            }

            @Override
            public void onFinish() {
                updateProgress(0);
            }
        };
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            // Nulling the field makes repeated stop() calls harmless.
            timer.cancel();
            timer = null;
        }
    }

    public void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private void updateProgress(int value) {
        progress = value;
        // invalidate schedules onDraw so the arc reflects the new value before the listener is
        // notified.
        invalidate();
        if (progressListener != null) {
            progressListener.onProgress(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Using the smaller side keeps the disc inside the view. The stroke is one twelfth of that
        // side, e.g. 10 for a 120px view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#80000000"));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#02c258"));
        // The arc's square is inset by one stroke width from the disc's bounding square. For a
        // 120px view that gives a 100px square.
        arcRect.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        // The sweep starts at -90 degrees (12 o'clock) and runs clockwise, e.g. progress 50 gives
        // 180 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is moved down by size/12 so the label sits roughly at the vertical centre.
        canvas.drawText("跳过", getWidth() / 2f, getHeight() / 2f + size / 12, paint);
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }
}
