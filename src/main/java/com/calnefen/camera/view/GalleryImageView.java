/*
 * Image view for gallery cells whose onMeasure passes the width spec in place of the height spec,
 * so the height is constrained exactly as the width and an exact width yields a square cell.
 */
package com.calnefen.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * @Description: 相册图片自定义View
 */
public class GalleryImageView extends ImageView {

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
