/*
 * Shows the device's images grouped by folder in a grid, with a drop-down list to switch folders
 * and a selection mode in which images are picked by tap or horizontal drag, then deleted or sent
 * to a connected remote device. Folders come from scanning MediaStore image rows into albumMap,
 * keyed by folder path, and currentAlbum is the folder the grid shows. The selection lives in
 * selectedViews, keyed by file path; it is passed to each grid adapter and read by the touch
 * handler, the delete step and the transfer task. Mode changes go through event channel 3, and
 * only the subscriber set up in the constructor swaps the UI. onCreate must run first: it finds
 * the views, then loads the default album, whose result creates the adapters, binds the listeners
 * and starts the full album scan that onResume repeats. A transfer runs in an AsyncTask whose
 * callbacks become Messages for messageHandler, which owns the progress dialog.
 */
package com.calnefen.controler.widget.tab;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import com.analytics.core.Analytics;
import com.calnefen.camera.CameraActivity;
import com.calnefen.camera.PictureActivity;
import com.calnefen.camera.adapter.AlbumAdapter;
import com.calnefen.camera.adapter.PhotoGridAdapter;
import com.calnefen.camera.rx.bus.EventBus;
import com.calnefen.camera.model.SelectionMode;
import com.calnefen.camera.cache.AlbumManager;
import com.calnefen.camera.media.ImageFolder;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.transport.TransferItem;
import com.calnefen.controler.remote.transport.Transporter;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements DiscoveryListener so that onEvent receives discovery events. onCreate registers the
 * tab and onDestroy removes it, both using the same getDiscovery arguments.
 */
public class AlbumTab extends BaseTab implements DiscoveryListener {
    private static final String TAG = AlbumTab.class.getSimpleName();
    private Context context;
    private EventBus eventBus = EventBus.getInstance();
    private Subscription subscription;
    /**
     * Holds the mode subscription and every album-load subscription so onDestroy can end them
     * together. In RxJava 1, adding to a composite that is already unsubscribed unsubscribes the
     * added subscription at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Static, so all instances share the values last read from the layout in initViews. The
     * defaults hold only until initViews runs. handleBarHeight becomes the grid's bottom padding
     * in selection mode.
     */
    private static int toolBarHeight = 240;
    private static int handleBarHeight = 160;
    /**
     * Selected images, keyed by absolute file path, with a grid item view as the value. In this
     * file only the keys and the map size are read: the size drives the counter text and whether
     * delete and transfer are enabled. showNormalUi clears the map, so it is emptied on every
     * return to normal mode.
     */
    private HashMap<String, View> selectedViews = new HashMap<>();
    /**
     * Folders keyed by folder path. As a TreeMap it keeps them sorted by path. Both media scans
     * clear and refill it under its own lock.
     */
    private TreeMap<String, ImageFolder> albumMap = new TreeMap<>();
    /**
     * Volatile because loadAlbumsObservable can replace it from the io scheduler while the UI
     * thread reads it. When a rescan finds a folder with the same path, the new object takes its
     * place.
     */
    private volatile ImageFolder currentAlbum = new ImageFolder();
    private RelativeLayout openCameraBtn;
    /**
     * These heights, read in initViews, size the album drop-down in the hint click handler.
     */
    private int itemHeight;
    private int itemHeightTop;
    private int screenHeight;

    /**
     * Text placed around the selected count, so the label reads prefix + count + suffix. Loaded in
     * initViews and shared by all instances.
     */
    private static String selectPrefix;
    private static String selectSuffix;
    /**
     * Bound to the main looper, so posts from the delete thread and from onEvent run on the UI
     * thread. It also times the delayed show and dismiss of loadingDialog.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoadingDialog loadingDialog;
    private RelativeLayout background;
    private RelativeLayout toolBar;
    private RelativeLayout handleBar;
    private TextView selectBtn;
    private LinearLayout transferBtn;
    private ImageView deleteBtn;
    private ImageView transferIcon;
    private TextView transferText;
    private TextView hintText;
    private RelativeLayout hintLayout;
    private ImageView hintArrow;
    private RecyclerView albumListView;
    private RelativeLayout albumListLayout;
    private Animation showAlbumListAnim;
    private Animation hideAlbumListAnim;
    private GridView gridView;
    private PhotoGridAdapter gridAdapter;
    private AlbumAdapter albumAdapter;
    private RelativeLayout selectionBar;
    /**
     * Null until the first channel-3 event arrives. Besides the subscriber, only the long-press
     * handler changes it, in place through setMode(0), before it posts edit mode.
     */
    private SelectionMode selectionMode;
    private LoadingDialog deletingDialog;
    private CustomDialog confirmDialog;
    /**
     * These are the what codes for messageHandler. They are final ints with constant initializers,
     * which makes them constant variables and lets handleMessage use them as case labels.
     */
    private final int msgShowProgress = 100;
    private final int msgTransferDone = 101;
    private final int msgSetProgress = 102;
    private final int msgTransferFailed = 103;
    private final int msgUnused = 104;
    private final int msgUpdateText = 105;
    /**
     * Raw AsyncTask. doInBackground only builds the item list and starts transmit; all progress
     * and results reach the UI as messages to messageHandler, since neither onProgressUpdate nor
     * onPostExecute is overridden.
     */
    private class TransferTask extends AsyncTask {
        private Discovery connection;
        private HashMap<String, View> selected;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the connection is fetched and the
            // selection copied once per task.
            connection = DiscoveryRegistry.getInstance().getDiscovery(getContext(), 1000);
            selected = new HashMap<>(selectedViews);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the copy made on the UI thread, so later taps do not change it. The count is
            // captured once, before the loop.
            int selectedCount = selected.size();
            final RemoteClient remoteClient = connection.getConnection();
            ArrayList<TransferItem> fileItems = new ArrayList<>();
            // Items are queued in HashMap iteration order, not in grid order.
            for (Map.Entry<String, View> entry: selected.entrySet()) {
                String filePath = entry.getKey();
                File file = new File(filePath);

                // Skips paths that no longer name a regular file, for example a file deleted after
                // it was selected. selectedCount still counts these paths, so the first title uses
                // that count until onProgress sends the transporter's own total.
                if (!file.exists() || !file.isFile()) {
                    continue;
                }

                // Each item carries the absolute path, the name and the length in bytes.
                // actionCode is the same fixed value for every item.
                TransferItem item = new TransferItem();
                item.filePath = file.getAbsolutePath();
                item.fileName = file.getName();
                item.fileSize = file.length();
                item.actionCode = 16;
                fileItems.add(item);
            }
            
