/*
 * Draws an image view cropped to an ellipse: the drawable is painted at the view's full size, then
 * an opaque oval bitmap is drawn over it with a DST_IN transfer mode, so only pixels inside the
 * oval stay visible. The height measure spec is replaced with the width spec, which makes the view
 * square in most layouts and turns the oval into a circle. The mask bitmap is cached per instance
 * and rebuilt only when the size changes, while the transfer mode sits in a static field that
 * every constructor overwrites.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PortraitView extends ImageView {

    /**
     * Shared by all instances; each construction replaces it with a new DST_IN mode.
     */
    private static Xfermode xfermode;
    private Paint paint;

    private RectF bounds;

    public PortraitView(Context context) {
        super(context);
        super.setScaleType(ScaleType.FIT_XY);
        initView();
    }

    public PortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.FIT_XY);
        initView();
    }

    public PortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.FIT_XY);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 保证图片为正方形
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * 初始化 xfermode 和 paint
     */
    private void initView() {
        // 关闭硬件加速，使用软件绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // DST_IN keeps the image already drawn only where the mask is opaque, scaling its alpha by
        // the mask's alpha.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ImageView draws the drawable here with its FIT_XY matrix, and the lines below draw it
        // again stretched to the full bounds.
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Any drawable type is drawn, a bitmap or a placeholder colour or shape.
        Drawable drawable = getDrawable();
        // With no drawable nothing is masked, so the view shows only what super.onDraw produced.
        if (null != drawable) {
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);

            // 椭圆遮罩按视图大小创建，用于把图片裁成圆形
            if (maskBitmap == null || maskBitmap.getWidth() != w || maskBitmap.getHeight() != h) {
                Paint maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The mask is sized from this view's width and height and rebuilt when they
                // change.
                bounds = new RectF(0f, 0f, w, h);
                // ARGB_8888 gives the mask an alpha channel, and pixels outside the oval stay
                // fully transparent, so DST_IN clears the corners. For a 120x120 view the oval is
                // a 120-pixel circle touching each edge.
                maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(maskBitmap);
                maskCanvas.drawOval(bounds, maskpaint);
            }
            // The transfer mode is set on this paint only, so the drawable's own drawing above is
            // not composited and only the mask draw applies DST_IN.
            paint.setXfermode(xfermode);
            canvas.drawBitmap(maskBitmap, 0f, 0f, paint);
        }
    }

    /**
     * This view's own mask, at its current size.
     */
    private Bitmap maskBitmap;
}
