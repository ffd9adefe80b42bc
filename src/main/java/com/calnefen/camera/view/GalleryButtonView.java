/*
 * Image view for the gallery button that draws its bitmap drawable stretched to fill the view,
 * then composites a shared mask bitmap over it with DST_IN. That mode keeps the drawn pixels only
 * where the mask is opaque. All drawing goes through a software layer set at construction.
 */
package com.calnefen.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * @Description: 相册按钮自定义View
 */
public class GalleryButtonView extends ImageView {

    /**
     * Static, so one mask, sized by the first view that draws, is shared by every instance.
     */
    private static Bitmap maskBitmap;
    private static Xfermode xfermode;
    private RectF bounds;
    private Paint paint;

    public GalleryButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.FIT_XY);
        initPaint();
    }

    public GalleryButtonView(Context context) {
        super(context);
        super.setScaleType(ScaleType.FIT_XY);
        initPaint();
    }

    public GalleryButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.FIT_XY);
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height is measured under the same
        // constraint as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * 初始化绘制相关对象，并使用软件绘制层
     */
    private void initPaint() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The cast requires a BitmapDrawable; any other drawable type throws here.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            //生成遮罩位图
            if (maskBitmap == null) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                bounds = new RectF(0, 0, w, h);
                maskBitmap = Bitmap.createBitmap(w, h, config);
                Canvas c = new Canvas(maskBitmap);
                // The mask is a rectangle filled with a default paint and covering the whole view.
                c.drawRect(bounds, p);
            }
            paint.setXfermode(xfermode);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }
    }
}
