/*
 * GridView subclass that adds no behavior: all three constructors pass straight to GridView, and
 * onMeasure only delegates to the superclass, so it measures and lays out exactly as a plain
 * GridView.
 */
package com.calnefen.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * @Description: 延伸的相册网格布局
 */
public class ExtendGridView extends GridView {

    public ExtendGridView(Context context) {
        super(context);
    }

    public ExtendGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendGridView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
