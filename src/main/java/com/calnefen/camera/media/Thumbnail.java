/*
 * Result of a 3D capture posted on event channel 1: the joined bitmap and the path of the saved
 * JPEG; both are null when the two shots could not be joined.
 */
package com.calnefen.camera.media;

import android.graphics.Bitmap;

public class Thumbnail {

    private final Bitmap bitmap;
    private final String name;

    public Thumbnail(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Absolute path of the saved picture.
     */
    public String getName() {
        return name;
    }
}
