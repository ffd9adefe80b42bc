/*
 * Provides a VideoView whose size comes only from the parent's measure specs, ignoring the video's
 * own dimensions and aspect ratio.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CalnefenVideoView extends VideoView{
    public CalnefenVideoView(Context context) {
        super(context);
    }

    public CalnefenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalnefenVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec size for EXACTLY and AT_MOST, and the current width or
        // height only for UNSPECIFIED. For example, an AT_MOST spec of 1080 gives 1080.
        int width = getDefaultSize(getWidth(), widthMeasureSpec);
        int height = getDefaultSize(getHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
