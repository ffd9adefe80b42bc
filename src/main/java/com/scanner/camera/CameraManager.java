/*
 * Screen geometry for the QR viewfinder: one process-wide instance that gives the framing
 * rectangle, a square of three quarters of the screen's shorter side (kept between 240 and 720
 * pixels) centred on the screen.
 */
package com.scanner.camera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public final class CameraManager {

    private static final int MIN_FRAME = 240;
    private static final int MAX_FRAME = 720;

    private static CameraManager cameraManager;

    private Rect framingRect;

    private CameraManager() {
    }

    public static synchronized CameraManager get() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            if (width <= 0 || height <= 0) {
                return null;
            }
            int side = Math.min(width, height) * 3 / 4;
            side = Math.max(MIN_FRAME, Math.min(MAX_FRAME, side));
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