            // With a null or disconnected client the task ends without sending any message, so no
            // progress dialog appears.
            if (remoteClient != null && remoteClient.isConnected()) {
                // Each callback only posts a Message. messageHandler, bound to the looper of the
                // thread that built the tab, applies it to the dialog there.
                remoteClient.transmit(fileItems, new Transporter.TransmitListener() {
                    @Override
                    public void onStart(Object obj){
                        // obj carries the total byte count as a Long, which handleMessage turns
                        // into the bar maximum. arg2 set to 0 makes the title start at
                        // 0/selectedCount.
                        Message msg = Message.obtain();
                        msg.what = msgShowProgress;
                        msg.arg1 = selectedCount;
                        msg.arg2 = 0;
                        msg.obj = obj;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onProgress(int total, int sent) {
                        Message msg = Message.obtain();
                        msg.what = msgUpdateText;
                        msg.arg1 = total;
                        msg.arg2 = sent;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        Message msg = Message.obtain();
                        msg.what = msgTransferDone;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(int errorCode) {
                        Message msg = Message.obtain();
                        msg.what = msgTransferFailed;
                        messageHandler.sendMessage(msg);
                    }

                    // A cancel is reported like a success. After the cancel button has already
                    // dismissed the dialog, the done message finds it not showing, so neither
                    // setNormalMode nor the toast runs again.
                    @Override
                    public void onCancelled() {
                        Message msg = Message.obtain();
                        msg.what = msgTransferDone;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onBytesSent(long bytes) {
                        Message msg = Message.obtain();
                        msg.what = msgSetProgress;
                        msg.arg1 = (int)(bytes / 1024);
                        messageHandler.sendMessage(msg);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Created with no looper argument, so it uses the looper of the thread that runs this field
     * initializer. The dialog, bar and title fields are set only while msgShowProgress is handled,
     * so msgSetProgress and msgUpdateText expect that message to have been handled before them.
     */
    Handler messageHandler = new Handler() {

        private Dialog progressDialog;
        private ProgressBar progressBar;
        private TextView dialogTitle;
        private TextView cancelButton;

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case msgShowProgress:
                    // A new dialog is made for each transfer. It is not cancelable, so only the
                    // cancel button or a done or failed message closes it.
                    progressDialog = new Dialog(getContext(), R.style.ProgressDialog);
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.progress_dialog_layout);

                    NetworkUtils.adjustWindow(progressDialog.getWindow(), getContext());

                    dialogTitle = (TextView)progressDialog.findViewById(R.id.dialog_title);
                    cancelButton = (TextView)progressDialog.findViewById(R.id.dialog_cancel_btn);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling the transmit is how a running transfer is stopped. The
                            // dialog is then dismissed directly, without waiting for a callback.
                            RemoteClient remoteClient = DiscoveryRegistry.getInstance()
                                    .getDiscovery(getContext(), 1000)
                                    .getConnection();
                            if (remoteClient != null) {
                                remoteClient.cancelTransmit();
                            }

                            setNormalMode();
                            progressDialog.dismiss();
                        }
                    });

                    progressBar = (ProgressBar)progressDialog.findViewById(R.id.dialog_progressbar);
                    // The title format is sent/total, here 0/N with N the selected count.
                    dialogTitle.setText(msg.arg2 + "/" + msg.arg1);
                    // The cast applies to the byte count before the division, giving KiB like
                    // onBytesSent. For example, 2,048,000 bytes gives a maximum of 2000.
                    Long bytesCount = (Long) msg.obj;
                    int max = (int) bytesCount.longValue() / 1024;
                    progressBar.setMax(max);
                    progressDialog.show();
                    break;

                case msgTransferDone:
                    // setNormalMode and the completed toast run only when this message is what
                    // closes the dialog.
                    if (progressDialog != null && progressDialog.isShowing()) {

                        setNormalMode();
                        progressDialog.dismiss();
                        ToastHelper.createToastWithText(getContext(),
                                AlbumTab.this.getResources().getString(R.string.transmit_completed),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case msgSetProgress:
                    // arg1 is the KiB count from onBytesSent. ProgressBar clamps the value to the
                    // range 0 to max.
                    progressBar.setProgress(msg.arg1);
                    break;

                case msgTransferFailed:
                    if (progressDialog != null && progressDialog.isShowing()) {

                        setNormalMode();
                        progressDialog.dismiss();
                    }
                    // Unlike the done case, the failure toast is shown even when no dialog is
                    // open, for example when onEvent reports a failure.
                    ToastHelper.createToastWithText(getContext(),
                            AlbumTab.this.getResources().getString(R.string.transmit_failed),
                            Toast.LENGTH_LONG).show();
                    break;

                case msgUpdateText:
                    // Replaces the title with the sent/total pair from onProgress, for example
                    // 2/5.
                    dialogTitle.setText(msg.arg2 + "/" + msg.arg1);
                    break;
            }
        }
    };

    /**
     * First visible grid position, saved in onPause and restored in onResume. It is 0 until the
     * first pause.
     */
    int lastScrollPosition = 0;
    /**
     * Only inflates the layout and subscribes to mode events. showNormalUi and showEditUi use
     * views found in initViews and adapters made later, and every setNormalMode or setEditMode
     * call here comes after those exist.
     */
    public AlbumTab(Context context, ResultCallback callback) {
        super(context, callback);
        this.context = context;

        // Inflated with no root and then added, which makes this tab the parent of the layout.
        View mainView = inflate(context, R.layout.gallery_activity, null);
        addView(mainView);
        // Selection mode is driven through event channel 3. setNormalMode and setEditMode post
        // there, and this subscriber swaps the UI. Until the first post, selectionMode is null and
        // grid taps, long presses and the select button are ignored.
        subscription = EventBus.getInstance().observe(3,
                SelectionMode.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleSelectionMode((SelectionMode) o);
                    }

                    // mode 0: selecting, mode 1: normal browsing
                    public void handleSelectionMode(SelectionMode mode) {
                        selectionMode = mode;
                        // A mode value other than 0 or 1 is stored but changes no UI.
                        if (mode.getMode() == 0) {
                            showEditUi();
                        } else if (mode.getMode() == 1) {
                            showNormalUi();
                        }
                    }

                });

        subscriptions.add(subscription);
    }

    /**
     * Must run before bindListeners and before any mode post, since both use the views, animations
     * and sizes found here.
     */
    public void initViews() {
        hintText = (TextView) findViewById(R.id.gallery_hint_text);
        hintLayout = (RelativeLayout) findViewById(R.id.gallery_hint);
        hintArrow = (ImageView) findViewById(R.id.gallery_hint_arrow);
        albumListLayout = (RelativeLayout) findViewById(R.id.album_list);
        albumListView = (RecyclerView) findViewById(R.id.album_list_view);
        albumListView.setLayoutManager(new LinearLayoutManager(getContext()));
        selectPrefix = getResources().getString(R.string.camera_gallery_select_pre);
        selectSuffix = getResources().getString(R.string.camera_gallery_select_post);

        // Uses the same id as handleBar below, so both fields refer to one view: the bar shown in
        // selection mode.
        selectionBar = (RelativeLayout) findViewById(R.id.gallery_handle_bar);

        toolBar = (RelativeLayout) findViewById(R.id.gallery_tool_bar);
        // Returns true to consume every touch on the bar, so touches there go no further to views
        // behind it.
        toolBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        handleBar = (RelativeLayout) findViewById(R.id.gallery_handle_bar);
        handleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        selectBtn = (TextView) findViewById(R.id.gallery_select_btn);
        background = (RelativeLayout) findViewById(R.id.background);
        deleteBtn = (ImageView)findViewById(R.id.gallery_delete_btn);
        transferBtn = (LinearLayout) findViewById(R.id.transfer_btn);

        gridView = (GridView) findViewById(R.id.gallery_grid_view);
        openCameraBtn = (RelativeLayout) findViewById(R.id.open_camera_btn);

        transferIcon = (ImageView) findViewById(R.id.transfer_btn_icon);
        transferText = (TextView) findViewById(R.id.transfer_btn_text);

        // Taken from layout params, so these are pixel values when the layout gives a fixed size.
        // MATCH_PARENT or WRAP_CONTENT would read as -1 or -2.
        toolBarHeight = toolBar.getLayoutParams().height;
        handleBarHeight = handleBar.getLayoutParams().height;
        itemHeight = (int) getResources().getDimension(R.dimen.album_item_height);
        itemHeightTop = (int) getResources().getDimension(R.dimen.album_item_height_top);
        screenHeight = getScreenHeight();

        // The arrow flips up when the drop-down starts sliding down. The hide animation below
        // flips it back.
        showAlbumListAnim = AnimationUtils.loadAnimation(getContext(), R.anim.album_menu_down);
        showAlbumListAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintArrow.setImageDrawable(AlbumTab.this.getResources()
                        .getDrawable(R.drawable.droplist_icon_up_selector));
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideAlbumListAnim = AnimationUtils.loadAnimation(getContext(), R.anim.album_menu_up);
        hideAlbumListAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintArrow.setImageDrawable(AlbumTab.this.getResources()
                        .getDrawable(R.drawable.droplist_icon_down_selector));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list is set to GONE only when the slide-up ends. Until then it stays
                // VISIBLE, so the visibility checks elsewhere still treat it as open.
                albumListLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Scans MediaStore on the io scheduler and applies the result on the main thread. Calling it
     * while a scan is running starts a second one, and both subscriptions go into subscriptions.
     */
    private void loadAlbums() {
        Subscription loadSubscription = loadAlbumsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleAlbums((TreeMap) o);
                    }

                    public void handleAlbums(TreeMap albums) {
                        // The camera folder under the public Pictures directory gets an empty
                        // entry when the scan found no images there, so it still appears in the
                        // list.
                        File folder = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "3DCamera");

                        if (albumMap.get(folder.getAbsolutePath()) == null) {
                            ImageFolder cameraFolder = new ImageFolder(folder.getAbsolutePath(), null,
                                    new ArrayList<String>());
                            albumMap.put(folder.getAbsolutePath(), cameraFolder);
                        }

                        albumAdapter.setAlbums(albumMap);
                        albumAdapter.notifyDataSetChanged();
                        // currentAlbum may have been replaced during the scan by the rebuilt
                        // folder with the same path, so the grid is given the current object.
                        gridAdapter.setAlbum(currentAlbum);
                        gridAdapter.notifyDataSetChanged();
                        // Ends by posting normal mode. Every rescan, including the one on each
                        // resume, therefore leaves selection mode and clears the selection through
                        // showNormalUi.
                        setNormalMode();
                    }
                });
        subscriptions.add(loadSubscription);
    }

    /**
     * Runs the same scan as loadAlbumsObservable, but synchronously on the calling thread;
     * deleteSelected calls it on the main thread. Unlike that scan, it never replaces
     * currentAlbum.
     */
    private void scanMediaStore() {
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // A query with no projection, selection or sort order returns every external image row in
        // the provider's default order.
        Cursor externalCursor = this.getContext().getContentResolver()
                .query(externalUri, null, null, null, null);
        synchronized (albumMap) {
            // If the query returns null, albumMap keeps its previous contents.
            if (externalCursor != null) {
                albumMap.clear();
                while (externalCursor.moveToNext()) {
                    String path = externalCursor.getString(externalCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    File imageFile = new File(path);
                    StringBuilder folderPath = new StringBuilder();
                    if (imageFile.exists()) {
                        // The folder path is rebuilt from the parts between the empty leading
                        // segment and the file name. For example, /storage/emulated/0/DCIM/a.jpg
                        // splits into "", storage, emulated, 0, DCIM and a.jpg, and i from 1 to 4
                        // gives /storage/emulated/0/DCIM.
                        String[] parts = path.split("/");
                        for(int i = 1; i < parts.length - 1; i++) {
                            folderPath.append("/" + parts[i]);
                        }

                        ImageFolder images = albumMap.get(folderPath.toString());
                        if (images == null) {
                            // found a new folder
                            images = new ImageFolder(folderPath.toString(), path, new ArrayList<String>());
                            albumMap.put(folderPath.toString(), images);
                        } 

                        // setTitle runs for every image, so the title ends as the folder's last
                        // row in cursor order. Inserting at index 0 reverses cursor order, so that
                        // same row is also first in the list.
                        images.setTitle(path);
                        images.getImages().add(0, path);
                    }
                }
            }
        }
        if (externalCursor != null) {
            externalCursor.close();
        }
        // If currentAlbum's path got no folder from the scan, for example a folder emptied by a
        // delete, currentAlbum is put back under that path so the list still shows it.
        if (albumMap.get(currentAlbum.getPath()) == null) {
            albumMap.put(currentAlbum.getPath(), currentAlbum);
        }
    }

    /**
     * Unlike loadAlbums, it builds a new grid adapter, because currentAlbum's image list may have
     * just been replaced through setImages. It ends by posting normal mode.
     */
    private void refreshGrid() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "3DCamera");

        if (albumMap.get(folder.getAbsolutePath()) == null) {
            ImageFolder cameraFolder = new ImageFolder(folder.getAbsolutePath(), null, new ArrayList<String>());
            albumMap.put(folder.getAbsolutePath(), cameraFolder);
        }

        albumAdapter.setAlbums(albumMap);
        albumAdapter.notifyDataSetChanged();

        gridAdapter = new PhotoGridAdapter(getContext(), currentAlbum.getImages(),
                R.layout.gallery_grid_item, 150, 150, selectedViews, gridView);
        gridView.setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();
        setNormalMode();
    }

    /**
     * Called from onAlbumLoaded, after initViews. It also creates albumAdapter, which stays null
     * until the first album load; onResume checks for that.
     */
    private void bindListeners() {
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context, "album_tap_switch_album");
                if (albumListLayout.getVisibility() == View.VISIBLE) {
                    albumListView.clearAnimation();
                    albumListView.setAnimation(hideAlbumListAnim);
                    hideAlbumListAnim.start();
                } else {
                    // With more than 6 albums, the list height is capped at 5/8 of the screen
                    // minus half a row: a 1920 px screen with 160 px rows gives 1200 - 80 = 1120.
                    // Otherwise the list fits every row plus two top-row heights, with one top-row
                    // height as bottom padding: 4 rows of 160 px and a top of 40 px give 720.
                    if (albumAdapter.getItemCount() > 6) {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams)albumListView.getLayoutParams();
                        params.height = screenHeight * 5 / 8 - itemHeight / 2;
                        albumListView.setLayoutParams(params);
                    } else {
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams)albumListView.getLayoutParams();
                        params.height = itemHeight * albumAdapter.getItemCount() + itemHeightTop * 2;
                        albumListView.setPadding(albumListView.getPaddingLeft(),
                                albumListView.getPaddingTop(),
                                albumListView.getPaddingRight(),
                                itemHeightTop);
                        albumListView.setLayoutParams(params);
                    }
                    // The adapter is set again each time the list opens, which makes the
                    // RecyclerView bind its rows afresh.
                    albumListView.setAdapter(albumAdapter);

                    albumListView.clearAnimation();
                    albumListView.setAnimation(showAlbumListAnim);
                    // The list is made visible before the animation starts, since a GONE view
                    // draws nothing.
                    albumListLayout.setVisibility(View.VISIBLE);
                    showAlbumListAnim.start();
                }
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty album cannot enter selection mode.
                if (currentAlbum.getImages().size() == 0) {
                    return;
                }

                // Ignored before the first channel-3 event has arrived, like taps on the grid.
                if (selectionMode == null) {
                    return;
                }
                synchronized (selectionMode) {
                    int currentMode = selectionMode.getMode();
                    if (currentMode == 0) {
                        Analytics.onEvent(context, "album_edit_photograph_list_tap_cancel");
                        setNormalMode();
                    } else if (currentMode == 1) {
                        setEditMode();
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean retValue = false;
                // A long press only starts selection from normal mode, and it preselects the
                // pressed item. Returning true stops the regular click from firing as well. Before
                // the first mode event it is ignored, like taps on the grid.
                if (selectionMode != null && selectionMode.getMode() != 0) {
                    selectionMode.setMode(0);
                    // The pressed item is added before setEditMode, so when showEditUi runs on the
                    // mode event the counter starts at 1 and delete and transfer are enabled.
                    selectedViews.put(gridAdapter.getPathAt(position), view);
                    setEditMode();
                    retValue = true;
                }
                return retValue;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode == null
                        || selectionMode.getMode() != 1) {
                    return;
                }

                Analytics.onEvent(context, "album_tap_tap_view");

                // Taps on the grid are ignored while the album drop-down is open. PictureActivity
                // receives the tapped path and the album's whole image list.
                if (albumListLayout.getVisibility() == View.GONE) {
                    Bundle data = new Bundle();
                    data.putStringArrayList("album_list", currentAlbum.getImages());
                    Intent intent = new Intent(getContext(), PictureActivity.class);
                    intent.putExtra("path", gridAdapter.getPathAt(position));
                    intent.putExtra("album", data);
                    getContext().startActivity(intent);
                }
            }
        });

        // In selection mode, a tap toggles one item and a horizontal drag toggles every item passed over
        gridView.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the down point, the previous point, whether the item under the
            // first press was selected, and the path under the current point.
            private int downX = 0;
            private int downY = 0;
            private int lastX = 0;
            private int lastY = 0;
            private boolean wasSelected;
            private String pressedPath;
            private StringBuilder builder;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the event to the grid's own scroll and click handling.
                if (selectionMode == null || selectionMode.getMode() != 0) {
                    return false;
                }

                int touchX = (int) motionEvent.getX();
                int touchY = (int) motionEvent.getY();

                int pos = gridView.pointToPosition(touchX, touchY);

                // Points between or outside items give INVALID_POSITION (-1) and are skipped,
                // including a move or release there.
                if (pos == -1) {
                    return false;
                }

                pressedPath = gridAdapter.getPathAt(pos);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = touchX;
                        downY = touchY;
                        // The state of the first pressed item decides the whole drag. Starting on
                        // an unselected item selects every item crossed; starting on a selected
                        // item deselects them.
                        wasSelected = selectedViews.get(pressedPath) != null;
                        lastX = touchX;
                        lastY = touchY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        builder = new StringBuilder();
                        // A move counts only when its horizontal change since the last event is
                        // larger than its vertical one. For example, dx 12 with dy 3 toggles the
                        // item, while dx 2 with dy 9 is left to scrolling.
                        if (Math.abs(touchX - lastX) > Math.abs(touchY - lastY)) {
                            if (!wasSelected) {
                                // The stored view is built by the adapter with no convertView, so
                                // it is not the view shown on screen.
                                View v = gridAdapter.getView(pos, null, null);
                                if (v != null) {
                                    selectedViews.put(pressedPath, v);
                                }
                            } else {
                                selectedViews.remove(pressedPath);
                            }
                            builder.append(selectPrefix).append(selectedViews.size())
                                    .append(selectSuffix);
                            hintText.setText(builder.toString());
                            gridAdapter.notifyDataSetChanged();
                        }
                        lastX = touchX;
                        lastY = touchY;
                        break;
                    case MotionEvent.ACTION_UP:
                        builder = new StringBuilder();
                        // A tap is a release within 1 px of the down point on both axes: down at
                        // (100,200) and up at (101,201) counts, but up at (102,200) does not. A
                        // tap sets the item to the opposite of wasSelected.
                        if (Math.abs(touchX - downX) < 2 && Math.abs(touchY - downY) < 2) {
                            String path = gridAdapter.getPathAt(pos);
                            View v = gridAdapter.getView(pos, null, null);
                            if (!wasSelected) {
                                selectedViews.put(path, v);
                            } else {
                                selectedViews.remove(path);
                            }
                            builder.append(selectPrefix).append(selectedViews.size())
                                    .append(selectSuffix);
                            hintText.setText(builder.toString());
                            gridAdapter.notifyDataSetChanged();
                        }
                        break;
                }

                // Runs for every event that reaches the switch, so delete and transfer stay
                // enabled only while something is selected.
                if (selectedViews.size() == 0) {
                    deleteBtn.setEnabled(false);
                    transferIcon.setEnabled(false);
                    transferText.setEnabled(false);
                    transferBtn.setEnabled(false);
                } else {
                    deleteBtn.setEnabled(true);
                    transferIcon.setEnabled(true);
                    transferText.setEnabled(true);
                    transferBtn.setEnabled(true);
                }

                // Returns false in every case, so the GridView still receives the gesture and
                // scrolls.
                return false;
            }
        });

        albumListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Touches on the layout around the list close it on release. All of them are consumed, so
        // they never reach views behind it.
        albumListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        && albumListLayout.getVisibility() == View.VISIBLE) {
                    albumListView.clearAnimation();
                    albumListView.setAnimation(hideAlbumListAnim);
                    hideAlbumListAnim.start();
                }
                return true;
            }
        });

        // Marks the album that is current at this moment. Later picks update the mark with
        // setSelectedAlbum.
        albumAdapter = new AlbumAdapter(getContext(), albumMap, currentAlbum);

        albumAdapter.setOnItemClickListener(new AlbumAdapter.AlbumItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (albumListLayout.getVisibility() == View.VISIBLE) {
                    albumListView.clearAnimation();
                    albumListView.setAnimation(hideAlbumListAnim);
                    hideAlbumListAnim.start();
                }

                // The loading dialog shows 50 ms from now, and showGridAndHideLoading at the end
                // of this handler dismisses it 100 ms from now. Both run on mainHandler, so show
                // comes before dismiss.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                }, 50);

                hintArrow.setImageDrawable(AlbumTab.this.getResources()
                        .getDrawable(R.drawable.droplist_icon_down_selector));

                currentAlbum = albumAdapter.getAlbum(position);
                hintText.setText(currentAlbum.getFileName());
                gridAdapter = new PhotoGridAdapter(getContext(), currentAlbum.getImages(),
                        R.layout.gallery_grid_item, 150, 150, selectedViews, gridView);
                gridView.setAdapter(gridAdapter);
                albumAdapter.setSelectedAlbum(currentAlbum);

                // Tracks the new album's emptiness: the background is shown and the select button
                // disabled only when it has no images.
                if (currentAlbum.getImages().size() == 0) {
                    background.setVisibility(View.VISIBLE);
                    selectBtn.setEnabled(false);
                } else {
                    background.setVisibility(View.GONE);
                    selectBtn.setEnabled(true);
                }
                showGridAndHideLoading();
            }
        });

        openCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context, "album_tap_3d_camera");

                // Without camera permission, it requests the permission with request code 0 and
                // does not open the camera. The cast requires the context to be an Activity.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity)getContext(),
                            new String[]{Manifest.permission.CAMERA}, 0);
                } else{
                    Intent intent = new Intent(getContext(), CameraActivity.class);
                    getContext().startActivity(intent);
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context, "album_edit_photograph_list_tap_delete");
                // With nothing selected, no dialog is shown.
                if (selectedViews.size() == 0) {
                    return;
                }
                CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                // The message is the text, then the count, then a suffix; a count of 1 takes the
                // _post1 suffix and any other count takes _post.
                if(selectedViews.size() == 1) {
                    builder.setMessage(AlbumTab.this.getResources().getString(R.string.camera_gallery_delete)
                            + selectedViews.size() + AlbumTab.this.getResources()
                            .getString(R.string.camera_gallery_delete_post1));
                } else {
                    builder.setMessage(AlbumTab.this.getResources().getString(R.string.camera_gallery_delete)
                            + selectedViews.size() + AlbumTab.this.getResources()
                            .getString(R.string.camera_gallery_delete_post));
                }

                HashMap<String, String> meta = new HashMap<String, String>();
                meta.put("num", "" + selectedViews.size());
                Analytics.onEvent(context, "album_edit_photograph_list_delete_number", meta);

                builder.setPositiveButton(AlbumTab.this.getResources().getString(R.string.camera_gallery_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog stays open while the files are deleted.
                                // deleteSelected's main-thread step dismisses it through
                                // confirmDialog.
                                deleteSelected();
                                Analytics.onEvent(context, "album_delete_popup_tap_delete");
                            }
                        });
                builder.setNegativeButton(AlbumTab.this.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Analytics.onEvent(context, "album_delete_popup_tap_cancel");
                                dialog.dismiss();
                            }
                        });

                confirmDialog = builder.create();
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            }
        });

        transferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(context, "album_edit_photograph_list_tap_sent_to_moon");
                // More than 50 selected shows a limit toast and sends nothing. Exactly 50 is
                // allowed.
                if (selectedViews.size() > 50) {
                    ToastHelper.createToastWithText(getContext(),
                            AlbumTab.this.getResources().getString(R.string.camera_gallery_select_max),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The connection is checked here on the click, and TransferTask fetches it
                    // again in onPreExecute.
                    RemoteClient remoteClient = DiscoveryRegistry.getInstance()
                            .getDiscovery(getContext(), 1000).getConnection();

                    if (remoteClient == null ||
                            !remoteClient.isConnected()) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
                        builder.setMessage(AlbumTab.this.getResources()
                                .getString(R.string.transmit_no_connection));
                        builder.setPositiveButton(AlbumTab.this.getResources()
                                        .getString(R.string.transmit_no_connection_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getContext(), DeviceListActivity.class);
                                        getContext().startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton(AlbumTab.this.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        CustomDialog alert = builder.create();
                        alert.setCancelable(false);
                        alert.show();
                    } else {
                        // A connected client with an empty selection does nothing.
                        if (selectedViews.size() > 0) {
                            HashMap<String, String> meta = new HashMap<String, String>();
                            meta.put("num", "" + selectedViews.size());
                            TransferTask task = new TransferTask();
                            // execute calls onPreExecute on this UI thread before returning, so
                            // the task copies the selection before this handler ends.
                            task.execute();
                            Analytics.onEvent(context, "album_edit_photograph_list_sent_number", meta);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts mode 1 on channel 3 and reports 1 through listener. The UI changes happen in the
     * constructor's subscriber.
     */
    private void setNormalMode() {
        eventBus.post(3, new SelectionMode(1));
        listener.onResult(1);
    }

    /**
     * Posts mode 0 on channel 3 and reports 2 through listener.
     */
    private void setEditMode() {
        eventBus.post(3, new SelectionMode(0));
        listener.onResult(2);
    }

    private void showNormalUi() {
        gridAdapter.setMode(1);
        gridAdapter.notifyDataSetChanged();

        // This branch only handles the empty case. updateEmptyState below also hides the
        // background again for a non-empty album.
        if (currentAlbum.getImages().size() == 0) {
            selectBtn.setEnabled(false);
            background.setVisibility(View.VISIBLE);
        } else {
            selectBtn.setEnabled(true);
        }
        showGridAndHideLoading();
        updateEmptyState();

        // The bottom padding drops to 0 because the selection bar is hidden. showEditUi sets it to
        // the bar's height.
        gridView.setPadding(gridView.getPaddingLeft(),
                gridView.getPaddingTop(),
                gridView.getPaddingRight(),
                0);
        selectBtn.setText(getResources().getText(R.string.camera_gallery_select));
        // Clearing here means every return to normal mode drops the selection, including after
        // each rescan and each delete.
        selectedViews.clear();
        hintText.setText(currentAlbum.getFileName());
        hintLayout.setEnabled(true);
        hintText.setEnabled(true);
        hintArrow.setVisibility(View.VISIBLE);
        selectionBar.setVisibility(View.GONE);
    }

    /**
     * Closes the album drop-down if it is open, hides the camera button, and turns the hint into a
     * count label that cannot be tapped.
     */
    private void showEditUi() {
        gridAdapter.setMode(0);
        gridAdapter.notifyDataSetChanged();

        if (albumListLayout.getVisibility() == View.VISIBLE) {
            albumListView.clearAnimation();
            albumListView.setAnimation(hideAlbumListAnim);
            hideAlbumListAnim.start();
        }

        openCameraBtn.setVisibility(View.GONE);
        gridView.setPadding(gridView.getPaddingLeft(),
                gridView.getPaddingTop(),
                gridView.getPaddingRight(),
                handleBarHeight);
        selectBtn.setText(getResources().getText(R.string.camera_gallery_cancel));
        hintText.setEnabled(false);
        hintText.setVisibility(View.VISIBLE);
        // For example, after a long press this shows prefix + 1 + suffix.
        hintText.setText(selectPrefix + selectedViews.size() + selectSuffix);
        hintLayout.setEnabled(false);
        hintArrow.setVisibility(View.GONE);
        selectionBar.setVisibility(View.VISIBLE);

        if (selectedViews.size() == 0) {
            deleteBtn.setEnabled(false);
            transferIcon.setEnabled(false);
            transferText.setEnabled(false);
            transferBtn.setEnabled(false);
        } else {
            deleteBtn.setEnabled(true);
            transferIcon.setEnabled(true);
            transferText.setEnabled(true);
            transferBtn.setEnabled(true);
        }
    }

    /**
     * Subscribes to AlbumManager.loadGalleryAsync for currentAlbum on the io scheduler and handles
     * the result on the main thread. That result step builds the grid adapter, binds the
     * listeners, and only then calls onStart. This order creates albumAdapter before loadAlbums
     * uses it.
     */
    private void loadDefaultAlbum() {
        Subscription loadSubscription =  AlbumManager.loadGalleryAsync(currentAlbum)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onAlbumLoaded((ImageFolder) o);
                    }

                    public void onAlbumLoaded(ImageFolder album) {
                        refreshGridAdapter();
                        bindListeners();
                        showGridAndHideLoading();
                        onStart();
                    }
                });
        subscriptions.add(loadSubscription);
    }

    private void updateEmptyState() {
        if (currentAlbum.getImages().size() == 0) {
            background.setVisibility(View.VISIBLE);
        } else {
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the grid a new adapter over currentAlbum's present image list and the shared selection
     * map.
     */
    private void refreshGridAdapter() {
        gridAdapter = new PhotoGridAdapter(getContext(), currentAlbum.getImages(),
                R.layout.gallery_grid_item, 150, 150, selectedViews, gridView);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Height in pixels of the default display, used to cap the album drop-down.
     */
    private int getScreenHeight() {
        return ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getHeight();
    }

    /**
     * Deletes on a plain thread, then on the main thread rereads the folder, rescans MediaStore,
     * rebuilds the grid and closes both dialogs. refreshGrid posts normal mode as part of that
     * rebuild.
     */
    private void deleteSelected() {
        deletingDialog = new LoadingDialog(getContext());
        deletingDialog.setMessage(getContext().getString(R.string.camera_gallery_deleting));
        deletingDialog.setCancelable(true);
        deletingDialog.show();
        // The count and the files are captured before the selection is cleared, so the toast
        // reports how many were removed and taps made meanwhile do not change what is deleted.
        final int deletedCount = selectedViews.size();
        final HashMap<String, View> toDelete = new HashMap<>(selectedViews);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the files are deleted off the UI thread; the selection, albumMap,
                // currentAlbum and the adapters change on the main thread.
                AlbumManager.deleteFiles(toDelete, getContext());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedViews.clear();
                        // currentAlbum's list is reread from its folder, and the rescan that
                        // follows keeps only rows whose file still exists. Deleted files therefore
                        // drop out of both.
                        currentAlbum.setImages(AlbumManager.listImagesIn(currentAlbum.getPath()));
                        albumAdapter.setAlbums(albumMap);
                        scanMediaStore();
                        refreshGrid();
                        deletingDialog.dismiss();
                        // Dismisses the confirm dialog left open by the delete button's positive
                        // action.
                        confirmDialog.dismiss();
                        ToastHelper.createToastWithText(getContext(),
                                deletedCount + AlbumTab.this.getResources().getString(R.string.camera_gallery_delete_completed),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Does its work on the subscribing scheduler, emits once and completes. Unlike scanMediaStore,
     * it replaces currentAlbum with the rebuilt folder of the same path, so the grid follows the
     * rescan.
     */
    private Observable<TreeMap> loadAlbumsObservable() {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribeAlbums((Subscriber) o);
            }

            public void subscribeAlbums(Subscriber<? super TreeMap> subscriber) {
                Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                Cursor externalCursor = getContext().getContentResolver()
                        .query(externalUri, null, null, null, null);
                // albumMap is cleared and refilled under its own lock because this runs on a
                // background scheduler while the main thread can rebuild the same map through
                // scanMediaStore after a delete.
                synchronized (albumMap) {
                    if (externalCursor != null) {
                        albumMap.clear();
                        while (externalCursor.moveToNext()) {
                            String path = externalCursor.getString(externalCursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            File imageFile = new File(path);
                            StringBuilder folderPath = new StringBuilder();
                            if (imageFile.exists()) {
                                // Derives the folder path the same way as scanMediaStore.
                                String[] parts = path.split("/");
                                for(int i = 1; i < parts.length - 1; i++) {
                                    folderPath.append("/" + parts[i]);
                                }

                                ImageFolder images = albumMap.get(folderPath.toString());
                                if (images == null) {
                                    // found a new folder
                                    images = new ImageFolder(folderPath.toString(),
                                            path, new ArrayList<String>());
                                    albumMap.put(folderPath.toString(), images);
                                }

                                images.setTitle(path);
                                images.getImages().add(0, path);
                            }
                        }
                    }
                }
                if (externalCursor != null) {
                    externalCursor.close();
                }
                // If the rescan built a folder at currentAlbum's path, that new object becomes
                // currentAlbum. Otherwise the old object is kept in the map, so the shown album
                // stays listed.
                ImageFolder album = albumMap.get(currentAlbum.getPath());
                if (album == null) {
                    albumMap.put(currentAlbum.getPath(), currentAlbum);
                } else {
                    currentAlbum  = album;
                }

                // The emitted value is the albumMap field itself. handleAlbums reads the field,
                // not its argument.
                subscriber.onNext(albumMap);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Dismisses loadingDialog 100 ms from now, after the 50 ms delayed show. Dialog.dismiss does
     * nothing on a dialog that is not showing, so the repeat calls made through showNormalUi have
     * no effect on it.
     */
    private void showGridAndHideLoading() {
        openCameraBtn.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 100);
    }

    /**
     * Public entry point for a full album rescan. It is called from onAlbumLoaded and onResume.
     */
    public void onStart() {
        loadAlbums();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, because the delayed show, the album pick and showGridAndHideLoading all
        // use it.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getResources().getString(R.string.loading_string));
        // The delay lets the tab attach before the dialog opens. initViews runs before
        // loadDefaultAlbum, which needs the views.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        }, 50);
        initViews();
        loadDefaultAlbum();
        DiscoveryRegistry.getInstance().getDiscovery(context, 1000).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so onResume can scroll back to it.
        lastScrollPosition = gridView.getFirstVisiblePosition();
        Analytics.onPageEnd("album_view");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return rescans the albums; before the first album load made the adapters,
        // loadDefaultAlbum does it.
        if (albumAdapter != null) {
            onStart();
        }
        // Restores the position saved in onPause. On the first resume it is 0.
        gridView.setSelection(lastScrollPosition);
        Analytics.onPageStart("album_view");
    }
    /**
     * Unsubscribing the composite stops the mode subscriber and any album load that is still
     * running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DiscoveryRegistry.getInstance().getDiscovery(context, 1000).removeListener(this);
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back in selection mode only leaves selection and reports it as handled (false). Before
        // the first mode event it counts as normal browsing.
        int currentMode = selectionMode == null ? 1 : selectionMode.getMode();
        if (currentMode == 0) {
            setNormalMode();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Event types other than the one handled here are ignored.
     */
    @Override
    public void onEvent(int eventType, Object data) {
        switch(eventType) {
            // On this event the transmit is cancelled and the transfer is treated as failed, on the
            // main thread.
            case 100007:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The client is fetched again on the main thread. The failure message is
                        // sent even when no client exists.
                        RemoteClient remoteClient = DiscoveryRegistry.getInstance()
                                .getDiscovery(getContext(),
                                1000).getConnection();
                        if (remoteClient != null) {
                            remoteClient.cancelTransmit();
                        }
                        Message msg = Message.obtain();
                        msg.what = msgTransferFailed;
                        messageHandler.sendMessage(msg);
                    }
                });
                break;
        }
    }
}
