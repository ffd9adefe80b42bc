/*
 * Picks camera sizes for the screen: applyParameters chooses, from the sizes the camera offers,
 * the preview size whose aspect ratio is closest to the screen's (taken in landscape, as camera
 * sizes are), preferring the larger one on a tie, and turns on continuous focus when the camera
 * has it. findBestSize picks the largest size with a given width/height ratio.
 */
package com.calnefen.camera.cache;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.util.List;

public class CameraConfigManager {

    private static CameraConfigManager instance;

    private final Point screenSize;
    private Point previewSize;

    private CameraConfigManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    public static synchronized CameraConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new CameraConfigManager(context);
        }
        return instance;
    }

    public void applyParameters(Camera.Parameters parameters) {
        Camera.Size current = parameters.getPreviewSize();
        previewSize = new Point(current.width, current.height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && screenSize.y > 0) {
            double screenRatio = (double) screenSize.x / screenSize.y;
            double bestDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double diff = Math.abs((double) size.width / size.height - screenRatio);
                if (diff < bestDiff - 0.001 || (Math.abs(diff - bestDiff) <= 0.001
                        && size.width * size.height > previewSize.x * previewSize.y)) {
                    bestDiff = diff;
                    previewSize = new Point(size.width, size.height);
                }
            }
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * The ratio is compared at two decimals, rounded down, as the caller computes it; with no
     * size of that ratio the largest size is returned.
     */
    public Camera.Size findBestSize(List<Camera.Size> sizes, BigDecimal ratio) {
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            BigDecimal r = BigDecimal.valueOf(size.width).divide(BigDecimal.valueOf(size.height), 2,
                    BigDecimal.ROUND_DOWN);
            if (r.compareTo(ratio) == 0 && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        return best != null ? best : largest;
    }
}
