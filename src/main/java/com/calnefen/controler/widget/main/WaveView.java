/*
 * Draws two stroked curves on a white background. During intro frames 0..64, each call extends an
 * upper curve one sample rightward and a lower curve one sample leftward. In state -1, every frame
 * rebuilds both curves from 65 samples whose sine phase shifts with elapsed time. Sample positions
 * and scale are measured once from the first canvas and cached. The paths persist across calls, so
 * intro frames rely on arriving in order from 0.
 */
package com.calnefen.controler.widget.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.calnefen.controler.R;

public class WaveView extends DynamicLineView {

    private static final String tag = WaveView.class.getSimpleName();

    private final Paint paint;

    private final Path upperPath;

    private final Path lowerPath;

    private int width;

    private int height;

    private float[] xCoords;

    private int centerY;

    private int upperY;

    private int lowerY;

    private int amplitude;

    private float[] normalizedX;

    private final float[][] points;

    private final int backgroundColor;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.main_anim_line));
        paint.setStrokeWidth(2);

        upperPath = new Path();
        lowerPath = new Path();

        points = new float[9][];
        for (int i = 0; i < 9; i++) {
            points[i] = new float[2];
        }

        backgroundColor = Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas, long time, int frameIndex) {
        // t counts 250 ms units: 1000 ms gives 4.
        float t = time / 250f;

        // Runs only on the first draw, so the cached geometry follows the first canvas size.
        if (xCoords == null) {
            width = canvas.getWidth();
            height = canvas.getHeight();
            centerY = height >> 1;
            // width/32, so a width of 640 gives a 20 px amplitude and samples spaced f = 10 px
            // apart.
            amplitude = width >> 5;

            xCoords = new float[65];
            normalizedX = new float[65];

            final float f = width / 64f;
            for (int i = 0; i <= 64; i++) {
                float x = i * f;
                xCoords[i] = x;
                // Maps 0..width onto -2..2: i=0 gives -2, i=32 gives 0, i=64 gives 2.
                normalizedX[i] = x / width * 4f - 2;
            }
        }

        canvas.drawColor(backgroundColor);

        // Values 0..64 are intro frames, and -1 is the animated phase.
        if (frameIndex != -1) {
            float x = xCoords[frameIndex];
            float y0 = (float) (amplitude * upperWave(normalizedX[frameIndex]));
            float y1 = (float) (amplitude * lowerWave(normalizedX[frameIndex]));

            // Frame 0 only starts the paths and draws nothing; each later frame appends one
            // segment, so the drawn path holds every point up to this frame.
            if (frameIndex == 0) {
                upperPath.rewind();
                lowerPath.rewind();
                upperY = centerY;
                lowerY = centerY;
                upperPath.moveTo(x, y0 + upperY);
                // The lower curve starts at the right edge, xCoords[64], and walks left while
                // using the same normalizedX as the upper curve, so it is mirrored.
                lowerPath.moveTo(xCoords[64 - frameIndex], y1 + lowerY);
            } else {
                upperPath.lineTo(x, y0 + upperY);
                lowerPath.lineTo(xCoords[64 - frameIndex], y1 + lowerY);
                canvas.drawPath(upperPath, paint);
                canvas.drawPath(lowerPath, paint);
            }
        } else {
            // envelope returns 1, so a equals amplitude.
            double a = envelope(normalizedX[0], t) * amplitude;
            for (int i = 0; i <= 64; i++) {
                float x = xCoords[i];
                // Both curves use the same formula, and the lower one is drawn at the mirrored x,
                // xCoords[64 - i].
                float y0 = (float) (dampedUpperWave(normalizedX[i], t) * a);
                float y1 = (float) (dampedLowerWave(normalizedX[i], t) * a);
                if (i == 0) {
                    upperPath.rewind();
                    lowerPath.rewind();
                    upperY = centerY;
                    lowerY = centerY;
                    upperPath.moveTo(x, y0 + upperY);
                    lowerPath.moveTo(xCoords[64 - i], y1 + lowerY);
                } else {
                    upperPath.lineTo(x, y0 + upperY);
                    lowerPath.lineTo(xCoords[64 - i], y1 + lowerY);
                }
            }

            canvas.drawPath(upperPath, paint);
            canvas.drawPath(lowerPath, paint);
        }
    }

    private double upperWave(float x) {
        return Math.sin(2.0420352248333655 * x - 3.0816667737225685);
    }

    private double lowerWave(float x) {
        return Math.sin(2.0420352248333655 * x + 3.0816667737225685);
    }

    private double envelope(float x, float t) {
        return 1;
    }

    private double dampedUpperWave(float x, float t) {
        // Phase advances 0.0535π per t unit; at 1000 ms (t = 4) the shift is 0.214π.
        return Math.sin(2.0420352248333655 * x - 0.0535 * t * Math.PI);
    }

    private double dampedLowerWave(float x, float t) {
        return Math.sin(2.0420352248333655 * x - 0.0535 * t * Math.PI);
    }
}
