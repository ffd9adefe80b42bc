/*
 * Draws a translucent dark mask over the whole view with a clear circle at the centre, whose
 * radius is half the width minus the horizontal padding, then strokes a border on that circle. The
 * mask is built in an offscreen bitmap, is filled, has the circle cut out, and is then copied onto
 * the view before the border is drawn on top.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.calnefen.controler.R;

/**
 * Description:图片裁剪页面的蒙布
 */
public class PortraitRectView extends View {
    private Paint overlayPaint, circlePaint, clearPaint, borderPaint;
    private RectF maskRect;
    private Bitmap maskBitmap;
    private int borderWidth = 3;
    private Canvas maskCanvas;
    private int horizontalPadding;

    public PortraitRectView(Context context) {
        this(context, null);
    }

    public PortraitRectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts the 3 dp border width to pixels.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth,
                getResources().getDisplayMetrics());

        // 创建蒙布的画笔
        overlayPaint = new Paint();
        // 蒙布颜色
        overlayPaint.setColor(Color.parseColor("#3f000000"));

        int circleRadius = (int) getResources().getDimension(R.dimen.portrait_circle_inner);
        int bitmapWidth = (circleRadius / 2 - horizontalPadding * 2) / 2;
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(bitmapWidth);
        circlePaint.setARGB(255, 0, 0, 0);

        int clipBitmapRadius = (getWidth() - horizontalPadding * 2) / 2;
        clearPaint = new Paint();
        clearPaint.setStrokeWidth(clipBitmapRadius);
        clearPaint.setARGB(255, 0, 0, 0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.potrait_paint_color));
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Allocated on the first draw, when the size is known, and kept for later draws at that
        // size.
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
            maskRect = new RectF(0, 0, getWidth(), getHeight());
        }

        // the kept bitmap is cleared first, so the overlay is not composited over the last one
        maskBitmap.eraseColor(Color.TRANSPARENT);
        maskCanvas.drawRect(maskRect, overlayPaint);
        // Makes the circle fully opaque first, so the XOR circle that follows clears it to
        // complete transparency. An opaque source XOR an opaque destination leaves alpha 0.
        maskCanvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding, circlePaint);
        // XOR with the opaque circle already underneath cuts the hole through which the image
        // shows.
        maskCanvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding, clearPaint);

        canvas.drawBitmap(maskBitmap, null, maskRect, new Paint());

        // Drawn straight onto the view canvas after the mask, so the border sits above the mask.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - horizontalPadding, borderPaint);

    }

    public void setHorizontalPadding(int horizontalPadding) {
        // ClipImageLayout passes the same pixel value it gives the zoom view, so the hole's
        // diameter equals the crop square's side, which is width minus twice the padding.
        this.horizontalPadding = horizontalPadding;
    }
}
