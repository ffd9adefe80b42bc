/*
 * Hosts a full-size PortraitCutZoomView child and can swap it for a fresh one. Only the
 * two-argument constructor creates the child and records the context; the other constructors leave
 * both null, so newImageView and getImage then return null.
 */
package com.calnefen.controler.widget.image;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PortraitViewLayout extends RelativeLayout {

    private PortraitCutZoomView cutZoomView;
    ViewGroup.LayoutParams cutLayoutParams;
    private int cutSize = 60;
    private Context hostContext;

    public PortraitViewLayout(Context context) {
        super(context);
    }

    public PortraitViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        hostContext = context;
        cutZoomView = new PortraitCutZoomView(context);
        cutLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(cutZoomView, cutLayoutParams);
        // Converts 60 dp to pixels for the current screen, for example 120 pixels at a density of
        // 2.0.
        cutSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cutSize,
                getResources().getDisplayMetrics());
    }

    public PortraitViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Removes the current child and adds a new one with the same layout params, returning it; a
     * caller still holding the old view keeps a detached instance.
     */
    public PortraitCutZoomView newImageView() {
        if (null != cutZoomView) {
            this.removeView(cutZoomView);
            cutZoomView = new PortraitCutZoomView(hostContext);
            this.addView(cutZoomView, cutLayoutParams);
        }
        return cutZoomView;
    }

    public PortraitCutZoomView getImage() {
        return cutZoomView;
    }
}
