/*
 * Runs a full-screen, two-shot capture screen driven by captureState and the event bus. The first
 * press of the capture button calls takePicture(0) and moves to STATE_PREVIEW. The first shot then
 * arrives as a Bitmap on bus channel 0 and is laid half-transparent over the live preview, and the
 * second press calls takePicture(1). The result arrives as a Thumbnail on channel 1 and either
 * returns the screen to idle or opens PictureActivity. Each action disables the buttons until a
 * bus callback re-enables them, and String commands on channel 2 do this after retry or camera
 * switching. A sensor listener, registered with the subscriptions in onStart and released in
 * onStop, shows an animated position tip while the device tilt is outside the allowed range.
 */
package com.calnefen.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.analytics.core.Analytics;
import com.calnefen.camera.cache.AlbumManager;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.rx.bus.EventBus;
import com.calnefen.camera.media.Thumbnail;
import com.calnefen.camera.view.CameraView;
import com.calnefen.camera.view.GalleryButtonView;
import com.calnefen.controler.R;
import com.calnefen.controler.widget.BaseActivity;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera activity, used for camera preview and taking photos.
 */
public class CameraActivity extends BaseActivity {
    private static final String TAG = CameraActivity.class.getSimpleName();

    private final static int STATE_IDLE = 0;
    private final static int STATE_PREVIEW = 1;
    /**
     * STATE_IDLE means no first shot is held, and STATE_PREVIEW means the first shot was requested
     * or is shown as the overlay. Click handlers and bus callbacks read and write it.
     */
    private AtomicInteger captureState = new AtomicInteger(STATE_IDLE);

    private CameraView cameraView;
    private ImageView backButton;
    private ImageView firstPictureView;
    private ImageView captureButton;
    private ImageView reverseCameraButton;
    private GalleryButtonView galleryButton;

    /**
     * Shown together with the first-shot overlay and hidden whenever the overlay is discarded.
     */
    private RelativeLayout tipImageView;

    private ImageView retryButton;

    /**
     * The retry button shows the left icon while idle and the right icon while a first shot is
     * overlaid.
     */
    private Drawable leftPhotoDrawable;
    private Drawable rightPhotoDrawable;

    private String lastPhotoPath;
    private ImageLoader imageLoader = ImageLoader.getInstance();


    /**
     * Measured once in onCreate, then used both for the preview size and to stretch the overlay to
     * full screen.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The first shot from channel 0, recycled whenever the overlay is dropped by retry, the final
     * result, or a "reverse" command.
     */
    private Bitmap currentBitmap;

    private SensorManager sensorManager;
    private Sensor magneticSensor;
    private Sensor accelerometerSensor;

    /**
     * Tip show and hide work is posted here so that it runs on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private RelativeLayout positionTipView;
    private ImageView positionTipImage;

    private Animation tipAnimation;

    /**
     * Show position tip image view if 'show' is true,
     * or hide position tip image view.
     *
     * @param show show the position tip image view or not
     */
    private void showPositionTip(boolean show) {
        // Removing the opposite pending runnable before posting means the latest request wins, so
        // a queued hide cannot undo a newer show.
        if (show) {
            mainHandler.removeCallbacks(hideTipRunnable);
            mainHandler.post(showTipRunnable);
        } else {
            mainHandler.removeCallbacks(showTipRunnable);
            mainHandler.post(hideTipRunnable);
        }
    }

    /**
     * Kept per activity instance, matching its own tip view; it only flips on a transition, which
     * keeps showPositionTip from being posted on every sample.
     */
    private int sensorState = STATE_PREVIEW;

