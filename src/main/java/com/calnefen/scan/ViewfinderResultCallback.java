/*
 * Forwards each candidate point the decoder reports to a ViewfinderView, which stores it under its
 * own lock and draws it over the scan frame.
 */
package com.calnefen.scan;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * 该类目前仅仅用于捕获解码的可能结果点，用以在扫码框中绘制这些点
 */
public final class ViewfinderResultCallback implements ResultPointCallback {

    /**
     * 用于绘制可能结果点的ViewfinderView实例
     */
    private final ViewfinderView viewfinder;

    /**
     * @param viewfinder ViewfinderView实例
     */
    public ViewfinderResultCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }
}
