/*
 * Draws the scanner overlay: a mask around the framing rectangle from CameraManager, green corner
 * marks, a scan-line bitmap that moves 5 px down per frame, and decoder candidate points. While
 * resultBitmap is non-null, the mask takes the result colour and that bitmap is drawn inside the
 * frame in place of the animation. drawViewfinder clears it. In animation mode each onDraw
 * schedules a redraw of just the frame area after ANIMATION_DELAY, so the animation drives itself.
 * Points arrive through addPossibleResultPoint and are exchanged with onDraw under the view's own
 * lock.
 */
package com.calnefen.scan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.calnefen.controler.R;
import com.scanner.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {

    /**
     * 四个绿色边角对应的长度
     */
    private int cornerLength;
    /**
     * 画笔对象
     */
    private Paint paint;

    private final int maskColor;
    private final int resultColor;

    private final int pointColor;
    /**
     * Points added since the last draw. onDraw replaces this with a fresh set each time it takes a
     * non-empty batch.
     */
    private Collection<ResultPoint> possibleResultPoints;
    /**
     * Points drawn on the previous frame, redrawn once smaller and dimmer. Null when the last
     * batch was empty.
     */
    private Collection<ResultPoint> fadingPoints;
    /**
     * Set on the first draw that has a frame, so scanLineTop starts at frame.top once rather than
     * resetting on every draw.
     */
    boolean initialized;
    /**
     * Static, so every instance constructed overwrites it with its own context's density.
     */
    private static float density;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;
        //将dp转换成像素
        cornerLength = (int) (15 * density);

        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        pointColor = resources.getColor(R.color.possible_result_points);
        possibleResultPoints = new HashSet<ResultPoint>(5);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // 中间的扫描框，你要修改扫描框的大小，去CameraManager里面修改
        Rect frame = CameraManager.get().getFramingRect();
        // Without a frame nothing is drawn and no redraw is scheduled, so the view stays blank
        // until something else invalidates it.
        if (frame == null) {
            return;
        }

        if (!initialized) {
            initialized = true;
            // 扫描框顶端
            scanLineTop = frame.top;
            // 扫描框底部
            frameBottom = frame.bottom;
        }

        // 获取屏幕的宽和高
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 画出扫描框外面的阴影部分，共四个部分，扫描框的上面到屏幕上面，扫描框的下面到屏幕下面
        // 扫描框的左边面到屏幕左边，扫描框的右边到屏幕右边
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The side strips run to frame.bottom + 1, and the lower strip starts there, so the four
        // rects cover the area outside the frame without overlapping.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
                paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(0xFF);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {

            // 画扫描框边上的角，总共8个部分
            paint.setColor(Color.GREEN);
            // Each corner is two bars, 5 px thick and cornerLength long, one horizontal and one
            // vertical. At density 3 each bar is 45 by 5 px.
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength,
                    frame.top + 5, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 5, frame.top
                    + cornerLength, paint);
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right,
                    frame.top + 5, paint);
            canvas.drawRect(frame.right - 5, frame.top, frame.right, frame.top
                    + cornerLength, paint);
            canvas.drawRect(frame.left, frame.bottom - 5, frame.left
                    + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength,
                    frame.left + 5, frame.bottom, paint);
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 5,
                    frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 5, frame.bottom - cornerLength,
                    frame.right, frame.bottom, paint);

            // 绘制中间的扫描线
            scanLineTop += 5;
            if (scanLineTop >= frame.bottom) {
                scanLineTop = frame.top;
            }
            Rect scanRect = new Rect();
            scanRect.left = frame.left;
            scanRect.right = frame.right;
            scanRect.top = scanLineTop;
            // The line bitmap is stretched to the frame's width and 18 px height.
            scanRect.bottom = scanLineTop + 18;
            canvas.drawBitmap(((BitmapDrawable) getResources().getDrawable(
                    R.drawable.qrcode_scan_line)).getBitmap(), null, scanRect,
                    paint);

            // 画扫描框下面的字
            paint.setColor(Color.WHITE);
            paint.setTextSize(16 * density);
            paint.setAlpha(0x40);
            paint.setTypeface(Typeface.create("System", Typeface.BOLD));
            String text = "";
            float textWidth = paint.measureText(text);
            canvas.drawText(text, (width - textWidth) / 2, frame.bottom
                    + 30 * density, paint);

            // Each point is drawn once at full alpha with radius 6. On the next frame it is drawn
            // again at half alpha with radius 3, then dropped. New points collect in a fresh set.
            // The swap and the drawing hold the lock addPossibleResultPoint takes, so a point the
            // decoder adds meanwhile waits for them and lands in the fresh set.
            Collection<ResultPoint> currentPossible;
            Collection<ResultPoint> currentLast;
            synchronized (this) {
                currentPossible = possibleResultPoints;
                currentLast = fadingPoints;
                if (currentPossible.isEmpty()) {
                    fadingPoints = null;
                } else {
                    possibleResultPoints = new HashSet<ResultPoint>(5);
                    fadingPoints = currentPossible;
                    paint.setAlpha(0xFF);
                    paint.setColor(pointColor);
                    for (ResultPoint point : currentPossible) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top
                                + point.getY(), 6.0f, paint);
                    }
                }
            }
            // currentLast is drawn outside the lock, because addPossibleResultPoint only adds to
            // possibleResultPoints, which by now is a different set.
            if (currentLast != null) {
                paint.setAlpha(0x7F);
                paint.setColor(pointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 3.0f, paint);
                }
            }

            /**
             * 你修改了frame会有变化，如果界面静止不动没有变化也不会刷新
             */
            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * 扫描框顶端
     */
    private int scanLineTop;
    /**
     * 扫描框底部
     */
    private int frameBottom;

    /**
     * 重新启动动画
     */
    public void drawViewfinder() {
        // Clearing resultBitmap returns onDraw to the animated branch. invalidate restarts the
        // redraw loop, which stops while a result bitmap is shown.
        resultBitmap = null;
        invalidate();
    }
    /**
     * Milliseconds between animation frames. At 10 ms and 5 px, a 500 px tall frame takes about
     * one second per sweep, subject to actual frame timing.
     */
    private static final long ANIMATION_DELAY = 10L;
    private Bitmap resultBitmap;

    /**
     * Synchronized on the view, the same lock as the block in onDraw, so a point is never added
     * while onDraw is swapping or drawing the set.
     */
    public synchronized void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

}
