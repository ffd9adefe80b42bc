/*
 * Tells how alike two pictures are, used to reject a 3D pair whose second shot shows another
 * scene. PerceptualHasher reduces each picture to a 32x32 grey image, takes its 2D DCT and keeps
 * the 8x8 lowest frequencies without the DC term; each bit of the 63-bit hash says whether a
 * coefficient lies above their mean. Similarity is the share of equal bits, from 0 (opposite
 * pictures, such as a photo and its negative) to 1 (same picture); unrelated pictures land near
 * 0.5.
 */
package com.calnefen.camera.cache;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageSimilarity {

    public static class PerceptualHasher {

        private static final int SIZE = 32;
        private static final int LOW = 8;

        public static double similarity(Bitmap first, Bitmap second) {
            boolean[] a = hash(first);
            boolean[] b = hash(second);
            int same = 0;
            for (int i = 0; i < a.length; i++) {
                if (a[i] == b[i]) {
                    same++;
                }
            }
            return (double) same / a.length;
        }

        static boolean[] hash(Bitmap bitmap) {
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
            double[][] dct = dct(grey);
            double[] low = new double[LOW * LOW - 1];
            double sum = 0;
            for (int i = 1; i < LOW * LOW; i++) {
                low[i - 1] = dct[i / LOW][i % LOW];
                sum += low[i - 1];
            }
            double mean = sum / low.length;
            boolean[] bits = new boolean[low.length];
            for (int i = 0; i < low.length; i++) {
                bits[i] = low[i] > mean;
            }
            return bits;
        }

        /**
         * Only the LOW x LOW lowest frequencies are computed; the rest are never read.
         */
        private static double[][] dct(double[][] f) {
            double[][] out = new double[LOW][LOW];
            for (int u = 0; u < LOW; u++) {
                for (int v = 0; v < LOW; v++) {
                    double sum = 0;
                    for (int y = 0; y < SIZE; y++) {
                        for (int x = 0; x < SIZE; x++) {
                            sum += f[y][x] * Math.cos((2 * y + 1) * u * Math.PI / (2 * SIZE))
                                    * Math.cos((2 * x + 1) * v * Math.PI / (2 * SIZE));
                        }
                    }
                    double cu = u == 0 ? Math.sqrt(0.5) : 1;
                    double cv = v == 0 ? Math.sqrt(0.5) : 1;
                    out[u][v] = 0.25 * cu * cv * sum;
                }
            }
            return out;
        }
    }
}
