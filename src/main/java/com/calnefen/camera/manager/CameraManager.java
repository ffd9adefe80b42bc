/*
 * Drives one android.hardware.Camera for a two-shot stereo capture: init opens the back camera,
 * startPreview attaches it to a surface, and focusAt sets a focus area and triggers autofocus.
 * takePicture must run before takeSecondPicture: the first shot is scaled to the preview size and
 * posted on event type 0, then kept at 980x1080; the second is scaled the same way and starts
 * ComposeTask. ComposeTask rejects pairs whose perceptual similarity is under 0.3; otherwise it
 * joins them side by side, saves a JPEG and posts a Thumbnail on event type 1. The Camera handle
 * is static, so every user of the class shares it.
 */
package com.calnefen.camera.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.camera.cache.ImageSimilarity;
import com.calnefen.camera.media.Thumbnail;
import com.calnefen.camera.rx.bus.EventBus;
import com.calnefen.controler.R;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.rklogger.core.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraManager {

    /**
     * Created eagerly at class load, so getInstance returns this object.
     */
    private static CameraManager instance = new CameraManager();

    private int viewWidth;
    private int viewHeight;
    private SurfaceHolder surfaceHolder;
    private Context context;
    /**
     * Holds the first shot whichever camera took it, while backBitmap holds the second;
     * ComposeTask recycles both.
     */
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    /**
     * Set in doInBackground and read in onPostExecute of the same ComposeTask.
     */
    private Bitmap composedBitmap;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private LoadingDialog progressDialog;

    // 1 = front camera, 2 = back camera
    private int cameraFacing = -1;
    /**
     * Static, so it outlives any one instance; release sets it back to null.
     */
    private static Camera camera = null;

    /**
     * Runs after each autofocus pass and writes the current focus mode back unchanged through a
     * fresh setParameters call.
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera2) {
            Parameters cameraParams = camera2.getParameters();
            String current = cameraParams.getFocusMode();
            cameraParams.setFocusMode(current);
            camera2.setParameters(cameraParams);
        }
    };

    private AtomicInteger captureCount = new AtomicInteger(0);

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return instance == null ? new CameraManager() : instance;
    }

    /**
     * Takes height before width; always opens the back camera.
     */
    public void init(int viewHeight, int viewWidth, SurfaceHolder surfaceHolder, Context context) {
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.surfaceHolder = surfaceHolder;
        this.context = context;

        camera = openCamera(2);
    }

    /**
     * Scans all cameras and keeps the last index found for each facing. It records the requested
     * facing even when no such camera exists, and then returns null; open failures are logged and
     * also return null.
     */
    private synchronized Camera openCamera(int cameraType) {
        int cameraCount = 0;
        Camera openedCamera = null;

        try {
            cameraCount = Camera.getNumberOfCameras();
            CameraInfo cameraInfo = new CameraInfo();
            int backIndex = -1;
            int frontIndex = -1;
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    frontIndex = camIdx;
                }
                else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    backIndex = camIdx;
                }
            }

            this.cameraFacing = cameraType;
            if (cameraType == 1 && frontIndex != -1) {
                openedCamera = Camera.open(frontIndex);
            }
            else if (cameraType == 2 && backIndex != -1) {
                openedCamera = Camera.open(backIndex);
            }

        }
        catch (Exception e) {
            Log.e("CameraManager", "Can't open Camera", e);
        }

        return openedCamera;
    }

    /**
     * Releases the current camera before opening the other, since a device may refuse a second
     * open camera. openCamera updates cameraFacing, so the returned value is the new facing: 1
     * becomes 2 and 2 becomes 1. The new camera's preview is not started here; the caller must
     * call startPreview. A camera that failed to open has nothing to release.
     */
    public int switchCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        if (cameraFacing == 1) {
            camera = openCamera(2);
        }
        else if (cameraFacing == 2) {
            camera = openCamera(1);
        }

        return cameraFacing;
    }

    public boolean focusAt(Point point) {
        boolean focusResult = false;
        if (camera != null) {
            Parameters cameraParams = null;
            try {
                cameraParams = camera.getParameters();
            }
            catch (Exception ex) {
                Log.e("CameraManager", "Can't get camera parameters", ex);
                return false;
            }

            // Focus areas need API 14; older devices go straight to a plain autofocus.
            if (Build.VERSION.SDK_INT >= 14) {
                // A device that reports no focus areas gets a plain autofocus with no area set.
                if (cameraParams.getMaxNumFocusAreas() <= 0) {
                    focusResult = autoFocusSafely(autoFocusCallback);
                    return focusResult;
                }

                // Side length of the focus square in the -1000 to 1000 driver coordinate space
                // used by Camera.Area.
                int AREA_SIZE = 200;

                ArrayList<Area> areas = new ArrayList<Camera.Area>();
                int x = (int) (point.x * 1000f / viewWidth) - 500;
                int y = (int) (point.y * 1000f / viewHeight) - 500;

                int left = clamp(x - AREA_SIZE / 2, -500, 500);
                int top = clamp(y - AREA_SIZE / 2, -500, 500);

                RectF rectF = new RectF(left, top, left + AREA_SIZE, top + AREA_SIZE);

                Rect rect = new Rect(Math.round(rectF.left),
                        Math.round(rectF.top),
                        Math.round(rectF.right),
                        Math.round(rectF.bottom));

                // A single area with weight 100; the weight matters only relative to other areas,
                // and this is the only one.
                areas.add(new Area(rect, 100));

                cameraParams.setFocusAreas(areas);
                try {
                    // A rejected parameter set returns false without starting autofocus.
                    camera.setParameters(cameraParams);
                }
                catch (Exception ex) {
                    Log.e("CameraManager", "camera can't set parameters", ex);
                    return false;
                }
            }
            focusResult = autoFocusSafely(autoFocusCallback);
        }
        return focusResult;
    }

    /**
     * Bounds x to [min, max]: clamp(600, -500, 500) gives 500 and clamp(-700, -500, 500) gives
     * -500.
     */
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * True means autofocus was started, not that focus succeeded; the outcome reaches the callback
     * later. Exceptions are logged and give false.
     */
    private boolean autoFocusSafely(AutoFocusCallback callback) {
        boolean result = false;
        try {
            camera.autoFocus(callback);
            result = true;
        }
        catch (Exception ex) {
            Log.w("CameraManager", "camera auto focus fail", ex);
        }
        return result;
    }

    /**
     * First half of the capture pair, synchronized with takeSecondPicture so the two trigger calls
     * don't overlap on this instance; the callback runs later and is not covered by the lock.
     */
    public synchronized void takePicture() {
        camera.takePicture(null, null, new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera2) {
                frontBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Both shots get the same flip on the front camera, so the pair stays consistent
                // for comparison and joining.
                if (cameraFacing == 1) {
                    frontBitmap = mirror(frontBitmap);
                }

                // scaleToPreview recycles its input, so the decoded or mirrored bitmap is gone
                // after this line and only the preview-size copy is left for the event and the
                // output scale.
                Bitmap bitmap = scaleToPreview(frontBitmap);
                EventBus.getInstance().post(0, bitmap);

                // The output copy is scaled from the preview-size bitmap rather than the full
                // decode, so its detail is bounded by the preview size.
                frontBitmap = scaleForOutput(bitmap);

                captureCount.getAndIncrement();

                // Preview stops after a capture, so it is restarted here for the second shot.
                camera2.startPreview();
            }
        });
    }

    /**
     * Scaling x by -1 flips columns onto negative coordinates, and shifting by the width brings
     * them back: in a 100-pixel-wide image, x=10 maps to -10 and then to 90.
     */
    private Bitmap mirror(Bitmap source) {
        Canvas canvas = new Canvas();
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap mirror = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        canvas.setBitmap(mirror);

        Matrix matrix = new Matrix();

        matrix.postScale(-1, 1);
        matrix.postTranslate(source.getWidth(), 0);

        canvas.drawBitmap(source, matrix, null);

        return mirror;
    }

    /**
     * Second half of the pair; it needs frontBitmap from takePicture to be ready, because
     * ComposeTask compares and joins the two. The preview is not restarted here, and ComposeTask
     * restarts it only on failure.
     */
    public synchronized void takeSecondPicture() {
        camera.takePicture(null, null, new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera2) {
                backBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (cameraFacing == 1) {
                    backBitmap = mirror(backBitmap);
                }

                backBitmap = scaleForOutput(backBitmap);

                new ComposeTask().execute();
            }
        });
    }

    public Parameters getParameters() {
        return camera.getParameters();
    }

    public void setParameters(Parameters parameters) {
        camera.setParameters(parameters);
    }

    /**
     * Stops any running preview before rebinding to the holder; a failure to set the display is
     * only logged, and the preview is started anyway. Without an open camera it does nothing.
     */
    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        camera.stopPreview();

        try {
            camera.setPreviewDisplay(holder);
        }
        catch (Exception e) {
            Log.d("CameraPreview", "Error starting camera preview: " + e);
        }
        camera.startPreview();
    }

    /**
     * Nulls the shared handle, so init must run again before the camera is used.
     */
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        camera = null;
    }

    /**
     * Files go under the public Pictures/3DCamera directory, which is created on demand; returns
     * null if it can't be. Names carry a timestamp to the second, so two saves within one second
     * get the same file.
     */
    private static File createOutputFile() {
        File pictureDirectory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "3DCamera");

        if (!(pictureDirectory.exists() || pictureDirectory.mkdirs())) {
            Log.e("3DCamera", "failed to create directory");
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String filePath = pictureDirectory.getPath() + File.separator + "IMG_3D_"
                + timeStamp + ".jpg";

        File pictureFile = new File(filePath);

        return pictureFile;
    }

    /**
     * Stretches to exactly 980x1080 with separate x and y factors, ignoring aspect ratio: a
     * 1920x1080 input scales by about 0.51 across and 1.0 down.
     */
    private static Bitmap scaleForOutput(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float scaleX = (float) 980 / w;
        float scaleY = (float) 1080 / h;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

        return scaledBitmap;
    }

    /**
     * Scales to the camera's current preview size; the locals shadow the fields set in init, which
     * are not used here. Recycles the input, so callers must not use it afterwards.
     */
    private Bitmap scaleToPreview(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Camera.Parameters cameraParameters = camera.getParameters();
        Camera.Size size = cameraParameters.getPreviewSize();

        int viewWidth = size.width;
        int viewHeight = size.height;

        float scaleX = (float) viewWidth / w;
        float scaleY = (float) viewHeight / h;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

        bitmap.recycle();

        return scaledBitmap;
    }

    /**
     * Draws b1 at the left and b2 starting at b1's width on one ARGB canvas, so two 980x1080 shots
     * give 1960x1080. Recycles both inputs, so frontBitmap and backBitmap are unusable after this.
     */
    private Bitmap combineSideBySide(Bitmap b1, Bitmap b2) {
        int width = b1.getWidth() + b2.getWidth();
        int height = Math.max(b1.getHeight(), b2.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(b1, 0, 0, null);
        canvas.drawBitmap(b2, b1.getWidth(), 0, null);

        // Identity matrix, so the second createBitmap copies the canvas result unchanged before
        // that result is recycled.
        Matrix matrix = new Matrix();
        Bitmap cropedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);

        b1.recycle();
        b2.recycle();
        bitmap.recycle();
        return cropedBmp;
    }

    /**
     * The output path is picked at construction, before the dialog shows; the dialog methods run
     * on the UI thread, and the comparison and save run in the background.
     */
    private class ComposeTask extends AsyncTask<Void, Void, Boolean> {
        private File outFileJpg;

        /**
         * Create a new ComposeTask
         */
        public ComposeTask() {
            outFileJpg = createOutputFile();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(context);
            progressDialog.setMessage(context.getString(R.string.camera_emerging));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = true;
            // Similarity below 0.3 counts as a failed pair: both shots are recycled and nothing is
            // written.
            double similarity = ImageSimilarity.PerceptualHasher.similarity(frontBitmap, backBitmap);
            if (similarity - 0.3 < 0) {
                Analytics.onEvent(context, "album_camera_composition_failed");
                frontBitmap.recycle();
                backBitmap.recycle();
                success = false;
            }
            else {
                composedBitmap = combineSideBySide(frontBitmap, backBitmap);

                // A file that can't be created counts as a failed pair; other I/O errors are
                // logged but leave success true, so the caller still takes the success path.
                try {
                    // createOutputFile gives null when the picture directory can't be made.
                    if (outFileJpg == null) {
                        throw new FileNotFoundException("failed to create directory");
                    }
                    FileOutputStream out = new FileOutputStream(outFileJpg);

                    // Quality 100 is the highest JPEG setting; the composed bitmap stays intact
                    // for the Thumbnail that onPostExecute posts.
                    composedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    // The EXIF model tag is written after the JPEG is closed, by reopening the
                    // file by path.
                    ExifInterface ei = new ExifInterface(outFileJpg.getAbsolutePath());
                    ei.setAttribute(ExifInterface.TAG_MODEL, "calnefen_3d");
                    ei.saveAttributes();

                    // The media-scan broadcast makes the new file visible to gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(outFileJpg);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                }
                catch (FileNotFoundException e) {
                    Log.e("CameraManager", "File not found: " + e.getMessage());
                    success = false;
                }
                catch (IOException e) {
                    Log.e("CameraManager", "Error accessing file: " + e.getMessage());
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure posts an empty Thumbnail on type 1 so listeners still get a result, and
            // restarts the preview that takeSecondPicture left stopped.
            if (!result) {
                // display error toast
                ToastHelper
                        .createToastWithText(
                                context,
                                context.getResources()
                                        .getText(R.string.camera_emerge_fail).toString(),
                                Toast.LENGTH_LONG)
                        .show();

                Thumbnail thumbnail = new Thumbnail(null, null);
                EventBus.getInstance().post(1, thumbnail);
                startPreview(surfaceHolder);
                progressDialog.dismiss();

                return;
            }

            // Success posts the composedBitmap field and the saved path; the preview is not
            // restarted on this path.
            Thumbnail thumbnail = new Thumbnail(composedBitmap, outFileJpg.getAbsolutePath());
            EventBus.getInstance().post(1, thumbnail);
            progressDialog.dismiss();
        }

    }

}
