/*
 * Stacks a zoomable image view under a circular mask view, both filling the layout, and hands both
 * the same horizontal padding so the mask's hole lines up with the square the zoom view crops. The
 * image goes in through setBitmap and the cropped square comes out through getClippedBitmap.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

/**
 * Description: 待裁剪图片的容器
 */
public class ClipImageLayout extends RelativeLayout {
    private int horizontalPadding = 60;
    private int verticalPadding = 60;
    private PortraitCutZoomView zoomView;
    private PortraitRectView rectView;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomView = new PortraitCutZoomView(context);
        rectView = new PortraitRectView(context);
        LayoutParams params = new LayoutParams
                (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(zoomView, params);
        // Order matters: the mask is added second, so it draws on top of the image.
        this.addView(rectView, params);

        // Converts 60 dp to pixels, for example 180 px at density 3. The vertical padding passed
        // on stays 60 raw, and the zoom view replaces it on its first layout with a value that
        // centres a square.
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                horizontalPadding, getResources().getDisplayMetrics());
        zoomView.setHorizontalPadding(horizontalPadding);
        zoomView.setVerticalPadding(verticalPadding);

        rectView.setHorizontalPadding(horizontalPadding);

    }

    public Bitmap getClippedBitmap() {
        return zoomView.cropBitmap();
    }

    public void setBitmap(Bitmap bitmap) {
        zoomView.setImageBitmap(bitmap);
    }

    public void disableZoom() {
        zoomView.disableTouch();
    }
}
