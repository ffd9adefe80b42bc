/*
 * Shows the album images passed in the intent as a full-screen pager, opening on the page whose
 * path was given, and can send the current page's file to a connected remote client. Tapping a
 * page or changing pages shows the action bar, and hideHandler hides it again 2000 ms later.
 * Transfer callbacks are turned into Messages for transferHandler, which creates, updates and
 * closes a progress dialog and reports the outcome by toast. Without a connection, a dialog offers
 * to open DeviceListActivity instead.
 */
package com.calnefen.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.view.ZoomImageView;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.transport.TransferItem;
import com.calnefen.controler.remote.transport.Transporter;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class PictureActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PictureActivity.class.getSimpleName();

    /**
     * Used only to choose the starting page among imagePaths.
     */
    private String imagePath;
    private ViewPager viewPager;
    private ArrayList<String> imagePaths;
    private RelativeLayout actionLayout;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * On the main looper, message 0 shows the action bar and schedules its hiding after 2000 ms,
     * and other codes are ignored. It also runs every hideActionRunnable post.
     */
    private Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    actionLayout.setVisibility(View.VISIBLE);
                    hideHandler.postDelayed(hideActionRunnable, 2000);
                    break;
                default:
                    break;
            }
        }
    };

    private ImageView backButton;
    private LinearLayout transferButton;
    /**
     * Callers remove the pending copy before posting again, so the 2000 ms always counts from the
     * latest tap or page change.
     */
    private Runnable hideActionRunnable = new Runnable() {
        @Override
        public void run() {
            actionLayout.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_view_activity);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("path");

        // The "album" bundle and its "album_list" key are the ones CameraActivity fills before
        // starting this activity.
        Bundle bundle = intent.getBundleExtra("album");
        imagePaths = bundle.getStringArrayList("album_list");

        actionLayout = (RelativeLayout) findViewById(R.id.picture_view_action);

        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(PictureActivity.this, "album_camera_photo_tap_return");
                finish();
            }
        });

        transferButton = (LinearLayout) findViewById(R.id.transfer_btn);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(PictureActivity.this, "album_camera_photo_tap_sent");
                // The connection is asked from the discovery registry on every tap rather than
                // kept.
                RemoteClient client = DiscoveryRegistry.getInstance().getDiscovery(PictureActivity.this,
                        1000).getConnection();
                if (client != null && client.isConnected()) {
                    // The file comes from the pager's current item rather than imagePath, so the
                    // page on screen is the one sent.
                    File file = new File(imagePaths.get(viewPager.getCurrentItem()));
                    if (!file.exists() || !file.isFile()) {
                        ToastHelper.makeText(PictureActivity.this, "no such file!", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (client != null) {
                            TransferItem item = new TransferItem();
                            ArrayList<TransferItem> list = new ArrayList<>();
                            item.filePath = file.getAbsolutePath();
                            item.fileName = file.getName();
                            item.fileSize = file.length();
                            item.actionCode = 16;
                            list.add(item);

                            // Each callback only posts a Message, so all dialog and toast work
                            // happens in transferHandler's handleMessage.
                            client.transmit(list, new Transporter.TransmitListener() {
                                @Override
                                public void onStart(Object totalBytes) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_START;
                                    // The title starts as "0/1". msg.obj must be a Long, because
                                    // MSG_START casts it.
                                    msg.arg1 = 1;
                                    msg.arg2 = 0;
                                    msg.obj = totalBytes;
                                    transferHandler.sendMessage(msg);
                                }

                                @Override
                                public void onProgress(int total, int sent) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_UPDATE;
                                    // The title becomes "sent/total", for example "1/1".
                                    msg.arg1 = total;
                                    msg.arg2 = sent;
                                    transferHandler.sendMessage(msg);
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_COMPLETE;
                                    transferHandler.sendMessage(msg);
                                }

                                @Override
                                public void onError(int errorCode) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_FAILED;
                                    transferHandler.sendMessage(msg);
                                }

                                @Override
                                public void onCancelled() {
                                    // A cancel reuses MSG_COMPLETE, so the dialog closes the same
                                    // way as on success.
                                    Message msg = Message.obtain();
                                    msg.what = MSG_COMPLETE;
                                    transferHandler.sendMessage(msg);
                                }

                                @Override
                                public void onBytesSent(long bytes) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_PROGRESS;
                                    // Converts bytes to KiB to match the bar's maximum. For
                                    // example, 5,242,880 bytes gives 5120.
                                    msg.arg1 = (int)(bytes / 1024);
                                    transferHandler.sendMessage(msg);
                                }
                            });
                        }
                    }
                } else {
                    // Without a live connection, this non-cancelable dialog either opens
                    // DeviceListActivity or just closes.
                    CustomDialog.Builder builder = new CustomDialog.Builder(PictureActivity.this);
                    builder.setMessage(getResources().getString(R.string.transmit_no_connection));
                    builder.setPositiveButton(getResources().getString(R.string.transmit_no_connection_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent connectIntent = new Intent(PictureActivity.this,
                                            DeviceListActivity.class);
                                    startActivity(connectIntent);
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    CustomDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.picture_view);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new ZoomImageView loaded at 500 by 500. Its click goes to the
                // activity's onClick to show the action bar.
                ZoomImageView zoomimageView = new ZoomImageView(getApplicationContext());
                zoomimageView.setClickable(true);

                imageLoader.displayImage(imagePaths.get(position), zoomimageView, 500, 500, false);
                zoomimageView.setTag(position);

                container.addView(zoomimageView);
                zoomimageView.setOnClickListener(PictureActivity.this);

                return zoomimageView;
            }

            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page view itself is the key returned by instantiateItem, so removal and
                // isViewFromObject both work on that same view.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page change shows the bar and restarts the 2000 ms hide timer.
                actionLayout.setVisibility(View.VISIBLE);
                hideHandler.removeCallbacks(hideActionRunnable);
                hideHandler.postDelayed(hideActionRunnable, 2000);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(imagePaths.indexOf(imagePath));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar is visible when the screen opens, and this schedules its first hiding.
        hideHandler.postDelayed(hideActionRunnable, 2000);
        Analytics.onPageStart("album_preview_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd("album_preview_view");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The codes of the Messages that the transfer listener sends to transferHandler.
     */
    private final int MSG_START = 100;
    private final int MSG_COMPLETE = 101;
    private final int MSG_PROGRESS = 102;
    private final int MSG_FAILED = 103;
    private final int MSG_RESERVED = 104;
    private final int MSG_UPDATE = 105;

    /**
     * The dialog and its views persist across messages. MSG_START must come first, because
     * MSG_PROGRESS and MSG_UPDATE use the views it creates.
     */
    Handler transferHandler = new Handler() {
        Dialog progressDialog;
        TextView titleText;
        TextView cancelButton;
        ProgressBar progressBar;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    progressDialog = new Dialog(PictureActivity.this, R.style.ProgressDialog);
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.progress_dialog_layout);
                    NetworkUtils.adjustWindow(progressDialog.getWindow(), PictureActivity.this);
                    titleText = (TextView) progressDialog.findViewById(R.id.dialog_title);
                    cancelButton = (TextView) progressDialog.findViewById(R.id.dialog_cancel_btn);
                    // Cancel asks the current connection to stop and dismisses the dialog at once.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RemoteClient client = DiscoveryRegistry.getInstance().getDiscovery(PictureActivity.this,
                                    1000).getConnection();
                            if (client != null) {
                                client.cancelTransmit();
                            }

                            progressDialog.dismiss();
                        }
                    });

                    progressBar = (ProgressBar) progressDialog.findViewById(R.id.dialog_progressbar);
                    titleText.setText(msg.arg2 + "/" +msg.arg1);
                    // The total is converted to KiB to match MSG_PROGRESS. For example, 5,242,880
                    // bytes sets a maximum of 5120.
                    int total = (int) ((Long) msg.obj).longValue() / 1024;
                    progressBar.setMax(total);
                    progressDialog.show();
                    break;
                case MSG_PROGRESS:
                    progressBar.setProgress(msg.arg1);
                    break;
                case MSG_COMPLETE:
                    // The completion toast appears only if the dialog is still showing. After the
                    // user presses cancel, the dialog is already dismissed, so the MSG_COMPLETE
                    // sent by onCancelled shows no toast.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        ToastHelper.makeText(PictureActivity.this, getResources().getString(R.string.transmit_completed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_FAILED:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Unlike completion, the failure toast appears whether or not the dialog was
                    // showing.
                    ToastHelper.makeText(PictureActivity.this, getResources().getString(R.string.transmit_screen_failed),
                            Toast.LENGTH_LONG).show();
                    break;

                case MSG_UPDATE:
                    titleText.setText(msg.arg2 + "/" +msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handles clicks on the pager's image views, restarting the 2000 ms hide timer of the action
     * bar.
     */
    @Override
    public void onClick(View view) {
        actionLayout.setVisibility(View.VISIBLE);
        hideHandler.removeCallbacks(hideActionRunnable);
        hideHandler.postDelayed(hideActionRunnable, 2000);
    }
}
