/*
 * Runs a background thread that keeps redrawing this SurfaceView's surface in two phases. The
 * first phase draws frames 0 to 64, about 64 ms apart. The second phase draws every 32 ms with
 * state -1 until it is stopped. surfaceCreated builds the thread and the renderer list and starts
 * the thread, and surfaceDestroyed stops it by clearing its running flag. Each frame passes the
 * milliseconds since the thread started either to every LineRenderer from createRenderers or, when
 * that returns null, to the onDraw hook.
 */
package com.calnefen.controler.widget.main;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class DynamicLineView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Receives the locked canvas and the milliseconds elapsed since the render thread started.
     */
    public interface LineRenderer {
        void draw(Canvas canvas, long time);
    }

    private RenderThread renderThread;

    private List<LineRenderer> renderers;

    /**
     * Intro frame counter, passed as the state argument during the first phase and advanced after
     * each intro frame.
     */
    private volatile int frameIndex = 0;

    /**
     * 0 while the intro runs, -1 once the continuous phase has begun.
     */
    private volatile int state = 0;

    /**
     * Guards thread setup, the stop flag and each lock-draw-post sequence, so surfaceDestroyed
     * waits for a frame in progress to finish.
     */
    private final Object lock = new Object();

    public DynamicLineView(Context context) {
        super(context, null);
    }

    public DynamicLineView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public DynamicLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This callback registration is what makes surface creation start the render thread and
        // destruction stop it.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            renderThread = new RenderThread();
            renderers = createRenderers();
            // A null list selects the onDraw path, while a non-null empty list is rejected.
            if (renderers != null && renderers.isEmpty()) {
                throw new IllegalStateException();
            }
            renderThread.holder = holder;
            startTime = System.currentTimeMillis();
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            // The thread sees this at its next check, which happens under the lock before it locks
            // the canvas again.
            renderThread.setRunning(false);
        }
    }

    /**
     * Default null routes every frame to onDraw.
     */
    protected List<LineRenderer> createRenderers() {
        return null;
    }

    /**
     * Renderers are drawn in list order and never receive the state.
     */
    private void dispatchDraw(Canvas canvas, long time, int state) {
        if (renderers != null) {
            final int m = renderers.size();
            for (int i = 0; i < m; i++) {
                final LineRenderer renderer = renderers.get(i);
                renderer.draw(canvas, time);
            }
        } else {
            onDraw(canvas, time, state);
        }
    }

    /**
     * state is the intro frame 0..64, or -1 in the continuous phase.
     */
    protected void onDraw(Canvas canvas, long time, int state) {

    }

    private volatile long startTime;

    private class RenderThread extends Thread {

        private boolean running = true;

        private SurfaceHolder holder;

        public RenderThread() {
            super(RenderThread.class.getSimpleName());
        }

        @Override
        public void run() {
            // Restarts the clock so elapsed time counts from the first frame.
            startTime = System.currentTimeMillis();
            // Intro phase: draw frames 0..64, then switch to the endless wave phase (state -1)
            while (frameIndex <= 64 && state == 0) {
                synchronized (lock) {
                    if (!running) {
                        state = 0;
                        return;
                    }
                    Canvas canvas = holder.lockCanvas();
                    // A null canvas skips drawing, but frameIndex still advances.
                    if (canvas != null) {
                        dispatchDraw(canvas, System.currentTimeMillis() - startTime, frameIndex);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    Thread.sleep(64);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and the loop carries on.
                    Thread.currentThread().interrupt();
                }
                frameIndex++;
            }
            state = -1;
            if (state == -1) {
                while (true) {
                    synchronized (lock) {
                        if (!running) {
                            state = -1;
                            return;
                        }
                        Canvas canvas = holder.lockCanvas();
                        if (canvas != null) {
                            dispatchDraw(canvas, System.currentTimeMillis() - startTime, state);
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                    try {
                        // About 31 frames per second.
                        Thread.sleep(32);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
