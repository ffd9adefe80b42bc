/*
 * Surface view that hosts the camera preview and hands lifecycle and touch events to the
 * CameraManager singleton. The surface callbacks fix the order of calls: surfaceCreated
 * initializes the manager with the stored preview size, surface holder and activity context, then
 * applies parameters. surfaceChanged starts the preview, and surfaceDestroyed releases the camera.
 * setPreviewSize and setBindActivityContext must be called before the surface is created for their
 * values to reach init. Camera switches and preview restarts are posted on the EventBus with code
 * 2.
 */
package com.calnefen.camera.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calnefen.camera.rx.bus.EventBus;
import com.calnefen.camera.manager.CameraManager;
import com.calnefen.camera.cache.CameraConfigManager;
import com.calnefen.rklogger.core.Log;

import java.math.BigDecimal;

/**
 * 相机预览视图
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String tag = CameraView.class.getSimpleName();

    private int previewWidth = 0;
    private int previewHeight = 0;

    private CameraManager cameraManager = CameraManager.getInstance();
    private SurfaceHolder surfaceHolder;
    private Context activityContext;

    public CameraView(Context context) {
        super(context);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        //设置 surface 不维护自己的缓冲区，在页面上推送,设置透明背景
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        //设置 surface 不维护自己的缓冲区，在页面上推送,设置透明背景
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * 设置预览尺寸
     */
    public void setPreviewSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // Requests a new layout only when the size actually changes; zero is accepted, and
        // negative values throw.
        if (this.previewWidth != width || this.previewHeight != height) {
            this.previewWidth = width;
            this.previewHeight = height;
            requestLayout();
        }
    }

    public void setBindActivityContext(Context context) {
        this.activityContext = context;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraManager.init(previewHeight, previewWidth, surfaceHolder, activityContext);
        initCamera();
    }

    /**
     * 初始化相机
     */
    private void initCamera() {
        try {
            Camera.Parameters parameters = cameraManager.getParameters();
            CameraConfigManager cc = CameraConfigManager.getInstance(activityContext);
            cc.applyParameters(parameters);
            Point point = cc.getPreviewSize();
            parameters.setPreviewSize(point.x, point.y);

            //设定图片尺寸
            BigDecimal decimal = BigDecimal.valueOf(point.x).divide(BigDecimal.valueOf(point.y), 2, BigDecimal.ROUND_DOWN);
            Camera.Size bestSize = CameraConfigManager.getInstance(activityContext).findBestSize(parameters.getSupportedPictureSizes(), decimal);
            parameters.setPictureSize(bestSize.width, bestSize.height);

            cameraManager.setParameters(parameters);
        } catch (Exception e) {
            // Any exception in these steps is only logged, leaving the camera with whatever
            // parameters it already had.
            Log.e(tag, "camera init failed : ", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceHolder.getSurface() == null || surfaceHolder == null) {
            return;
        }
        cameraManager.startPreview(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-finger touches focus, at the touch point in view coordinates; the event is
        // always consumed.
        if (event.getPointerCount() == 1) {
            Point focusPoint = new Point((int) event.getX(), (int) event.getY());
            cameraManager.focusAt(focusPoint);
        }
        return true;
    }

    /**
     * 按类型执行相机操作（0 或 1）
     */
    public void takePicture(int type) {
        // Type 0 calls takePicture and type 1 calls takeSecondPicture; other values do nothing.
        if (type == 0) cameraManager.takePicture();
        else if (type == 1) cameraManager.takeSecondPicture();
    }

    /**
     * 切换摄像头并重新开始预览
     */
    public int reverseCamera() {
        // After the switch, the new camera needs its parameters applied again before the preview
        // restarts; the returned value is whatever switchCamera reports.
        int type = cameraManager.switchCamera();
        initCamera();
        cameraManager.startPreview(surfaceHolder);
        EventBus.getInstance().post(2, "reverse");
        return type;
    }

    public void resetCamera() {
        cameraManager.startPreview(surfaceHolder);
        EventBus.getInstance().post(2, "reset");
    }

    /**
     * 获取camera相关参数
     */
    public Camera.Parameters getCameraParameters() {
        return cameraManager.getParameters();
    }

}
