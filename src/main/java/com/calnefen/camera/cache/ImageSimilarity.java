/*
 * Tells how alike two pictures are, used to reject a 3D pair whose second shot shows another
 * scene. The second shot of a pair is taken a little to the side, so the same scene moves
 * sideways between the two. PerceptualHasher reduces each picture to a 32x32 grey image and keeps
 * its detail: each pixel less the mean of the 7x7 pixels around it, so that light and layout that
 * many scenes share (a bright sky over dark ground) count for nothing. Similarity is the best
 * correlation of the two detail images over sideways shifts of up to an eighth of the width: 1 for
 * the same picture, well above 0.3 for the same scene moved a little, near 0 for unrelated scenes
 * and for a picture with no detail (a covered lens), and -1 for a picture against its negative.
 */
package com.calnefen.camera.cache;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageSimilarity {

    public static class PerceptualHasher {

        private static final int SIZE = 32;
        private static final int RADIUS = 3;
        private static final int MAX_SHIFT = SIZE / 8;

        public static double similarity(Bitmap first, Bitmap second) {
            double[][] a = detail(first);
            double[][] b = detail(second);
            double best = -1;
            for (int shift = -MAX_SHIFT; shift <= MAX_SHIFT; shift++) {
                best = Math.max(best, correlation(a, b, shift));
            }
            return best;
        }

        /**
         * Correlation of a with b moved shift pixels to the left, over the part they share; 0 when
         * either has less than one grey level of detail there.
         */
        private static double correlation(double[][] a, double[][] b, int shift) {
            int n = 0;
            double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
            for (int y = 0; y < SIZE; y++) {
                for (int x = Math.max(0, -shift); x < Math.min(SIZE, SIZE - shift); x++) {
                    double u = a[y][x];
                    double v = b[y][x + shift];
                    n++;
                    sa += u;
                    sb += v;
                    sab += u * v;
                    saa += u * u;
                    sbb += v * v;
                }
            }
            double cov = sab - sa * sb / n;
            double va = saa - sa * sa / n;
            double vb = sbb - sb * sb / n;
            if (va < n || vb < n) {
                return 0;
            }
            return cov / Math.sqrt(va * vb);
        }

        static double[][] detail(Bitmap bitmap) {
            Bitmap small = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true);
            int[] pixels = new int[SIZE * SIZE];
            small.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            if (small != bitmap) {
                small.recycle();
            }
            double[][] grey = new double[SIZE][SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    int c = pixels[y * SIZE + x];
                    grey[y][x] = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                }
            }
            double[][] out = new double[SIZE][SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    double sum = 0;
                    int count = 0;
                    for (int j = Math.max(0, y - RADIUS); j <= Math.min(SIZE - 1, y + RADIUS); j++) {
                        for (int i = Math.max(0, x - RADIUS); i <= Math.min(SIZE - 1, x + RADIUS); i++) {
                            sum += grey[j][i];
                            count++;
                        }
                    }
                    out[y][x] = grey[y][x] - sum / count;
                }
            }
            return out;
        }
    }
}
