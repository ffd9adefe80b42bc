/*
 * An ImageView driven by its image matrix, so the user can pan, pinch-zoom and double-tap-zoom an
 * image behind a centred square crop window, then grab that square. On the first global layout
 * with a drawable, it sizes the vertical padding so the window is square, computes the smallest
 * scale that covers the window, derives the double-tap and maximum scales from it, and centres the
 * image. Pinch, drag and each animation step change the matrix and then call fixTranslation, which
 * moves any uncovered edge back over the window before the matrix is applied. Touches go first to
 * the double-tap detector, then to the scale detector, then to its own drag tracking.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class PortraitCutZoomView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * Static, like maxScale, so every instance shares these, and each instance's first layout
     * overwrites them.
     */
    private static float doubleTapScale = 2.0f;
    public static float maxScale = 4.0f;
    private float minScale = 1.0f;

    private boolean
            needsInitialLayout = true, // True if this is the first time the bitmap is laid out
            animating = false;

    private int
            lastPointerCount = 0,
            touchSlop;

    private float
            lastFocusX,
            lastFocusY;

    private boolean dragging;
    /**
     * Scratch array that getScale fills from the matrix.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix imageMatrix = new Matrix();
    private boolean touchEnabled = true;
    private int horizontalPadding;
    private int verticalPadding;

    private GestureDetector gestureDetector;

    public PortraitCutZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!animating) {
                    final float
                            x = event.getX(),
                            y = event.getY();
                    if (getScale() < doubleTapScale) {
                        // Zooms in to doubleTapScale when below it, otherwise back out to
                        // minScale, centred on the tap. The animating flag ignores further double
                        // taps until ZoomAnimator finishes.
                        postDelayed(new ZoomAnimator(doubleTapScale, x, y), 16);
                        animating = true;
                    } else {
                        postDelayed(new ZoomAnimator(minScale, x, y), 16);
                        animating = true;
                    }
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, this);
        this.setOnTouchListener(this);
    }

    public PortraitCutZoomView(Context context) {
        this(context, null);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float scale = getScale(), scaleFactor = detector.getScaleFactor();

        // Scales only when the gesture is not pushing past a limit in its own direction, such as
        // spreading fingers when already at maxScale.
        if (getDrawable() != null &&
                ((scale < maxScale && scaleFactor > 1f) || (scale > minScale && scaleFactor < 1f))) {

            // Clamps the step so the scale lands exactly on the limit. For example, at scale 1.2
            // with minScale 1, a factor of 0.8 would give 0.96, so it becomes 1/1.2 ≈ 0.833.
            if (scaleFactor * scale < minScale)	// Minimum scale
                scaleFactor = minScale / scale;

            if (scaleFactor * scale > maxScale)	// Maximum scale
                scaleFactor = maxScale / scale;

            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(imageMatrix);
        }
        // Returning true makes the detector report each factor relative to the previous event,
        // which is why the factors are applied one after another.
        return true;
    }

    private RectF getMatrixRectF() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Maps the drawable's bounds through the matrix into view coordinates. With no
            // drawable the result is an empty rect.
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {}

    void disableTouch()
    {
        this.touchEnabled = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (!touchEnabled)
            return true;

        // Events used by the double-tap detector stop here and do not reach scaling or dragging.
        if (gestureDetector.onTouchEvent(event))
            return true;

        scaleDetector.onTouchEvent(event);

        final int pointerCount = event.getPointerCount();
        float
                x = 0,
                y = 0;

        // The focus is the mean of all pointer positions. When the pointer count changes, the
        // reference point resets so adding or lifting a finger does not make the image jump.
        for (int i = 0; i < pointerCount; ++i) {
            x += event.getX(i);
            y += event.getY(i);
        }

        x = x / pointerCount;
        y = y / pointerCount;

        if (pointerCount != lastPointerCount) {
            dragging = false;
            lastFocusX = x;
            lastFocusY = y;
        }
        lastPointerCount = pointerCount;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                final float
                        dx = x - lastFocusX,
                        dy = y - lastFocusY;

                if (!dragging) {
                    dragging = exceedsTouchSlop(dx, dy);
                }

                if (dragging) {
                    if (getDrawable() != null) {
                        RectF rectF = getMatrixRectF();

                        // Pans an axis only when the image is larger than the crop window on that
                        // axis. For example, an image 600 wide in a 720-wide window ignores
                        // horizontal moves.
                        float dxf = rectF.width() > (getWidth() - horizontalPadding * 2) ? dx : 0;
                        float dyf = rectF.height() > (getHeight() - verticalPadding * 2) ? dy : 0;
                        imageMatrix.postTranslate(dxf, dyf);
                        fixTranslation();
                        setImageMatrix(imageMatrix);
                    }
                }

                lastFocusX = x;
                lastFocusY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
                lastPointerCount = 0;
                break;

        }
        return true;
    }

    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        // Reads MSCALE_X as the overall scale, since only uniform scales are applied.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the listener that onAttachedToWindow added, so a detached view gets no
        // layout callbacks.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override public void onGlobalLayout() {
        if (needsInitialLayout) {
            Drawable d = getDrawable();
            if (d != null) {
                // Makes the crop window a square. For example, a 1080×1600 view with 180 px
                // horizontal padding gives a 720 px side and 440 px vertical padding.
                verticalPadding = (getHeight() - (getWidth() - horizontalPadding * 2)) / 2;
                final int
                        w = getWidth(),
                        h = getHeight(),
                        dw = d.getIntrinsicWidth(), // Width of the Drawable
                        dh = d.getIntrinsicHeight(); // Height of the Drawable

                minScale = 1;

                // The four branches all come to max(side/dw, side/dh), the smallest scale at which
                // the image covers the square. For example, a 500×2000 image in a 720 window gets
                // 1.44, and a 1440×2000 image gets max(0.5, 0.36) = 0.5.
                if (dw <= getWidth() - horizontalPadding * 2 && dh >= getHeight() - verticalPadding * 2) {
                    minScale = (getWidth() * 1f - horizontalPadding * 2) / dw;
                }
                if (dh <= getHeight() - verticalPadding * 2 && dw >= getWidth() - horizontalPadding * 2) {
                    minScale = (getHeight() * 1f - verticalPadding * 2) / dh;
                }
                if (dw <= getWidth() - horizontalPadding * 2 && dh <= getHeight() - verticalPadding * 2) {
                    minScale = Math.max((getWidth() * 1f - horizontalPadding * 2) / dw, (getHeight() * 1f - verticalPadding * 2) / dh);
                }
                if (dw > getWidth() - horizontalPadding * 2 && dh > getHeight() - verticalPadding * 2) {
                    minScale = Math.max((getWidth() * 1f - horizontalPadding * 2) / dw, (getHeight() * 1f - verticalPadding * 2) / dh);
                }

                // Derived from minScale, so a minScale of 1.44 gives 2.88 for a double tap and
                // 5.76 as the maximum.
                doubleTapScale = minScale * 2;
                maxScale = minScale * 4;

                // Centres the drawable in the view (integer division), then scales it about the
                // view centre so it stays centred.
                imageMatrix.postTranslate((w - dw) / 2, (h - dh) / 2);
                imageMatrix.postScale(minScale, minScale, getWidth() / 2, getHeight() / 2);

                setImageMatrix(imageMatrix);
                needsInitialLayout = false;
            }
        }
    }

    public Bitmap cropBitmap() {
        // 将视图绘制到位图上，再裁出中间的正方形区域
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        // Cuts the square from the padding corner. With the example above, that is 720×720
        // starting at (180, 440). Its height is taken from the width so the result is square, and
        // the view must already be laid out.
        bitmap = Bitmap.createBitmap(bitmap, horizontalPadding, verticalPadding,
                getWidth() - horizontalPadding * 2, (getWidth() - horizontalPadding * 2));
        return bitmap;
    }

    private void fixTranslation() {
        RectF rectF = getMatrixRectF();

        float
                dx = 0,
                dy = 0;

        final int
                viewWidth = getWidth(),
                viewHeight = getHeight();


        // The 0.01 allows for float rounding when the image exactly fits. When the image spans the
        // window, a gap on either side is closed. For example, a left edge at 200 with 180 px
        // padding gives dx = -20. When it is narrower, that axis is left alone.
        if (rectF.width() + 0.01 >= viewWidth - horizontalPadding * 2) {
            if (rectF.left > horizontalPadding)
                dx = -rectF.left + horizontalPadding;

            if (rectF.right < viewWidth - horizontalPadding)
                dx = viewWidth - horizontalPadding - rectF.right;
        }

        if (rectF.height() + 0.01 >= viewHeight - verticalPadding * 2) {
            if (rectF.top > verticalPadding)
                dy = -rectF.top + verticalPadding;

            if (rectF.bottom < viewHeight - verticalPadding)
                dy = viewHeight - verticalPadding - rectF.bottom;
        }

        imageMatrix.postTranslate(dx, dy);
    }

    private boolean exceedsTouchSlop(float dx, float dy) {
        // Compares the straight-line distance of the move with touchSlop.
        return Math.sqrt(dx * dx + dy * dy) >= touchSlop;
    }

    private class ZoomAnimator implements Runnable {
        private float targetScale, stepFactor, pivotX, pivotY;

        public ZoomAnimator(float scale, float x, float y) {
            this.targetScale = scale;
            this.pivotX = x;
            this.pivotY = y;
            // Each frame scales by 7% toward the target.
            this.stepFactor = getScale() < this.targetScale ? 1.07f : 0.93f;
        }

        public void run() {
            imageMatrix.postScale(stepFactor, stepFactor, pivotX, pivotY);
            fixTranslation();
            setImageMatrix(imageMatrix);
            final float currentScale = getScale();

            // Keeps stepping about every 16 ms (1000/60 in integer maths) until the scale reaches
            // or passes the target.
            if ((stepFactor > 1.0f && currentScale < this.targetScale) || (stepFactor < 1.0f &&
                    this.targetScale < currentScale)) {
                postDelayed(this, 1000 / 60);
            } else {
                // We're finished
                final float scaleDiff = this.targetScale / currentScale;
                imageMatrix.postScale(scaleDiff, scaleDiff, pivotX, pivotY);
                fixTranslation();
                setImageMatrix(imageMatrix);
                animating = false;
            }
        }
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
}
