/*
 * Fetches a screenshot from the connected remote device, shows it, and scans it for a QR code that
 * the user may open; the shown file can also be saved to the gallery. onCreate and the retry
 * button both send the transport command, set decodeAfterLoad and call requestScreenshot. Its
 * callback decodes the returned file into a Bitmap and then updates the views through
 * runOnUiThread. When decodeAfterLoad is true, that handler starts QrDecodeTask, which runs
 * decodeQr at scale 1 and then 2 off the UI thread and offers to open the decoded text. Each
 * fetched path is recorded in tempPaths so onDestroy can delete it, and discovery event 100007
 * resets the connection and restores the buttons.
 */
package com.calnefen.scan;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.calnefen.camera.cache.AlbumManager;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;
import com.calnefen.rklogger.core.Log;
import com.scanner.decoding.BitmapLuminanceSource;
import com.analytics.core.Analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class ScreenShortcutActivity extends BaseActivity implements View.OnClickListener, DiscoveryListener {
    private static final String TAG = "ScreenShortcutActivity";
    /**
     * Discovery looked up in onCreate. This activity adds itself as its listener only when
     * onCreate finds a connected client, and removes itself in onDestroy.
     */
    private Discovery remoteManager;
    /**
     * Connection cached once in onCreate. requestScreenshot, onBackPressed and the 100007 handler
     * all use this reference rather than asking the registry again.
     */
    private RemoteClient remoteConnection;

    private View progressLayout;
    /**
     * Created and shown in QrDecodeTask.onPreExecute and dismissed in onPostExecute. It stays null
     * if the activity was already finishing when the first decode started.
     */
    LoadingDialog progressDialog;

    /**
     * Path of the last file delivered by fetchScreenshot, which the save button copies into
     * MediaStore.
     */
    private String screenshotPath;
    /**
     * Bitmap decoded from that path. requestScreenshot clears it before each fetch, so it is null
     * until a load succeeds, and both the save button and the decode step check for that.
     */
    private Bitmap screenshot;

    private ImageView leftButton;
    private TextView rightButton;
    private ImageView contentImage;
    private ViewGroup screenshotButton;

    private TextView failedHint;

    /**
     * Holds every fetched screenshot path. A path maps to true when it is fetched and to false
     * once it has been saved. onDestroy deletes the file for each key whatever its value. 12 is
     * only the initial table capacity.
     */
    private HashMap<String, Boolean> tempPaths = new HashMap<>(12);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.addActivity(this);
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.screen_shortcut_activity);
        leftButton = (ImageView) findViewById(R.id.st_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) findViewById(R.id.st_right_btn);
        rightButton.setOnClickListener(this);
        contentImage = (ImageView) findViewById(R.id.st_content_image);
        screenshotButton = (ViewGroup) findViewById(R.id.st_do_screenshort);
        screenshotButton.setOnClickListener(this);
        failedHint = (TextView) findViewById(R.id.failed_get_pic);
        failedHint.setVisibility(View.GONE);
        progressLayout = findViewById(R.id.progress_layout);
        // Both the cached connection and a second registry lookup are read here. A missing or
        // disconnected client shows a toast and returns before the listener is added or any fetch
        // is scheduled.
        remoteManager = DiscoveryRegistry.getInstance().getDiscovery(this, 1000);
        remoteConnection = remoteManager.getConnection();
        RemoteClient currentClient = DiscoveryRegistry.getInstance().getDiscovery(this, 1000).getConnection();
        if (currentClient == null || !currentClient.isConnected()) {
            ToastHelper.makeText(this, R.string.transmit_no_connection, Toast.LENGTH_LONG).show();
            return;
        }
        if (remoteConnection !=null && remoteConnection.isConnected()) {
            remoteConnection.send(JsonCmdBuilder.getInstance().buildTransportCommand(3001, 10002));
        }
        // Marks the coming load for scanning. The success handler in requestScreenshot clears the
        // flag when it consumes it.
        decodeAfterLoad = true;
        // The first fetch runs 200 ms later on the main handler, after the transport command just
        // sent.
        ControlerApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestScreenshot(10002);
            }
        }, 200);
        remoteManager.addListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.st_left_btn:
                onBackPressed();
                break;
            case R.id.st_right_btn:
                Analytics.onEvent(this, "home_screenshot_scan_code_tap_save");
                // screenshot is null until a fetch has decoded successfully, so pressing save
                // earlier only shows a hint.
                if (screenshot == null) {
                    ToastHelper.makeText(this, R.string.transmit_please_create_screenshort, Toast.LENGTH_LONG).show();
                } else {
                    saveToGallery(screenshotPath);
                }
                break;
            case R.id.st_do_screenshort:
                Analytics.onEvent(this, "home_screenshot_scan_code_tap_again");
                // Same connection check, command and flag as onCreate, but the fetch starts at
                // once, without the 200 ms delay.
                RemoteClient remoteClient = DiscoveryRegistry.getInstance().getDiscovery(this, 1000).getConnection();
                if (remoteClient == null || !remoteClient.isConnected()) {
                    ToastHelper.makeText(this, R.string.transmit_no_connection, Toast.LENGTH_LONG).show();
                    return;
                }
                if (remoteConnection !=null && remoteConnection.isConnected()) {
                    remoteConnection.send(JsonCmdBuilder.getInstance().buildTransportCommand(3001, 10002));
                }
                decodeAfterLoad = true;
                requestScreenshot(10002);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the transport command with the given mode and, only when the cached connection is
     * connected, clears the shown image and asks the connection for a screenshot. onStart locks
     * both buttons and shows progress, and onSuccess or onFailure unlocks them. With no connected
     * client it returns without any change to the UI.
     */
    private void requestScreenshot(int mode) {
        if (remoteConnection ==null) {
            return;
        }
        if (remoteConnection.isConnected()) {
            remoteConnection.send(JsonCmdBuilder.getInstance().buildTransportCommand(3001, mode));
        } else {
            return;
        }
        // Clearing screenshot first means a failed load leaves it null instead of keeping the
        // previous image.
        contentImage.setImageBitmap(null);
        screenshot = null;
        remoteConnection.fetchScreenshot(mode, new RemoteClient.ClientCallback() {
            @Override
            public void onStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rightButton.setEnabled(false);
                        screenshotButton.setEnabled(false);
                        rightButton.setEnabled(false);
                        progressLayout.setVisibility(View.VISIBLE);
                        failedHint.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSuccess(Object result) {
                screenshotPath = (String) result;
                if (!new File(screenshotPath).exists()) {
                    // 截图文件不存在
                }

                Bitmap bitmap = null;
                try {
                    // decodeFile returns null for a file it cannot read or decode, and the UI
                    // branch below reports that as a failure.
                    bitmap = BitmapFactory.decodeFile(screenshotPath);
                    // Assigned even when the result is null, so screenshot reflects only this
                    // load.
                    screenshot = bitmap;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                // Copied into a final local so the UI runnable can read it.
                final Bitmap decoded = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap shows the fail icon, the hint and a toast. A loaded one
                        // replaces the icon and hides the hint.
                        if (decoded == null) {
                            ToastHelper.makeText(ScreenShortcutActivity.this, R.string.screen_shortcut_failed, Toast.LENGTH_LONG).show();
                            contentImage.setImageResource(R.drawable.fail_icon);
                            failedHint.setVisibility(View.VISIBLE);
                            rightButton.setEnabled(false);
                            Analytics.onEvent(ScreenShortcutActivity.this, "home_screenshot_scan_code_identify_qr_fail_number");
                        } else {
                            contentImage.setImageBitmap(decoded);
                            failedHint.setVisibility(View.GONE);
                        }
                        progressLayout.setVisibility(View.GONE);
                        screenshotButton.setEnabled(true);
                        rightButton.setEnabled(true);
                        // decodeAfterLoad is consumed once, so only a load started by onCreate or
                        // the retry button triggers a scan.
                        if (decodeAfterLoad) {
                            decodeAfterLoad = false;
                            if (screenshot == null) {
                                ToastHelper.makeText(ScreenShortcutActivity.this, R.string.transmit_please_create_screenshort, Toast.LENGTH_LONG).show();
                            } else {
                                new QrDecodeTask(screenshot).execute();
                            }
                        }
                    }
                });

                // Recorded for every successful fetch, whether or not the file decoded, so
                // onDestroy removes it.
                tempPaths.put(screenshotPath, true);
            }

            @Override
            public void onFailure(int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is touched once the activity is finishing. Otherwise save stays
                        // disabled, because screenshot was cleared before this fetch and no new
                        // image was loaded.
                        if (!isFinishing()) {
                            Analytics.onEvent(ScreenShortcutActivity.this, "home_screenshot_scan_code_identify_qr_fail_number");
                            ToastHelper.makeText(ScreenShortcutActivity.this, R.string.screen_shortcut_failed, Toast.LENGTH_LONG).show();
                            progressLayout.setVisibility(View.GONE);
                            screenshotButton.setEnabled(true);
                            rightButton.setEnabled(false);
                            contentImage.setImageResource(R.drawable.fail_icon);
                            failedHint.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies the file into MediaStore and then asks the media scanner to index the result. It does
     * nothing if the file is missing, and it returns before scanning if the insert throws
     * FileNotFoundException or gives no uri.
     */
    private void saveToGallery(String fileName) {
        File source = new File(fileName);

        if (source.exists()) {
            // Replaced by the insert's result. When insertImage throws FileNotFoundException the
            // method returns before this value is read.
            String imageUri = "";
            try {
                imageUri = MediaStore.Images.Media.insertImage(getContentResolver(), source.getAbsolutePath(), source.getName(), null);
                // insertImage can return null or empty, in which case no success toast is shown
                // and nothing is scanned.
                if (!TextUtils.isEmpty(imageUri)) {
                    ToastHelper.makeText(ScreenShortcutActivity.this, R.string.transmit_pic_save, Toast.LENGTH_LONG).show();
                    // AlbumManager maps the returned content uri back to a file path, which is
                    // what scanFile takes.
                    MediaScannerConnection.scanFile(this, new String[]{AlbumManager.getPathFromUri(this, Uri.parse(imageUri))}, null, null);
                }
                Log.e(TAG, source.getAbsolutePath());
                // The key stays in the map with value false, so onDestroy still deletes the
                // fetched file.
                tempPaths.put(fileName, false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Tries to read one QR code from the bitmap after resizing it by scale. For example, a 400x300
     * image with scale 2 becomes 800x600. Returns null when no code is found, when the resized
     * copy can't be made, or when it fails the checksum or format checks. Hints limit the reader
     * to QR and ask it to try harder.
     */
    public Result decodeQr(Bitmap bitmap, int scale) {
        Result rawResult = null;
        // Decode hints.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only QR code can be scanned
        hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
        // Scales the source bitmap
        Bitmap tmp = null;
        try {
            // With scale 1 the copy is the same size. Filter false selects nearest-neighbour
            // sampling, so a doubled image keeps hard module edges rather than blurred ones.
            tmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, false);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.getMessage());
        }

        BitmapLuminanceSource source = null;
        try {
            source = new BitmapLuminanceSource(tmp);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Without a source, as when the scaling ran out of memory, there is nothing to decode.
        if (source == null) {
            return rawResult;
        }
        // HybridBinarizer picks thresholds per local block, which handles uneven brightness across
        // the capture.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();

        try {
            rawResult = reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }

        return rawResult;
    }

    /**
     * Raw AsyncTask: the bitmap arrives through the constructor instead of execute parameters, and
     * the Result comes back as an Object that onPostExecute casts.
     */
    private class QrDecodeTask extends AsyncTask {
        private Bitmap bitmap;

        public QrDecodeTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            if (!isFinishing()) {
                progressDialog = new LoadingDialog(ScreenShortcutActivity.this);
                progressDialog.setTitle(R.string.transmit_scaning);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Result result = null;
            // Returns null without decoding if the activity is already finishing.
            if (!isFinishing()) {
                result = decodeQr(bitmap, 1);
                if (result == null) {
                    // The second pass runs only when the first finds nothing, at double size. For
                    // example, a 1080x1920 screenshot becomes 2160x3840.
                    result = decodeQr(bitmap, 2);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A finishing activity gets no dialog or toast.
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            final Result result = (Result) o;
            if (result != null) {
                CustomDialog.Builder builder = new CustomDialog.Builder(ScreenShortcutActivity.this);
                builder.setMessage(getResources().getString(R.string.transmit_ask_if_direct));
                builder.setPositiveButton(getResources().getString(R.string.transmit_ask_if_direct_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The decoded text is handed to ACTION_VIEW exactly as read, so an http
                        // URL opens in a browser.
                        Uri url = Uri.parse(result.getText());
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Plain text or an unknown scheme has no app to open it.
                            Log.e(TAG, e.getMessage());
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                CustomDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                Analytics.onEvent(ScreenShortcutActivity.this, "home_screenshot_scan_code_identify_qr_success_number");
            } else {
                Analytics.onEvent(ScreenShortcutActivity.this, "home_screenshot_scan_code_identify_qr_fail_number");
                ToastHelper.makeText(ScreenShortcutActivity.this, getResources()
                        .getString(R.string.transmit_scan_filed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even when onCreate returned before addListener.
        remoteManager.removeListener(this);
        if (tempPaths.size() > 0) {
            // The files are deleted on a new thread, so the file I/O stays off the UI thread
            // during teardown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Set<String> keys = tempPaths.keySet();
                        File source;
                        for (String path : keys) {
                            source = new File(path);
                            if (source.exists()) {
                                source.delete();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the cached connection, as the 100007 handler also does, before the default back
        // handling.
        if (remoteConnection !=null) {
            remoteConnection.reset();
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageStart("home.screenshotscancodeActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd("home.screenshotscancodeActivity");
    }

    /**
     * Set true right before each fetch that onCreate or the retry button starts. It is read and
     * cleared on the UI thread in the success handler of requestScreenshot.
     */
    boolean decodeAfterLoad = false;

    @Override
    public void onEvent(int eventType, Object obj) {
        switch (eventType) {
            // Event 100007 resets the connection, shows the failure toast, hides progress and
            // re-enables only the retry button, leaving save disabled.
            case 100007:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteConnection !=null) {
                            remoteConnection.reset();
                        }
                        ToastHelper.makeText(ScreenShortcutActivity.this, R.string.screen_shortcut_failed, Toast.LENGTH_LONG).show();
                        progressLayout.setVisibility(View.GONE);
                        rightButton.setEnabled(false);
                        screenshotButton.setEnabled(true);
                        screenshotButton.setEnabled(true);
                    }
                });
            break;
            default:
                break;
        }
    }
}
