/*
 * Image view that shows its drawable through one Matrix, drawMatrix, and lets the user pinch-zoom,
 * double-tap zoom and drag-pan it. On the first global layout with a drawable, the image is
 * centered and fitted, and that fit scale becomes minScale, the lower zoom bound; 4.0 is the upper
 * bound. Touches go to the GestureDetector first, which handles double taps; otherwise the
 * ScaleGestureDetector and the drag code in onTouch run. Every matrix change is followed by
 * centerImage or fixTranslation, then by setImageMatrix to show it.
 */
package com.calnefen.camera.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * @Description: 预览图片缩放
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String tag = ZoomImageView.class.getSimpleName();

    protected float minScale = 1.0f;
    protected boolean animating;
    protected boolean initialLayout = true;
    /**
     * Pan baseline: the average position of all pointers at the previous move. It is reset
     * whenever the pointer count changes, so adding or lifting a finger does not make the image
     * jump.
     */
    protected float lastFocusX;
    protected float lastFocusY;
    protected boolean isDragging;
    protected int lastPointerCount;

    /***
     * 双击缩放动画
     */
    private class DoubleTapZoom implements Runnable {

        private float focusX;
        private float focusY;
        private float targetScale;
        private float scaleStep;

        public DoubleTapZoom(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            // Grows by 7% per frame when below the target and shrinks by 7% otherwise.
            if (getScale() < this.targetScale) {
                scaleStep = 1.07f;
            } else {
                scaleStep = 0.93f;
            }
        }

        @Override
        public void run() {
            drawMatrix.postScale(scaleStep, scaleStep, focusX, focusY);
            centerImage();
            setImageMatrix(drawMatrix);
            float scale = getScale();
            // Repeats every 16 ms until the scale passes the target. For 1.0 to 2.0, ten steps
            // give about 1.967 and eleven about 2.105, which ends the loop.
            if ((scaleStep > 1f && scale < targetScale) || (scaleStep < 1f && targetScale < scale)) {
                postDelayed(this, 16);
            } else {
                //积累误差，恢复默认状态
                float fixScale = targetScale / scale;
                drawMatrix.postScale(fixScale, fixScale, focusX, focusY);
                centerImage();
                setImageMatrix(drawMatrix);
                animating = false;
            }
        }
    }

    private final float[] matrixValues = new float[9];


    protected ScaleGestureDetector scaleDetector = null;
    protected GestureDetector gestureDetector;
    protected final Matrix drawMatrix = new Matrix();

    /**
     * Set during a drag to say whether the image overflows the view on each axis; fixTranslation
     * only corrects the axes marked scrollable.
     */
    protected boolean canScrollVertical = true;
    protected boolean canScrollHorizontal = true;
    private int touchSlop;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!animating) {
                    float x = e.getX();
                    float y = e.getY();
                    // Double taps cycle the zoom: below 2 goes to 2, from 2 up to 4 goes to 4, and
                    // 4 or more returns to minScale. Taps while animating are ignored.
                    if (getScale() < 2.0f) {
                        postDelayed(new DoubleTapZoom(2.0f, x, y), 16);
                        animating = true;
                    } else if (getScale() >= 2.0f && getScale() < 4.0f) {
                        postDelayed(new DoubleTapZoom(4.0f, x, y), 16);
                        animating = true;
                    } else {
                        postDelayed(new DoubleTapZoom(minScale, x, y), 16);
                        animating = true;
                    }
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, this);

        // onTouch leaves the first finger-down unconsumed; a clickable view takes it in
        // onTouchEvent, so the moves and further fingers of the gesture still arrive.
        setClickable(true);
        setOnTouchListener(this);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        //此处需要判断图片是否已装载完毕
        if (getDrawable() != null) {

            //将缩放比例限制在 minScale 与最大比例之间
            if ((scale < 4.0f && scaleFactor > 1.0f) ||
                (scale > minScale && scaleFactor < 1.0f)) {

                // The factor is clamped so the result lands on the bound rather than past it. At
                // scale 3.8, a factor of 1.1 would give 4.18, so it becomes 4 / 3.8, about 1.053.
                if ((scaleFactor * scale) < minScale) {
                    scaleFactor = minScale / scale;
                }
                if ((scaleFactor * scale) > 4.0f) {
                    scaleFactor = 4.0f / scale;
                }
                // Scaling is done around the pinch focus; centerImage then pulls the edges back so
                // that shrinking leaves no gaps.
                drawMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                centerImage();
                setImageMatrix(drawMatrix);
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        // An event the GestureDetector consumes, such as a double tap, skips scaling and panning;
        // only then does onTouch report it handled.
        if (gestureDetector.onTouchEvent(event)) {
            handled = true;
        } else {
            scaleDetector.onTouchEvent(event);

            //计算所有触摸点的焦点
            int pointerCount = event.getPointerCount();
            float totalX = 0.0f;
            float totalY = 0.0f;
            for (int i = 0; i < pointerCount; i++) {
                totalX += event.getX(i);
                totalY += event.getY(i);
            }
            float focusX = totalX / pointerCount;
            float focusY = totalY / pointerCount;

            if (pointerCount != lastPointerCount) {
                isDragging = false;
                lastFocusX = focusX;
                lastFocusY = focusY;
            }
            lastPointerCount = pointerCount;

            RectF matrixRectF = getMatrixRectF();
            // getAction is compared unmasked, so only the primary down, move, up and cancel
            // actions match; secondary pointer down and up events fall through.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN : {
                    // When the image is larger than the view, the parent is asked not to
                    // intercept, so the drag pans the image instead of scrolling the container.
                    if (matrixRectF.width() > getWidth() || matrixRectF.height() > getHeight()) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE : {
                    if (matrixRectF.width() > getWidth() || matrixRectF.height() > getHeight()) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    float deltaX = focusX - lastFocusX;
                    float deltaY = focusY - lastFocusY;

                    if (!isDragging) {
                        isDragging = exceedsTouchSlop(deltaX, deltaY);
                    }

                    //处理移动
                    if (isDragging) {
                        if (getDrawable() != null) {
                            canScrollHorizontal = canScrollVertical = true;
                            // An axis where the image is smaller than the view is locked: its
                            // delta is dropped, and fixTranslation leaves it where earlier
                            // centering put it.
                            if (matrixRectF.width() < getWidth()) {
                                deltaX = 0;
                                canScrollHorizontal = false;
                            }
                            if (matrixRectF.height() < getHeight()) {
                                deltaY = 0;
                                canScrollVertical = false;
                            }
                            drawMatrix.postTranslate(deltaX, deltaY);
                            fixTranslation();
                            setImageMatrix(drawMatrix);
                        }

                    }

                    lastFocusX = focusX;
                    lastFocusY = focusY;

                }
                break;

                case MotionEvent.ACTION_UP : {
                    lastPointerCount = 0;
                }
                break;

                case MotionEvent.ACTION_CANCEL : {
                    lastPointerCount = 0;
                }
                break;

            }
        }
        return handled;
    }

    /**
     * 居中图片
     */
    private void centerImage() {
        float fixTranslateX = 0;
        float fixTranslateY = 0;
        RectF matrixRectF = getMatrixRectF();
        int width = getWidth();
        int height = getHeight();

        // On an axis where the image fills the view, a gap at either edge is closed by moving that
        // edge to the view boundary.
        if (matrixRectF.width() >= width) {
            if (matrixRectF.left > 0) {
                fixTranslateX = -matrixRectF.left;
            }
            if (matrixRectF.right < width) {
                fixTranslateX = width - matrixRectF.right;
            }
        }

        if (matrixRectF.height() >= height) {
            if (matrixRectF.top > 0) {
                fixTranslateY = -matrixRectF.top;
            }
            if (matrixRectF.bottom < height) {
                fixTranslateY = height - matrixRectF.bottom;
            }
        }

        // On an axis where the image is smaller, it is centered instead. For a 1000 px view and an
        // image spanning 100 to 700, the shift is 500 - 700 + 300 = 100, giving 200 to 800.
        if (matrixRectF.width() < width) {
            fixTranslateX = width * 0.5f - matrixRectF.right + 0.5f * matrixRectF.width();
        }

        if (matrixRectF.height() < height) {
            fixTranslateY = height * 0.5f - matrixRectF.bottom + 0.5f * matrixRectF.height();
        }

        drawMatrix.postTranslate(fixTranslateX, fixTranslateY);
    }

    /**
     * 获得当前图像矩阵矩形
     */
    protected RectF getMatrixRectF() {
        RectF rectF = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable's intrinsic bounds, mapped through drawMatrix, give the on-screen image
            // rectangle; with no drawable the rectangle stays empty at the origin.
            rectF.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rectF);
        }
        return rectF;
    }

    public final float getScale() {
        drawMatrix.getValues(matrixValues);
        // Reads only the x scale. This class only posts equal x and y scales and translations, so
        // the value equals the zoom factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        if (initialLayout) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int width = getWidth();
                int height = getHeight();
                int dWidth = drawable.getIntrinsicWidth();
                int dHeight = drawable.getIntrinsicHeight();

                float scale = 1.0f;

                // The image shrinks to fit the overflowing dimension, or to the smaller ratio if
                // both overflow, and enlarges by the smaller ratio when both are smaller. A 4000
                // by 3000 image in a 1080 by 1920 view gets min(0.27, 0.64) = 0.27.
                if (dWidth > width && dHeight <= height) {
                    scale = 1.0f * width / dWidth;
                }
                if (dHeight > height && dWidth <= width) {
                    scale = 1.0f * height / dHeight;
                }
                if (dWidth > width && dHeight > height) {
                    scale = Math.min(1.0f * width / dWidth, 1.0f * height / dHeight);
                }
                if (dWidth < width && dHeight < height) {
                    scale = Math.min(1.0f * width / dWidth, 1.0f * height / dHeight);
                }

                minScale = scale;
                // Translating by half the size difference centers the unscaled image, and scaling
                // about the view center keeps it centered.
                drawMatrix.postTranslate((width - dWidth) / 2, (height - dHeight) / 2);
                drawMatrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
                setImageMatrix(drawMatrix);
                initialLayout = false;
            }
        }
    }

    /**
     * 调整位移，避免界面边缘出现空白
     */
    protected void fixTranslation() {
        RectF matrixRectF = getMatrixRectF();
        float fixTranslateX = 0;
        float fixTranslateY = 0;

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Each check moves an edge back to the view boundary; when both edges of an axis qualify,
        // the later check wins.
        if (matrixRectF.top > 0 && canScrollVertical) {
            fixTranslateY = -matrixRectF.top;
        }

        if (matrixRectF.bottom < viewHeight && canScrollVertical) {
            fixTranslateY = viewHeight - matrixRectF.bottom;
        }

        if (matrixRectF.left > 0 && canScrollHorizontal) {
            fixTranslateX = -matrixRectF.left;
        }

        if (matrixRectF.right < viewWidth && canScrollHorizontal) {
            fixTranslateX = viewWidth - matrixRectF.right;
        }

        drawMatrix.postTranslate(fixTranslateX, fixTranslateY);
    }

    protected boolean exceedsTouchSlop(float deltaX, float deltaY) {
        // Compares the straight-line length of the move with touchSlop; a move of 3 by 4 pixels
        // has length 5.
        return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) >= touchSlop;
    }

}