    /**
     * One listener serves both sensors and keeps the latest reading of each, so the accelerometer
     * and magnetic values can be combined.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        private float accelValues[] = new float[3];
        private float magneticValues[] = new float[3];
        private long lastSampleTime;
        private double pitchDegrees;
        @Override
        public synchronized void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Cloning keeps this reading independent of the event's own array.
                accelValues = event.values.clone();

            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }
            long eventTime = System.currentTimeMillis();
            // Decides at most once per 500 ms, and events in between only refresh the arrays. The
            // first event always passes because lastSampleTime starts at 0.
            if (eventTime - lastSampleTime > 500) {
                // With a magnetometer, tilt comes from the orientation pitch. Without one, only
                // the raw accelerometer y value is used.
                if (magneticSensor != null) {
                    float[] R = new float[9];
                    float[] values = new float[3];
                    // The inclination matrix is passed as null because only the rotation matrix is
                    // needed for getOrientation.
                    SensorManager.getRotationMatrix(R, null, accelValues, magneticValues);
                    SensorManager.getOrientation(R, values);

                    // values[1] is pitch in radians. At -0.7 rad, pitch is about -40.1 degrees and
                    // -40.1 + 36 < 0, so the tip is shown. At -0.5 rad, pitch is about -28.6
                    // degrees, so the tip is hidden.
                    pitchDegrees = Math.toDegrees(values[1]);
                    if (pitchDegrees + 36 < 0) {
                        if (sensorState == STATE_PREVIEW) {
                            sensorState = STATE_IDLE;
                            showPositionTip(true);
                        }
                    } else {
                        if (sensorState == STATE_IDLE) {
                            sensorState = STATE_PREVIEW;
                            showPositionTip(false);
                        }
                    }

                } else {
                    // The y acceleration is truncated to int before the test, so it must reach 7.0
                    // to count. For example, 6.9 becomes 6, which is not above 6, so the tip stays
                    // hidden.
                    int valuesY = (int) accelValues[1];
                    if (valuesY > 6) {
                        if (sensorState == STATE_PREVIEW) {
                            sensorState = STATE_IDLE;
                            showPositionTip(true);
                        }
                    } else {
                        if (sensorState == STATE_IDLE) {
                            sensorState = STATE_PREVIEW;
                            showPositionTip(false);
                        }
                    }
                }
                // Updated only when a decision was made, so the 500 ms window counts from the last
                // evaluation.
                lastSampleTime = eventTime;
            }
        }




        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.camera_activity);

        cameraView = (CameraView) findViewById(R.id.camera_view);

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();

        // Both icons are loaded once and swapped onto the retry button as the capture state
        // changes.
        leftPhotoDrawable = getResources().getDrawable(R.drawable.take_left_photo_icon);
        rightPhotoDrawable = getResources().getDrawable(R.drawable.take_right_photo_icon);

        try {
            // getRealMetrics reports the full display size and is looked up by reflection. Where
            // the call fails, getMetrics is used instead. Both paths set the two fields and the
            // preview size.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            cameraView.setPreviewSize(screenWidth, screenHeight);
        } catch (Exception e) {
            display.getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            cameraView.setPreviewSize(screenWidth, screenHeight);
        }
        backButton = (ImageView) findViewById(R.id.back_btn);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the camera surface below the window so the overlay, the tip views and the buttons
        // draw over it.
        cameraView.setZOrderOnTop(false);
        cameraView.setBindActivityContext(this);

        positionTipView = (RelativeLayout) findViewById(R.id.position_tip);
        positionTipImage = (ImageView) findViewById(R.id.position_tip_img);
        tipAnimation = AnimationUtils.loadAnimation(this, R.anim.position_tip);

        tipImageView = (RelativeLayout) findViewById(R.id.tip_image_view);

        firstPictureView = (ImageView) findViewById(R.id.first_picture_view);
        // Returning false consumes nothing, so the view's own touch handling still runs.
        firstPictureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        galleryButton = (GalleryButtonView) findViewById(R.id.gallery_open_btn);

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(CameraActivity.this, "album_camera_tap_view_album");
                finish();
            }
        });

        retryButton = (ImageView) findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
               // Acts only while a first shot is held. It discards the shot, restores the idle
               // look and resets the camera. The controls stay disabled until a bus event calls
               // enableControls. When idle, the click does nothing and the controls stay enabled.
               if (captureState.get() == STATE_PREVIEW) {
                   disableControls();
                   currentBitmap.recycle();
                   firstPictureView.setVisibility(View.GONE);
                   retryButton.setImageDrawable(leftPhotoDrawable);
                   captureState.set(STATE_IDLE);
                   tipImageView.setVisibility(View.GONE);
                   cameraView.resetCamera();
                }
            }
        });

        reverseCameraButton = (ImageView) findViewById(R.id.reverse_camera_btn);
        reverseCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(CameraActivity.this, "album_camera_tap_switch_camera");
                // The controls stay disabled until a bus callback re-enables them, which the
                // "reverse" command on channel 2 does.
                disableControls();
                cameraView.reverseCamera();
            }
        });

        captureButton = (ImageView) findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(CameraActivity.this, "album_tap_take_photo");
                // Disabling comes before the branch. When idle, shot 0 is requested and the state
                // moves to STATE_PREVIEW at once, before channel 0 delivers the bitmap. When
                // already in preview, shot 1 is requested, and the channel 1 handler resets the
                // state.
                disableControls();
                if (captureState.get() == STATE_IDLE) {
                    cameraView.takePicture(0);
                    captureState.set(STATE_PREVIEW);
                } else if (captureState.get() == STATE_PREVIEW) {
                    cameraView.takePicture(1);
                }
            }
        });
    }

    /**
     * The back button is left out of both methods, so the user can leave while the controls are
     * disabled.
     */
    private void disableControls() {
        captureButton.setEnabled(false);
        retryButton.setEnabled(false);
        reverseCameraButton.setEnabled(false);
        galleryButton.setEnabled(false);
    }

    private void enableControls() {
        captureButton.setEnabled(true);
        retryButton.setEnabled(true);
        reverseCameraButton.setEnabled(true);
        galleryButton.setEnabled(true);
    }

    private Subscription photoSubscription;
    private Subscription cameraEventSubscription;
    private Subscription commandSubscription;

