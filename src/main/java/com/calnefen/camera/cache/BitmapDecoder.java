/*
 * Decodes image files into bitmaps no larger than needed: the bounds are read first and the
 * largest power-of-two sample size that keeps both sides at or above the requested size is used.
 * With exactSize the sampled bitmap is then scaled, keeping its aspect ratio, so that its shorter
 * side matches the requested size. Decoding failures give null.
 */
package com.calnefen.camera.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calnefen.rklogger.core.Log;

import java.io.FileDescriptor;

public class BitmapDecoder {

    private static final String tag = BitmapDecoder.class.getSimpleName();

    public Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, boolean exactSize) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null && exactSize) {
                bitmap = scaleToFit(bitmap, reqWidth, reqHeight);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(tag, "out of memory decoding " + path);
            return null;
        }
    }

    public Bitmap decodeBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (OutOfMemoryError e) {
            Log.e(tag, "out of memory decoding a cached file");
            return null;
        }
    }

    /**
     * Turns the bitmap clockwise by the given degrees, as read from EXIF orientation; the source
     * is recycled when a new bitmap is made.
     */
    public Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * A 1960x1080 image asked for at 150x150 gets sample size 4 (490x270).
     */
    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) {
            return bitmap;
        }
        float scale = Math.max((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
