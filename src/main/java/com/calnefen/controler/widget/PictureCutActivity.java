/*
 * Lets the user crop a picture and hands the result to the account service. onCreate decodes the
 * image at the "path" extra into a bitmap about 400x400, turns it upright using its EXIF
 * orientation, and gives it to a ClipImageLayout. The select button saves the clipped bitmap as a
 * PNG in the external cache on a background thread and passes the file path to the account
 * manager. UploadCallback, registered in onCreate, handles the account result: it re-enables the
 * button, then either returns RESULT_OK or shows a failure toast, finishing the screen in both
 * cases.
 */
package com.calnefen.controler.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.camera.PictureActivity;
import com.calnefen.camera.cache.BitmapDecoder;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.image.ClipImageLayout;
import com.calnefen.rklogger.core.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureCutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log entries from this screen are tagged with PictureActivity's simple name.
     */
    private static final String LOG_TAG = PictureActivity.class.getSimpleName();

    private BitmapDecoder imageProcessor = new BitmapDecoder();

    private ImageView backButton;

    private TextView selectButton;

    private UploadCallback uploadCallback;

    private ClipImageLayout clipLayout;

    private Bitmap bitmap;

    private ImageView loadingImage;

    private Animation loadingAnim;

    private Handler uiHandler = ControlerApplication.mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_cut_activity);

        // Set full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        loadingAnim = AnimationUtils.loadAnimation(this, R.anim.change_avatar_loading);
        loadingImage = (ImageView) findViewById(R.id.loading_anim);

        // Get the image file path from the Intent
        Intent intent = getIntent();
        // If the extra is missing, no decoding happens and the clip layout is given a null bitmap.
        String path = intent.getStringExtra("path");

        // Decode image into bitmap and rotate
        if (path != null) {
            /*
             * Decode a sampled image of 400x400 from the source path, not in preview mode.
             */
            bitmap = imageProcessor.decodeBitmap(path, 400, 400, false);
            // The EXIF orientation is read from the same file path, so the decoded pixels and the
            // rotation describe the same image.
            int rotation = getImageRotation(path);

            // Rotate the bitmap by the EXIF rotation
            if (rotation != 0) {
                // The rotated result replaces the field, and this field is the bitmap that
                // onDestroy recycles.
                bitmap = imageProcessor.rotateBitmap(rotation, bitmap);
            }
        }

        clipLayout = (ClipImageLayout) findViewById(R.id.clip_image_layout);
        clipLayout.setBitmap(bitmap);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        selectButton = (TextView) findViewById(R.id.clip_image_select_btn);
        selectButton.setOnClickListener(this);

        uploadCallback = new UploadCallback();
        // services is inherited from the base activity. The callback registered here is where this
        // screen reacts to account results.
        services.addListener(uploadCallback);
    }

    /**
     * A helper function to get rotation of a picture
     * @param path path of the image file
     * @return The rotation degree of the picture: 0, 90, 180 or 270
     */
    public static int getImageRotation(String path) {
        // Stays 0 when the tag is missing, normal, a mirrored or transposed value, or when reading
        // the file throws IOException. For example, ORIENTATION_ROTATE_270 yields 270.
        int rotation = 0;

        // Get image's rotation from EXIF info
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.clip_image_select_btn:
                // The event is tracked before the network check, so taps while offline are counted
                // too.
                Analytics.onEvent(this, "userinfo_detail_tap_complete_avater");
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastHelper.createToastWithText(this, getResources().getString(R.string.no_network),
                                                    Toast.LENGTH_LONG).show();
                } else {
                    clipAndUpload();
                }

            default:
                break;
        }
    }

    private void clipAndUpload() {
        // Disabling the button and zoom before clipping freezes the crop and blocks a second
        // upload. Only UploadCallback re-enables the button.
        selectButton.setEnabled(false);
        clipLayout.disableZoom();

        final Bitmap clippedBitmap = clipLayout.getClippedBitmap();
        // When no clipped bitmap is returned, nothing further happens and no thread starts.
        if (clippedBitmap != null) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.setAnimation(loadingAnim);

            // To create a new thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // File I/O runs on a new thread to keep the disk write off the UI thread.
                        File file = getExternalCacheDir();
                        // Make sure directory exists
                        if (!file.exists() && !file.mkdirs()) {
                            Log.e(LOG_TAG, "failed to create directory");
                        } else {
                            // A fixed name is used, so every upload overwrites the same tmp.png.
                            file = new File(file.getPath() + File.separator + "tmp.png");
                            FileOutputStream fos = new FileOutputStream(file);
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            clippedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                            // Once written, the file is what gets passed on, so the clipped pixels
                            // are freed.
                            clippedBitmap.recycle();
                            AccountManager account = (AccountManager) services.getWorker(0);
                            // The saved file's path is what the account manager receives.
                            account.uploadPortrait(file.getPath());
                        }
                    } catch (FileNotFoundException e) {
                        // Failures here are only logged. This thread makes no UI change, so the
                        // loading image and the disabled button stay as they were.
                        Log.e(LOG_TAG, "File not found: " + e.getMessage());
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error accessing file: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmap decoded in onCreate, unless it is null or already recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    private class UploadCallback extends AccountCallback {
        @Override
        public void onPortraitUploadResult(final boolean success) {
            // The button is re-enabled on both outcomes before the screen finishes.
            selectButton.setEnabled(true);
            if (success) {
                // The intent names SelectPicActivity but is only carried back as result data with
                // RESULT_OK.
                Intent intent = new Intent(PictureCutActivity.this, SelectPicActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // On failure the screen shows a toast and finishes without setting a result.
                ToastHelper.createToastWithResId(PictureCutActivity.this, R.string.avatar_upload_fail,
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