    @Override
    protected void onStart() {
        super.onStart();
        // Sensors are looked up on every start. getDefaultSensor returns null when the device
        // lacks one, and a null magneticSensor selects the accelerometer-only branch of the
        // listener.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);

        // The gallery button shows the newest album image at 150 by 150, or a placeholder when
        // there is no path or the load returns null. A successful load is performed twice.
        lastPhotoPath = AlbumManager.getLatestImagePath();

        if (lastPhotoPath != null) {
            if (imageLoader.loadBitmap(lastPhotoPath, 150, 150) == null) {
                galleryButton.setImageResource(R.drawable.no_photo_icon_normal);
            } else {
                galleryButton.setImageBitmap(imageLoader.loadBitmap(lastPhotoPath,
                        150, 150));
            }
        } else {
            galleryButton.setImageResource(R.drawable.no_photo_icon_normal);
        }
        // Channel 0 carries the first shot. Observing on the main thread is required because the
        // handler changes views.
        photoSubscription = EventBus.getInstance().observe(0, Bitmap.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        onBitmapLoaded(bitmap);
                    }

                    public void onBitmapLoaded(Bitmap bitmap) {
                        ViewGroup.LayoutParams params = firstPictureView.getLayoutParams();
                        // The overlay is sized to the full screen size measured in onCreate. Alpha
                        // 0.5 lets the live preview show through while the second shot is lined
                        // up.
                        params.height = screenHeight;
                        params.width = screenWidth;
                        firstPictureView.setLayoutParams(params);
                        firstPictureView.setImageBitmap(bitmap);
                        firstPictureView.setVisibility(View.VISIBLE);
                        firstPictureView.setAlpha(0.5f);
                        tipImageView.setVisibility(View.VISIBLE);
                        retryButton.setImageDrawable(rightPhotoDrawable);
                        currentBitmap = bitmap;
                        enableControls();
                    }
                });

        // Channel 1 carries the final result, and a null bitmap returns the screen to idle.
        // Otherwise, PictureActivity is opened with the thumbnail name under "path" and the album
        // list under "album"/"album_list". These are the keys PictureActivity reads. Both branches
        // clear the overlay, reset the state and re-enable the controls.
        cameraEventSubscription = EventBus.getInstance().observe(1,
                Thumbnail.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Thumbnail>() {
                    @Override
                    public void call(Thumbnail thumbnail) {
                       if (thumbnail.getBitmap() == null) {
                           tipImageView.setVisibility(View.GONE);
                           firstPictureView.setVisibility(View.GONE);
                           currentBitmap.recycle();
                           captureState.set(STATE_IDLE);
                           retryButton.setImageDrawable(leftPhotoDrawable);
                           enableControls();
                       } else {
                           Bundle bundle = new Bundle();
                           bundle.putStringArrayList("album_list", AlbumManager.loadGalleryFolder().getImages());

                           Intent intent = new Intent(CameraActivity.this,
                                   PictureActivity.class);

                           intent.putExtra("path", thumbnail.getName());
                           intent.putExtra("album", bundle);
                           startActivity(intent);
                           tipImageView.setVisibility(View.GONE);
                           firstPictureView.setVisibility(View.GONE);
                           currentBitmap.recycle();
                           retryButton.setImageDrawable(leftPhotoDrawable);
                           captureState.set(STATE_IDLE);
                           enableControls();
                       }
                    }
                });

        // "reset" only re-enables the controls. "reverse" also drops a held first shot before
        // re-enabling them, and any other string is ignored.
        commandSubscription = EventBus.getInstance().observe(2, String.class)
                .subscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String command) {
                        if (command.equals("reset")) {
                            enableControls();
                        } else if (command.equals("reverse")){
                            if (captureState.get() == STATE_PREVIEW) {
                                currentBitmap.recycle();
                                firstPictureView.setVisibility(View.GONE);
                                retryButton.setImageDrawable(leftPhotoDrawable);
                                captureState.set(STATE_IDLE);
                                tipImageView.setVisibility(View.GONE);
                            }
                            enableControls();
                        }
                    }
                });
    }

    /**
     * Posted by showPositionTip. Showing attaches the animation to the tip image and starts it,
     * and hiding clears it again.
     */
    private Runnable showTipRunnable = new Runnable() {
        @Override
        public void run() {
            positionTipView.setVisibility(View.VISIBLE);
            positionTipImage.setAnimation(tipAnimation);
            tipAnimation.start();
        }
    };

    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            positionTipImage.clearAnimation();
            positionTipView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart("album_capture_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd("album_capture_view");
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart. It unregisters the listener from both sensors and ends all three
        // subscriptions, so no bus event touches views while stopped. onStart creates new ones on
        // restart.
        sensorManager.unregisterListener(sensorListener);
        if (!photoSubscription.isUnsubscribed()) {
            photoSubscription.unsubscribe();
        }

        if (!cameraEventSubscription.isUnsubscribed()) {
            cameraEventSubscription.unsubscribe();
        }

        if (!commandSubscription.isUnsubscribed()) {
            commandSubscription.unsubscribe();
        }
    }
}
