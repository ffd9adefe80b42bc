/*
 * Shows the video files of a remote device's built-in storage, named "/mnt/internal_sd/", and of
 * its first external storage in two tabs, with sorting, pull-to-refresh, per-file play, rename and
 * delete actions, and a banner for the video the device reports as current. A refresh calls
 * requestStorageList, and the FileManageCallback replies drive the rest. onStorageList requests
 * the video list of the shown tab's storage. onVideoList fills moonVideos or externalVideos,
 * points currentVideos at the shown one, redraws it and requests server info, whose reply
 * highlights the matching row and updates the banner. storageMode, currentVideos, serverInfo and
 * updateState are shared by click handlers, reply callbacks and the sort threads; connection loss,
 * reported as discovery events or as error code -10000 in a reply, opens a single disconnect
 * dialog.
 */
package com.calnefen.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.MainActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.management.ManagementResponseHandler;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.controler.remote.management.ServerInfo;
import com.calnefen.controler.remote.management.StorageInfo;
import com.calnefen.controler.remote.management.VideoInfo;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;
import com.calnefen.file.util.SortUtils;
import com.calnefen.file.util.DisconnectCounter;
import com.calnefen.file.view.FileListAdapter;
import com.calnefen.file.view.PlayPopupWindow;
import com.calnefen.file.view.RecycleViewDivider;
import com.calnefen.file.view.RefreshHeader;
import com.calnefen.file.view.SortPopupWindow;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for title bar and banner views, as the DiscoveryListener through
 * onEvent, and as the sort popup's item listener through onItemClick. Polling starts in initViews
 * and stops in onDestroy, and FileManageCallback stays registered with the Dispatcher for the same
 * span.
 */
public class FileManageActivity extends BaseActivity implements View.OnClickListener, DiscoveryListener, SortPopupWindow.OnItemClickListener {
    private static final String TAG = FileManageActivity.class.getSimpleName();

    /**
     * Selects the shown tab and routes replies: storage and video list replies only redraw the tab
     * whose storage matches this value. Being static, it outlives a single activity instance.
     */
    private static int storageMode = 0; // 0: from moon, 1: from external
    /**
     * Loaded from the Dispatcher's saved sort order in initViews unless that is -1, stored back by
     * setSortMode and sent with every video list request.
     */
    public static int sortMode = 1; // 0: sort by time ,1: sort by name ,2: sort by size
    /**
     * Height given back to progressBar whenever storage figures are drawn; hideProgressBar
     * collapses the bar by setting its height to 0 instead of changing its visibility.
     */
    private int storageHeight = 0;
    /**
     * Base width for the free-space panel in both storage panel methods.
     */
    private int screenWidth = 0;
    private int bgImage1Width = 0;
    private int bgImage1Height = 0;
    private int bgImage2Width = 0;
    private int bgImage2Height = 0;

    /**
     * Last server status accepted by onServerInfo, null until the first reply. Rename and delete
     * compare its MD5 with the tapped video, and showVideoList shows the empty state while it is
     * null.
     */
    private ServerInfo serverInfo; // current playing video info
    private StorageInfo internalStorage; // builtin storage info
    /**
     * Rebuilt from storage list replies; updateExternalStorage and the external video request only
     * use the element at index 0.
     */
    private ArrayList<StorageInfo> externalStorages = new ArrayList<StorageInfo>(1); // external storage list
    /**
     * Points at moonVideos or externalVideos rather than a copy, so removing an entry in
     * onVideoDeleted or replacing one after a rename also changes that tab's cache. Volatile
     * because the sort threads reassign it off the main thread.
     */
    private volatile ArrayList<VideoInfo> currentVideos; // videos in current storage
    /**
     * Replaced by a new list on each video list reply for "/mnt/internal_sd/"; when empty,
     * switchStorage fetches again instead of showing cached rows.
     */
    private ArrayList<VideoInfo> moonVideos = new ArrayList<VideoInfo>(20);// videos in buildin storage
    /**
     * Filled from video list replies for any storage name other than the internal one.
     */
    private ArrayList<VideoInfo> externalVideos = new ArrayList<VideoInfo>(20); // videos in external storage

    /**
     * Discovery taken from DiscoveryRegistry; this activity listens on it from onCreate until
     * onDestroy.
     */
    private Discovery connector;
    /**
     * Sends requests to the device; their results come back through FileManageCallback rather than
     * as return values.
     */
    private RemoteManagementClient management;

    private FileManageCallback callback;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Animation playingAnimation;

    private TextView moonTab;
    private TextView externalTab;

    private ImageView menuButton;
    private ImageView refreshButton;
    private ImageView backButton;

    private View loadingView;
    private ImageView loadingProgress;

    private View progressPanel;
    private RelativeLayout progressBar;
    private TextView progressText;

    private RelativeLayout backgroundTip;

    private RelativeLayout playingBanner;
    private ImageView detailImage;
    private TextView detailName;
    private TextView detailState;
    private ImageView bannerJumpButton;
    /**
     * Bottom padding given to the list while the banner is visible and more than five videos are
     * listed.
     */
    private int controlBannerHeight;

    private RecyclerView fileList;
    private TextView bottomTip;
    private FileListAdapter fileAdapter;
    private PtrClassicFrameLayout refreshLayout;
    private RefreshHeader refreshHeader;
    private PtrHandler refreshHandler;

    /**
     * Kept so that showDisconnectDialog opens no second dialog while one is still showing.
     */
    private CustomDialog disconnectDialog;

    private SortPopupWindow sortPopup;
    private PlayPopupWindow actionPopup;

    /**
     * A play/pause tap on the banner sets this to 0; onServerInfo then drops one reply and sets it
     * back to 1, and further banner taps are ignored until that happens.
     */
    private volatile int updateState = 1; // 0, discard all status, 1, accept all status

    // set after a deletion: the next storage list reloads the storage info
    private boolean reloadPending = false;
    private boolean pendingPlay;

    /**
     * requestWindowFeature must run before setContentView, as Android requires; initViews runs
     * last because it looks up views of the layout set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NetworkUtils.setStatusBar(this, true, R.color.white);

        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);

        setContentView(R.layout.file_manage_activity_layout);

        // The listener added here is removed in onDestroy; connection events reach onEvent in
        // between.
        connector = DiscoveryRegistry.getInstance().getDiscovery(this, 1000);
        connector.addListener(this);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume goes back to the 2000 ms polling, after the video screen's faster one.
        management.setFastPolling(false);
        // Page timing starts here and ends in onPause, so each visit is counted per resume.
        Analytics.onPageStart("video_list_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd("video_list_view");
    }

    /**
     * Looks up and wires every view, loads sizes, registers the reply callback and starts polling,
     * then selects the built-in tab, which triggers the first refresh. It relies on the layout
     * already being set in onCreate.
     */
    private void initViews() {
        // init sort mode.
        int sort = Dispatcher.getInstance().getSortOrder();
        // -1 means no order was saved, so the static default of 1, sort by name, stays.
        if (sort != -1)
            sortMode = sort;

        storageHeight = getResources().getDimensionPixelSize(R.dimen.storage_height);
        bgImage1Width = getResources().getDimensionPixelSize(R.dimen.video_bg_image1_width);
        bgImage1Height = getResources().getDimensionPixelSize(R.dimen.video_bg_image1_height);
        bgImage2Width = getResources().getDimensionPixelSize(R.dimen.video_bg_image2_width);
        bgImage2Height = getResources().getDimensionPixelSize(R.dimen.video_bg_image2_height);

        // The worker is cast to RemoteManagementClient; the callback registered next receives its
        // replies until onDestroy removes it.
        management = (RemoteManagementClient) Dispatcher.getInstance().getWorker(3);
        callback = new FileManageCallback();
        Dispatcher.getInstance().addListener(callback);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.refresh_header);

        progressPanel = findViewById(R.id.video_progress_bar_panel);
        // Read once; both storage panels scale their width from this value.
        screenWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        progressText = (TextView) findViewById(R.id.video_progress_bar_txt);
        progressBar = (RelativeLayout) findViewById(R.id.video_progress_bar);
        // Sized here, then collapsed by hideProgressBar at the end of initViews; the storage panel
        // methods restore this height.
        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.height = storageHeight;
        progressBar.setLayoutParams(layoutParams);

        backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(this);
        moonTab = (TextView) findViewById(R.id.titlebar_from_moon_text);
        moonTab.setOnClickListener(this);
        externalTab = (TextView) findViewById(R.id.titlebar_from_external_text);
        externalTab.setOnClickListener(this);
        menuButton = (ImageView) findViewById(R.id.video_titlebar_menu_btn);
        menuButton.setOnClickListener(this);
        refreshButton = (ImageView) findViewById(R.id.video_titlebar_refresh_btn);
        refreshButton.setOnClickListener(this);

        backgroundTip = (RelativeLayout) findViewById(R.id.background_tip);

        bottomTip = (TextView) findViewById(R.id.bottom_tip);

        // Shared by the loading spinner and by the banner image after a play/pause tap; the linear
        // interpolator keeps its rate constant.
        playingAnimation = AnimationUtils.loadAnimation(this, R.anim.video_item_playing_anim);
        LinearInterpolator interpolator = new LinearInterpolator();
        playingAnimation.setInterpolator(interpolator);

        // --------------------- Init refresh layout --------------------- //
        refreshHeader = new RefreshHeader(this);
        // The header is also added as a UI handler, so it follows the pull states.
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);

        // Only onUIReset does work: it re-enables the buttons that onRefreshBegin disabled,
        // whichever reply or error path ended the refresh.
        refreshLayout.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public void onUIReset(PtrFrameLayout frame) {
                enableButtons();
            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {

            }
        });

        // checkCanDoRefresh allows a pull only when the list is at its top; onRefreshBegin posts
        // the work to the layout's queue, so it runs after the current callback returns.
        refreshHandler = new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                return checkCanRefresh(ptrFrameLayout, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout ptrFrameLayout) {
                ptrFrameLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // disable buttons
                        disableButtons();
                        // Starts the chain of storage list, video list and server info; tabs,
                        // refresh and sort stay disabled until the header resets or a reply
                        // handler calls enableButtons.
                        refreshVideoList();

                        Analytics.onEvent(FileManageActivity.this, "videolist_dragdown_refresh_number");
                    }
                });
            }

            boolean checkCanRefresh(PtrFrameLayout frame, View content, View header) {
                return !canChildScrollUp(content);
            }

            // Tells whether the content can still scroll upward. Below Ice Cream Sandwich an
            // AbsListView counts as scrolled when its first visible position is above 0 or its
            // first child's top lies above the top padding, and any other view when scrollY is
            // positive; later versions use canScrollVertically(-1), where -1 means upward.
            // Example: first visible position 0 and a first child top equal to the padding give
            // false, so a pull is allowed.
            boolean canChildScrollUp(View targetView) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if ((targetView instanceof AbsListView)) {
                        AbsListView absListView = (AbsListView) targetView;
                        return absListView.getChildCount() > 0 &&
                                ((absListView.getFirstVisiblePosition() > 0) || (absListView.getChildAt(0)
                                .getTop() < absListView.getPaddingTop()));
                    } else {
                        return targetView.getScrollY() > 0;
                    }
                }
                return targetView.canScrollVertically(-1);
            }
        };
        refreshLayout.setPtrHandler(refreshHandler);

        // ------------------------- Init recycle view------------------------- //
        fileList = (RecyclerView) findViewById(R.id.file_list_view);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list; rows arrive later through setData.
        fileAdapter = new FileListAdapter(this, new ArrayList<VideoInfo>(0), fileList);
        fileAdapter.setOnItemClickListener(new FileListAdapter.FileItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The volatile field is read once, so the position is resolved against one list
                // even if a sort thread swaps currentVideos meanwhile.
                ArrayList<VideoInfo> adapterVideos = currentVideos;

                if (adapterVideos != null && adapterVideos.size() > 0) {
                    // The position is used as an index into this snapshot, which matches the rows
                    // as long as the adapter shows the same list.
                    final VideoInfo video = adapterVideos.get(position);

                    if (video != null) {
                        // A new action popup is built on every tap; the listener set after showing
                        // it decides what each button does for this video.
                        actionPopup = new PlayPopupWindow(FileManageActivity.this);
                        actionPopup.setOnItemClickListener(FileManageActivity.this);
                        actionPopup.showAtLocation(view.getRootView(), Gravity.BOTTOM, 0, 0);
                        actionPopup.setOnItemClickListener(new SortPopupWindow.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v) {
                                // Every case ends with break, so the popup is dismissed below in
                                // all branches, including when rename or delete is refused.
                                switch (v.getId()) {
                                    case R.id.play_in_the_moon:
                                        // play video in the MOON
                                        management.playVideo(video.path);
                                        // The outcome comes back through onVideoPlayed; the banner
                                        // changes only on a later server info reply.
                                        Analytics.onEvent(FileManageActivity.this, "videolist_tap_play_on_moon");
                                        break;
                                    case R.id.file_name_rename:
                                        // rename video file
                                        // no server info yet means no video is known to be playing
                                        synchronized (FileManageActivity.this) {
                                            // The playing file is recognised by MD5; the break
                                            // inside the synchronized block leaves the switch,
                                            // releasing the lock, and no rename starts.
                                            if (serverInfo != null && serverInfo.MD5.equals(video.MD5)) {
                                                ToastHelper.createToastWithText(FileManageActivity.this,
                                                        getResources().getString(R.string.cannot_rename_playing_file), Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                        }
                                        // The name is read from currentVideos at the same
                                        // position; a null or empty name blocks the rename with a
                                        // toast.
                                        if (currentVideos != null && currentVideos.size() > 0) {
                                            String s = currentVideos.get(position).name;
                                            if (TextUtils.isEmpty(s)) {
                                                ToastHelper.createToastWithResId(FileManageActivity.this,
                                                        R.string.file_name_can_not_be_rename, Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                        }

                                        Intent renameIntent = new Intent(FileManageActivity.this, FileRenameActivity.class);
                                        // Request code 2, the index and the VideoInfo go to
                                        // FileRenameActivity; onActivityResult reads the same keys
                                        // back to replace the row.
                                        renameIntent.putExtra("file_index", position);
                                        renameIntent.putExtra("file_item", video);
                                        startActivityForResult(renameIntent, 2);
                                        Analytics.onEvent(FileManageActivity.this, "videolist_tap_rename");
                                        break;
                                    case R.id.btn_delete:
                                        Analytics.onEvent(FileManageActivity.this, "videolist_tap_delete");
                                        // show deletion confirm dialog
                                        synchronized (FileManageActivity.this) {
                                            // Same MD5 guard as rename: the playing file cannot be
                                            // deleted, and the break leaves the switch.
                                            if (serverInfo != null && serverInfo.MD5.equals(video.MD5)) { // clicking when video is playing
                                                ToastHelper.createToastWithText(FileManageActivity.this,
                                                        getResources().getString(R.string.cannot_delete_playing_file), Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                        }
                                        // clicking delete a non-playing video

                                        showDeleteConfirm(video.path, video.name);

                                        break;
                                    default:
                                        break;
                                }

                                // dismiss the action popup window when click any items
                                actionPopup.dismiss();

                            }
                        });
                    }

                    // Counted for every tap on a non-empty list, including a row whose VideoInfo
                    // is null.
                    Analytics.onEvent(FileManageActivity.this, "videolist_tap_video_list_item");
                }
            }

        });

        fileList.setAdapter(fileAdapter);
        fileList.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL));

        controlBannerHeight = getResources().getDimensionPixelSize(R.dimen.video_control_banner);

        playingBanner = (RelativeLayout) findViewById(R.id.video_playing_banner);
        // Touches that the banner's child buttons do not handle are consumed here, so they go no
        // further.
        playingBanner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        detailImage = (ImageView) findViewById(R.id.video_detail_image);
        detailImage.setOnClickListener(this);
        detailName = (TextView) findViewById(R.id.video_detail_name);
        detailState = (TextView) findViewById(R.id.video_detail_state);
        bannerJumpButton = (ImageView) findViewById(R.id.video_banner_jump);
        bannerJumpButton.setOnClickListener(this);

        loadingView = findViewById(R.id.video_loading);
        loadingProgress = (ImageView) findViewById(R.id.video_loading_progress);

        // Polling runs from here until onDestroy calls stopPolling.
        management.startPolling();

        // The order matters: the bar is collapsed and the spinner shown before switchStorage(0),
        // which finds the built-in list empty, skips the empty state because loading is visible,
        // and calls autoRefresh to fetch data.
        hideProgressBar();
        // show loading first
        showLoading();
        // default show the video in moon first
        switchStorage(0);
    }

    /**
     * Collapses the storage bar through zero height rather than visibility, so the panel methods
     * show it again just by restoring storageHeight.
     */
    private void hideProgressBar() {
        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.height = 0;
        progressBar.setLayoutParams(layoutParams);
    }

    /**
     * Starts the spinner only when the view goes from GONE to VISIBLE, so repeated calls don't
     * restart it; an INVISIBLE view is left as it is.
     */
    private void showLoading() {
        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
            if (playingAnimation == null) {
                playingAnimation = AnimationUtils.loadAnimation(this, R.anim.video_item_playing_anim);
            }
            loadingProgress.startAnimation(playingAnimation);
        }
    }

    /**
     * Only a VISIBLE loading view is hidden; the animation stays set on the spinner image.
     */
    private void hideLoading() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable confirm dialog with the video name put into its message by
     * String.format; only the positive button sends deleteVideo(path), and the outcome arrives in
     * onVideoDeleted.
     */
    private void showDeleteConfirm(final String path, String videoName) {
        String msg = String.format(getResources().getString(R.string.delete_video_confirm), videoName);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);

        builder.setTitle(R.string.delete_file_warning).setMessage(msg).setPositiveButton(R.string.video_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                management.deleteVideo(path);

                Analytics.onEvent(FileManageActivity.this, "videolist_tap_delete");
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reload entry point for the pull handler; the reply goes to onStorageList, which asks for the
     * video list of the shown tab.
     */
    private void refreshVideoList() {
        management.requestStorageList();
    }

    /**
     * Undoes the registrations made in onCreate and initViews: the reply callback, the polling and
     * the discovery listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Dispatcher.getInstance().removeListener(callback);
        management.stopPolling();
        connector.removeListener(this);
    }


    /**
     * Handles the rename result with request code 2: the returned VideoInfo replaces the entry at
     * the returned index of currentVideos. The catch absorbs an index that no longer fits or a
     * null list, for example after a reload or tab switch, and the adapter is redrawn either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    int index = data.getIntExtra("file_index", -1);
                    if (index != -1) {
                        VideoInfo video = data.getParcelableExtra("file_item");
                        if (video != null) {
                            try {
                                currentVideos.set(index, video);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (fileAdapter != null) {
                        fileAdapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Dispatches clicks by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.titlebar_left_btn:
                finish();
                break;

            case R.id.video_detail_image:
                Analytics.onEvent(this, "videolist_tabbar_play");
                // Ignored until server info has arrived and while an earlier play/pause tap is
                // still waiting for its reply to be dropped.
                if (serverInfo != null && updateState != 0) {
                    detailImage.setImageDrawable(getResources().getDrawable(R.drawable.loading_icon_blue_bg));
                    // The loading icon is set at once and its animation started 50 ms later
                    // through the application's main handler; showPlayingBanner clears it when the
                    // next banner redraw happens.
                    ControlerApplication.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            detailImage.startAnimation(playingAnimation);
                        }
                    }, 50);

                    // Status 1 and -1 send pause and 0 sends play; for any other value no command
                    // is sent, yet updateState is still set to 0.
                    switch (serverInfo.playStatus) {
                        case -1:
                        case 1://pause
                            management.pauseVideo(serverInfo.path);
                            break;
                        case 0://play
                            management.playVideo(serverInfo.path);
                            break;
                        default:
                            break;
                    }

                    // Makes onServerInfo drop the next reply and blocks further taps here until
                    // that happens.
                    updateState = 0;
                }
                break;

            case R.id.video_banner_jump:
                Analytics.onEvent(this, "videolist_tabbar_play_view");
                // Opens the control screen with the current serverInfo as extra "init_server"; it
                // is null when no status has arrived yet.
                Intent intent = new Intent(this, VideoControlActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("init_server", serverInfo);
                intent.putExtras(bundle);
                startActivity(intent);
                Analytics.onEvent(this, "videolist_tabbar_play_view");
                break;

            case R.id.titlebar_from_moon_text:
                // A tap on the tab already shown does nothing. Otherwise currentVideos is pointed
                // at the cached list first, and server info is requested so that the playing row
                // is highlighted again after switchStorage clears the highlight.
                if (storageMode != 0) {
                    currentVideos = moonVideos;
                    hideProgressBar();
                    management.requestServerInfo();
                    switchStorage(0);
                }
                break;

            case R.id.titlebar_from_external_text:
                if (storageMode != 1) {
                    currentVideos = externalVideos;
                    hideProgressBar();
                    management.requestServerInfo();
                    switchStorage(1);

                    Analytics.onEvent(this, "videolist_tap_external_storage");
                }
                break;

            case R.id.video_titlebar_refresh_btn:
                // Scrolls to the top before autoRefresh, which runs the same onRefreshBegin path
                // as a manual pull.
                fileList.scrollToPosition(0);
                refreshLayout.autoRefresh();

                Analytics.onEvent(this, "videolist_tap_refresh");
                break;

            case R.id.video_titlebar_menu_btn:
                // A new sort popup is built each time with the current mode; its choice comes back
                // in onItemClick, which dismisses it.
                sortPopup = new SortPopupWindow(this, sortMode);
                sortPopup.setOnItemClickListener(this);
                sortPopup.showAtLocation(view.getRootView(), Gravity.BOTTOM, 0, 0);

                Analytics.onEvent(this, "videolist_tap_sort");
                break;
        }
    }

    /**
     * Applies the chosen sort. Each branch shows a loading dialog and saves the mode, then on a
     * new thread stores SortUtils' result for each non-empty list on its storage object, points
     * currentVideos at the shown tab's list and posts the redraw to the main handler. The branches
     * differ only in the sort function and mode: 1 name, 0 time, 2 size.
     */
    @Override
    public void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.file_name_sort:
                final LoadingDialog nameDialog = new LoadingDialog(this);
                nameDialog.show();
                setSortMode(1);

                // Sorting runs off the main thread; views are touched only in the runnable posted
                // to the main handler, as Android requires.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Built-in videos are sorted only once internalStorage is known; the
                        // result is stored on that storage object.
                        if (moonVideos != null && moonVideos.size() > 0 && internalStorage != null) {
                            internalStorage.videoInfoArrayList = SortUtils.sortByName(moonVideos);
                        }

                        if (externalVideos != null && externalVideos.size() > 0 &&
                                externalStorages != null && externalStorages.size() > 0) {
                            externalStorages.get(0).videoInfoArrayList = SortUtils.sortByName(externalVideos);
                        }

                        // currentVideos is set to the cached list of the shown tab, which setData
                        // then displays.
                        if (storageMode == 0) {
                            currentVideos = moonVideos;
                        } else {
                            currentVideos = externalVideos;
                        }
                        ControlerApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fileAdapter != null) {
                                    fileAdapter.setData(currentVideos);
                                }
                                // Rows may have moved, so the playing index is looked up again
                                // before the dialog is dismissed.
                                FileManageActivity.this.highlightPlayingItem(serverInfo, currentVideos);
                                nameDialog.dismiss();
                            }
                        });


                    }
                }).start();

                break;

            case R.id.time_sort:
                final LoadingDialog timeDialog = new LoadingDialog(this);
                timeDialog.show();
                // Mode 0 is sort by time; the thread below matches the name branch except for
                // SortUtils.sortByTime.
                setSortMode(0);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (moonVideos != null && moonVideos.size() > 0 && internalStorage != null) {
                            internalStorage.videoInfoArrayList = SortUtils.sortByTime(moonVideos);
                        }

                        if (externalVideos != null && externalVideos.size() > 0 &&
                                externalStorages != null && externalStorages.size() > 0) {
                            externalStorages.get(0).videoInfoArrayList = SortUtils.sortByTime(externalVideos);
                        }
                        if (storageMode == 0) {
                            currentVideos = moonVideos;
                        } else {
                            currentVideos = externalVideos;
                        }
                        ControlerApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fileAdapter != null) {
                                    fileAdapter.setData(currentVideos);
                                }
                                FileManageActivity.this.highlightPlayingItem(serverInfo, currentVideos);
                                timeDialog.dismiss();
                            }
                        });

                    }
                }).start();


                break;

            case R.id.size_sort:
                final LoadingDialog sizeDialog = new LoadingDialog(this);
                sizeDialog.show();
                // Mode 2 is sort by size; the thread matches the other branches except for
                // SortUtils.sortBySize.
                setSortMode(2);

                // a thread to run asynchronous sorting
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // sort moon
                        if (moonVideos != null && moonVideos.size() > 0 && internalStorage != null) {
                            internalStorage.videoInfoArrayList = SortUtils.sortBySize(moonVideos);
                        }

                        // sort external
                        if (externalVideos != null && externalVideos.size() > 0 &&
                                externalStorages != null && externalStorages.size() > 0) {
                            externalStorages.get(0).videoInfoArrayList = SortUtils.sortBySize(externalVideos);
                        }

                        if (storageMode == 0) {
                            currentVideos = moonVideos;
                        } else {
                            currentVideos = externalVideos;
                        }

                        // do ui update
                        ControlerApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fileAdapter != null) {
                                    fileAdapter.setData(currentVideos);
                                }

                                FileManageActivity.this.highlightPlayingItem(serverInfo, currentVideos);
                                sizeDialog.dismiss();
                            }
                        });

                    }
                }).start();

                break;
        }

        // Runs right after the thread starts, so the popup closes before sorting ends; the loading
        // dialog stays until the posted runnable dismisses it.
        sortPopup.dismiss();
    }

    /**
     * Keeps the mode in the static field for the next video list request and in the Dispatcher,
     * from which initViews reads it back.
     */
    private void setSortMode(int mode) {
        sortMode = mode;
        Dispatcher.getInstance().setSortOrder(mode);
    }

    /**
     * param mode: from moon OR external storage
     */
    private void switchStorage(int mode) {
        // A mode other than 0 or 1 only sets storageMode and hides the tip. For an empty cached
        // list the tab gets the empty state and autoRefresh fetches data; on the built-in tab the
        // empty state is skipped while the loading view is visible, as on first start.
        backgroundTip.setVisibility(View.GONE);

        storageMode = mode;

        if (storageMode == 0) {
            // from moon
            moonTab.setSelected(true);
            externalTab.setSelected(false);

            if (moonVideos == null || moonVideos.size() == 0) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    showEmptyState();
                    hideProgressBar();
                }
                refreshLayout.autoRefresh();
            } else {
                currentVideos = moonVideos;

                // update progress bar
                updateStoragePanel(internalStorage);
                // update video list UI
                showVideoList(currentVideos);

                // The old highlight and animation are cleared; the row is highlighted again when
                // the server info requested by the tab click arrives.
                fileAdapter.setPlayingIndex(-1);

                fileAdapter.stopPlayingAnimation();
                fileAdapter.setPlayingView(null);
            }

        } else if (storageMode == 1) {
            // from external storage
            moonTab.setSelected(false);
            externalTab.setSelected(true);

            if (externalVideos == null || externalVideos.size() == 0) {
                showEmptyState();
                hideProgressBar();
                refreshLayout.autoRefresh();
            } else {
                currentVideos = externalVideos;
                // update progress bar
                updateExternalStorage(externalStorages);
                // update video list UI
                showVideoList(currentVideos);

                // Same highlight reset as in the built-in branch.
                fileAdapter.setPlayingIndex(-1);

                fileAdapter.stopPlayingAnimation();
                fileAdapter.setPlayingView(null);
            }
        }

    }

    /**
     * While no server info has been accepted, the empty state appears even if videos were passed.
     * Otherwise the tip and spinner are hidden, the refresh ended, the buttons enabled and the
     * rows set; padding is recomputed in both cases.
     */
    private void showVideoList(ArrayList<VideoInfo> videos) {
        if (serverInfo == null) {
            showEmptyState();
        } else {

            if (backgroundTip != null && backgroundTip.getVisibility() == View.VISIBLE) {
                backgroundTip.setVisibility(View.GONE);
            }
            hideLoading();
            bottomTip.setText(getResources().getString(R.string.video_no_more));

            refreshLayout.refreshComplete();
            enableButtons();

            fileAdapter.setData(videos);
            fileAdapter.notifyDataSetChanged();
        }

        updateListPadding();
    }

    /**
     * Clears the rows, padding, progress panel width and text, then shows the tip text and image
     * of the current tab at their own sizes and ends a running refresh. For a storageMode other
     * than 0 or 1, the tip text and image are null and the image size is 0.
     */
    private void showEmptyState() {
        fileList.setPadding(0, 0, 0, 0);

        ViewGroup.LayoutParams layoutParams = progressPanel.getLayoutParams();
        layoutParams.width = 0;
        progressPanel.setLayoutParams(layoutParams);
        progressText.setText("");

        fileAdapter.clear();

        String tip = null;
        TextView tipTxt = (TextView) findViewById(R.id.background_tip_text);
        ImageView tipImg = (ImageView) findViewById(R.id.background_tip_img);
        Drawable image = null;
        int height = 0;
        int width = 0;

        if (storageMode == 0) {
            tip = getResources().getString(R.string.video_background_tip_internal);
            image = getResources().getDrawable(R.drawable.no_video);
            height = bgImage1Height;
            width = bgImage1Width;
            refreshLayout.refreshComplete();
            enableButtons();
        } else if (storageMode == 1) {
            tip = getResources().getString(R.string.video_background_tip_external);
            image = getResources().getDrawable(R.drawable.no_connect_out_device);
            height = bgImage2Height;
            width = bgImage2Width;
            refreshLayout.refreshComplete();
            enableButtons();
        }

        tipTxt.setText(tip);
        ViewGroup.LayoutParams layoutParams1 = tipImg.getLayoutParams();
        layoutParams1.width = width;
        layoutParams1.height = height;

        tipImg.setLayoutParams(layoutParams1);
        tipImg.setImageDrawable(image);
        backgroundTip.setVisibility(View.VISIBLE);

        // The bottom text is cleared and the bar collapsed, so no storage figures remain under the
        // empty tip.
        bottomTip.setText("");
        hideProgressBar();
    }

    /**
     * Adds bottom padding equal to the banner height only while the banner is visible and more
     * than five videos are listed; with the banner visible and five or fewer videos, the padding
     * is left as it was. Example: six videos and a visible banner give bottom padding
     * controlBannerHeight, while no videos or a hidden banner give zero on all sides.
     */
    private void updateListPadding() {

        if (currentVideos != null && currentVideos.size() != 0) {
            if (isBannerVisible()) {
                if (currentVideos != null && currentVideos.size() > 5)
                    fileList.setPadding(fileList.getPaddingLeft(), fileList.getPaddingTop(),
                            fileList.getPaddingRight(), controlBannerHeight);
            } else {
                fileList.setPadding(0, 0, 0, 0);
            }
        } else {
            fileList.setPadding(0, 0, 0, 0);
        }
    }

    private boolean isBannerVisible() {
        return playingBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Blocks tab switches, refresh and sort while a refresh runs; the back button stays enabled.
     */
    private void disableButtons() {
        moonTab.setEnabled(false);
        externalTab.setEnabled(false);
        refreshButton.setEnabled(false);
        menuButton.setEnabled(false);
    }

    private void enableButtons() {
        moonTab.setEnabled(true);
        externalTab.setEnabled(true);
        refreshButton.setEnabled(true);
        menuButton.setEnabled(true);
    }

    /**
     * Called from onServerInfo before the field is replaced, so this.serverInfo is the previous
     * status and the parameter the new one; on the first reply both are the same object. The same
     * MD5 with no selected row and a status other than 2 or 3 re-highlights, or, for an empty MD5,
     * hides the banner and returns. A changed MD5 re-highlights; then an empty MD5 hides the
     * banner, otherwise the banner is redrawn if the video or status changed or the banner is
     * hidden.
     */
    private void updatePlayingVideo(ArrayList<VideoInfo> list, ServerInfo serverInfo) {
        if (this.serverInfo == null) {
            this.serverInfo = serverInfo;
            if (this.serverInfo == null) {
                return;
            }
        }
        // same video as before, nothing selected and play status neither 2 nor 3
        if (serverInfo.MD5.equals(this.serverInfo.MD5)) {
            if (fileAdapter.getSelectedIndex() == -1) {
                if (serverInfo.playStatus != 2
                        && serverInfo.playStatus != 3) {
                    if (!"".equals(serverInfo.MD5)) {
                        // high light playing item
                        highlightPlayingItem(serverInfo, list);
                    } else {
                        // no video is playing
                        playingBanner.setVisibility(View.GONE); // hide banner
                        updateListPadding();

                        return;
                    }
                }
            }
        }

        if (!serverInfo.MD5.equals(this.serverInfo.MD5)) {
            highlightPlayingItem(serverInfo, list);
        }

        if ("".equals(serverInfo.MD5)) {
            playingBanner.setVisibility(View.GONE); // hide banner
            updateListPadding();
        } else {

            // playing video or its status changed
            if (!this.serverInfo.MD5.equals(serverInfo.MD5) || this.serverInfo.playStatus != serverInfo.playStatus)
                showPlayingBanner(serverInfo);

            if (!isBannerVisible())
                showPlayingBanner(serverInfo);
        }
    }

    /**
     * Shows the banner if hidden, re-padding the list, then sets the name, state text and icon by
     * playStatus: -1 cannot play; 0 paused, with a play icon and the list animation stopped; 1
     * playing, with a pause icon and the animation started; 2 and 3 hide the banner again. A null
     * status hides the banner.
     */
    private void showPlayingBanner(ServerInfo serverInfo) {
        if (serverInfo != null) {
            if (playingBanner.getVisibility() == View.GONE) {
                playingBanner.setVisibility(View.VISIBLE); // show banner
                updateListPadding();
            }

            detailName.setText(serverInfo.name);
            detailName.requestFocus();

            String state = "";
            Drawable image = getResources().getDrawable(R.drawable.play_icon_blue_bg);

            switch (serverInfo.playStatus) {
                case -1://can't play status
                    state = getResources().getString(R.string.video_banner_cant_play);
                    image = getResources().getDrawable(R.drawable.unplay_icon_blue_bg);
                    break;

                case 0://pause status
                    image = getResources().getDrawable(R.drawable.play_icon_blue_bg);

                    fileAdapter.stopPlayingAnimation();
                    state = getResources().getString(R.string.video_banner_pause);
                    break;

                case 1://playing status
                    state = getResources().getString(R.string.video_banner_playing);
                    fileAdapter.startPlayingAnimation();
                    image = getResources().getDrawable(R.drawable.pause_icon_blue_bg);
                    break;

                case 2:

                case 3:
                    playingBanner.setVisibility(View.GONE); // hide banner
                    updateListPadding();
                    break;

                default:
                    break;
            }

            detailState.setText(state);

            // Removes the spinner that a play/pause tap started on this image before the new icon
            // is set.
            detailImage.clearAnimation();
            detailImage.setImageDrawable(image);

            // A marquee only scrolls on a focused or selected TextView, so focus is requested
            // again while playing; other states truncate the middle of the name.
            if (serverInfo.playStatus == 1) {
                if (detailName.getEllipsize() != TextUtils.TruncateAt.MARQUEE) {
                    detailName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                }
                detailName.requestFocus();
            } else {
                detailName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }

        } else {
            playingBanner.setVisibility(View.GONE); // hide banner
            updateListPadding();
        }

    }

    /**
     * Scans in list order and gives the adapter the index of the first video whose MD5 equals the
     * server's, or -1 when none matches. Example: for the list x, y, z with serverInfo's MD5 equal
     * to y's, setPlayingIndex receives 1.
     */
    public void highlightPlayingItem(ServerInfo serverInfo, ArrayList<VideoInfo> list) {
        if (list != null) {
            int i = 0;
            for (VideoInfo video : list) {
                // The first video whose MD5 matches is highlighted. A null list leaves the current
                // highlight as it is; without server info nothing is highlighted.
                if (serverInfo != null && video.MD5.equals(serverInfo.MD5)) {

                    fileAdapter.setPlayingIndex(i);
                    return;
                }
                i++;
            }

            // playing video is not in this list
            fileAdapter.setPlayingIndex(-1);
        }


    }

    // update built-in storage use progress
    private void updateStoragePanel(StorageInfo info) {
        // Nothing is drawn when the tab has no videos or the total is unknown or zero; the bar
        // then keeps its current size.
        if (currentVideos == null || currentVideos.size() == 0) {
            return;
        }
        if (info == null || info.total == 0) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.height = storageHeight;
        progressBar.setLayoutParams(layoutParams);
        // The storage whose figures are shown is also registered with the client.
        management.setCurrentStorage(info);
        ViewGroup.LayoutParams layoutParams1 = progressPanel.getLayoutParams();

        // The panel width is the free share of the screen width, computed on ints cut toward zero.
        // Example: screenWidth 1080, used 12.7 and total 29.9 become 12 and 29, so the width is
        // 1080 - 12960 / 29 = 1080 - 446 = 634. A total between 0 and 1 cuts to 0 and gives the
        // full width.
        if ((int) info.total != 0) {
            layoutParams1.width = screenWidth - (screenWidth * (int) info.used) / ((int) info.total);
        } else {
            layoutParams1.width = screenWidth;
        }

        progressPanel.setLayoutParams(layoutParams1);

        String detailFormat = getResources().getString(R.string.storage_panel_detail);

        String usedStr = "0";
        String restStr = "0";

        // The float text is split at its last dot into a prefix and a postfix that starts with the
        // dot; a postfix longer than three characters is cut to the dot and two digits, without
        // rounding. Example: 12.345 becomes "12" and ".345", then "12.34", while 12.0 stays
        // "12.0". A zero value keeps "0".
        if (info.used != 0) {
            usedStr = String.valueOf(info.used);
            int dotLocation = usedStr.lastIndexOf(".");
            String postfix = usedStr.substring(dotLocation);
            String prefix = usedStr.substring(0, dotLocation);


            if (dotLocation != 0) {
                if (postfix.length() > 3) {
                    postfix = postfix.substring(0, 3);
                } else if (postfix.length() == 1) {
                    postfix += "0";
                }
            }

            usedStr = prefix + postfix;
        }

        // The free figure is total minus used, formatted the same way; both values go into the
        // panel text with a G suffix.
        if (info.total != 0) {
            restStr = String.valueOf(info.total - info.used);
            int dotLocation = restStr.lastIndexOf(".");
            String postfix = restStr.substring(dotLocation);
            String prefix = restStr.substring(0, dotLocation);


            if (dotLocation != 0) {
                if (postfix.length() > 3) {
                    postfix = postfix.substring(0, 3);
                } else if (postfix.length() == 1) {
                    postfix += "0";
                }
            }

            restStr = prefix + postfix;
        }

        progressText.setText(String.format(detailFormat, usedStr + "G", restStr + "G"));


    }

    /**
     * Draws the bar for the external tab from the first list entry only, wrapped in a new
     * StorageInfo named "external" that is registered with the client. An empty or null list shows
     * the empty state instead, and currentVideos is not checked here.
     */
    private void updateExternalStorage(ArrayList<StorageInfo> list) {

        if (list == null || list.size() <= 0) {
            showEmptyState();
            return;
        }


        float usedStorage = 0f;
        float totalStorage = 0f;

        // only the first external storage is counted
        usedStorage += list.get(0).used;
        totalStorage += list.get(0).total;

        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.height = storageHeight;
        progressBar.setLayoutParams(layoutParams);

        StorageInfo info = new StorageInfo();
        info.name = "external";
        info.total = totalStorage;
        info.used = usedStorage;

        management.setCurrentStorage(info);
        ViewGroup.LayoutParams layoutParams1 = progressPanel.getLayoutParams();
        // When the total cuts to 0, the panel keeps its previous width. Otherwise the width is
        // computed as in updateStoragePanel: screenWidth 720, used 3.5 and total 14.8 become 3 and
        // 14, giving 720 - 2160 / 14 = 720 - 154 = 566.
        if ((int) info.total != 0) {
            layoutParams1.width = screenWidth - (screenWidth * (int) info.used) / ((int) info.total);
        }

        progressPanel.setLayoutParams(layoutParams1);

        String detailFormat = getResources().getString(R.string.storage_panel_detail);

        String usedStr = "0";
        String restStr = "0";

        // The same two-decimal cut as in updateStoragePanel: 3.5 stays "3.5", and 7.125 becomes
        // "7.12".
        if (info.used != 0) {
            usedStr = String.valueOf(info.used);

            int dotLocation = usedStr.lastIndexOf(".");
            String postfix = usedStr.substring(dotLocation);
            String prefix = usedStr.substring(0, dotLocation);


            if (dotLocation != 0) {
                if (postfix.length() > 3) {
                    postfix = postfix.substring(0, 3);
                } else if (postfix.length() == 1) {
                    postfix += "0";
                }
            }

            usedStr = prefix + postfix;
        }

        if (info.total != 0) {
            restStr = String.valueOf(info.total - info.used);

            int dotLocation = restStr.lastIndexOf(".");
            String postfix = restStr.substring(dotLocation);
            String prefix = restStr.substring(0, dotLocation);


            if (dotLocation != 0) {
                if (postfix.length() > 3) {
                    postfix = postfix.substring(0, 3);
                } else if (postfix.length() == 1) {
                    postfix += "0";
                }
            }

            restStr = prefix + postfix;
        }

        progressText.setText(String.format(detailFormat, usedStr + "G", restStr + "G"));


    }

    /**
     * Opens at most one dialog at a time; each new one counts a disconnect in
     * DisconnectCounter.count, logs the count and closes the remote link through the Dispatcher at
     * once, before the user chooses.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog == null || !disconnectDialog.isShowing()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);

            builder.setTitle(R.string.dialog_tips_title).setMessage(R.string.dialog_tips_no_connection_msg).setPositiveButton(R.string.camera_gallery_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirm goes to the device list with need_clear_top, disconnects and
                    // finishes this screen.
                    Intent intent = new Intent(FileManageActivity.this, DeviceListActivity.class);
                    intent.putExtra("need_clear_top", true);
                    startActivity(intent);
                    dialog.dismiss();
                    management.disconnect();
                    finish();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes
                    // activities above an existing MainActivity in the task, and then disconnects.
                    Intent intent = new Intent(FileManageActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    dialog.dismiss();
                    management.disconnect();
                }
            });

            disconnectDialog = builder.create();
            disconnectDialog.setCancelable(false);
            disconnectDialog.show();

            DisconnectCounter.count++;
            Analytics.onEvent(this, "timeout_disconnect_number", String.valueOf(DisconnectCounter.count));

            Dispatcher.getInstance().closeRemote();
        }

    }


    /**
     * Only event codes 100003 and 100007 are handled, both by opening the disconnect dialog; other
     * codes are ignored.
     */
    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case 100003:
            case 100007:
                // pop up a dialog
                showDisconnectDialog();
                break;
        }
    }


    /**
     * Receives the replies to the client's requests and applies them to the activity's shared
     * state and views.
     */
    private class FileManageCallback extends ManagementResponseHandler {
        /**
         * Null replies are ignored. While updateState is 0, one reply is dropped and the state set
         * back to 1. Otherwise a non-playing status stops the list animation 100 ms later, the row
         * and banner are updated against the previous status, the new status is stored and handed
         * to the client, and a changed playStatus redraws the banner once more. Example: after a
         * pause tap the next reply is dropped and the one after it updates the banner.
         */
        @Override
        public void onServerInfo(int errorCode, ServerInfo serverInfo) {
            if (serverInfo != null) {
                if (updateState == 1) {
                    if (serverInfo.playStatus != 1) {
                        if (fileAdapter != null)
                            ControlerApplication.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fileAdapter.stopPlayingAnimation();
                                }
                            }, 100);

                    }
                    // Must run before the field is replaced, because updatePlayingVideo compares
                    // the new status with the stored one.
                    updatePlayingVideo(currentVideos, serverInfo);

                    ServerInfo lastServer = FileManageActivity.this.serverInfo;
                    FileManageActivity.this.serverInfo = serverInfo;
                    management.setServerInfo(FileManageActivity.this.serverInfo);

                    if (lastServer != null && lastServer.playStatus != serverInfo.playStatus) {
                        showPlayingBanner(FileManageActivity.this.serverInfo);
                    }
                } else {
                    updateState = 1;
                }
            }
        }

        /**
         * Error -10000 ends a running refresh and opens the disconnect dialog. A non-null list is
         * handled one of two ways: after a deletion only the storage figures are refreshed,
         * otherwise the shown tab's storage is stored and its video list requested. A null list
         * with another code does nothing, so a running refresh is not ended here.
         */
        @Override
        public void onStorageList(int errorCode, ArrayList<StorageInfo> list) {

            if (errorCode == -10000) {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                    enableButtons();
                    hideLoading();
                }

                showDisconnectDialog();

            } else if (list != null) {

                // Deletion path: every storage in the reply is taken, no video list is requested,
                // and reloadPending is cleared at the end.
                if (reloadPending) {
                    // register external storage again.
                    management.setStorageList(list);
                    externalStorages.clear();

                    for (StorageInfo info : list) {
                        // Internal storage is recognised by this exact name, trailing slash
                        // included, the same literal as in onVideoList; its earlier video list
                        // carries over to the new object when non-empty.
                        if ("/mnt/internal_sd/".equals(info.name)) {

                            if (internalStorage != null &&
                                    internalStorage.videoInfoArrayList != null && internalStorage.videoInfoArrayList.size() > 0) {
                                info.videoInfoArrayList = internalStorage.videoInfoArrayList;
                            }

                            internalStorage = info;
                        } else {

                            if (externalStorages != null && externalStorages.size() > 0) {

                                for (StorageInfo innerInfo : externalStorages) {
                                    if (innerInfo.name.equals(info.name)) {
                                        info.videoInfoArrayList = innerInfo.videoInfoArrayList;
                                    }
                                }

                            }
                            externalStorages.add(info);
                        }
                    }
                    /**
                     * Notify the UI modules to upgrade
                     */
                    if (internalStorage != null && storageMode == 0) {
                        // Only the shown tab's figures are redrawn.
                        updateStoragePanel(internalStorage);// update storage status
                    }

                    if (externalStorages != null && externalStorages.size() != 0 &&
                            storageMode == 1) {
                        updateExternalStorage(externalStorages);// update external layout
                    }

                    reloadPending = false;
                } else {

                    // register external storage again.
                    management.setStorageList(list);
                    boolean isClear = false;

                    // Outside a reload, only the storage of the shown tab is taken from the reply.
                    // On the external tab the external list is cleared once, also when the reply
                    // has no external entry (the drive was removed).
                    for (StorageInfo info : list) {
                        if ("/mnt/internal_sd/".equals(info.name)) {
                            if (storageMode == 0) {
                                internalStorage = info;
                            }
                        } else {
                            if (storageMode == 1) {
                                if (!isClear) {
                                    externalStorages.clear();
                                    isClear = true;
                                }

                                externalStorages.add(info);
                            }
                        }
                    }
                    if (storageMode == 1 && !isClear) {
                        externalStorages.clear();
                    }

                    // get videos if the buildin storage is not null
                    if (internalStorage != null && storageMode == 0) {

                        // With cached videos the bar is drawn now; without them it stays collapsed
                        // until the video list reply.
                        if (moonVideos != null && moonVideos.size() > 0) {
                            updateStoragePanel(internalStorage);
                        } else {
                            hideProgressBar();
                        }
                        // The reply arrives in onVideoList under this storage's name, with the
                        // current sort mode sent along.
                        management.requestVideoList(internalStorage.name, 0, 0, sortMode);
                    }

                    if (externalStorages != null && storageMode == 1) {

                        if (externalVideos != null && externalVideos.size() > 0) {
                            updateExternalStorage(externalStorages);
                        } else {
                            hideProgressBar();
                        }

                        // With no external storage there is no video list to wait for, so the
                        // refresh and the spinner end here.
                        if (externalStorages.size() > 0) {
                            management.requestVideoList(externalStorages.get(0).name, 0, 0, sortMode);
                        } else {
                            refreshLayout.refreshComplete();
                            hideLoading();
                        }
                    }
                }
            }
        }

        /**
         * Error -10000 ends a running refresh and opens the disconnect dialog. Otherwise the
         * reply's videos are copied into the matching storage of the client's list, server info is
         * requested for the highlight, and the reply is cached for the internal or external tab by
         * storage name. The shown tab is then redrawn and its bar updated, and the refresh,
         * spinner and buttons are restored.
         */
        @Override
        public void onVideoList(int errorCode, String storageName, ArrayList<VideoInfo> list) {
            if (errorCode == -10000) {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                    enableButtons();
                    hideLoading();
                }

                showDisconnectDialog();


            } else {
                // assign value to storage video list
                List<StorageInfo> sl = management.getStorageList();

                if (sl != null && sl.size() > 0
                        && list != null && !TextUtils.isEmpty(storageName)) {
                    for (int i = 0; i < sl.size(); i++) {
                        if (sl.get(i).name.equals(storageName)) {
                            StorageInfo original = sl.get(i);
                            // The existing videoInfoArrayList is cleared and refilled in place, so
                            // every holder of that list sees the new rows.
                            original.videoInfoArrayList.clear();
                            original.videoInfoArrayList.addAll(list);
                        }
                    }
                }

                // highlight currently playing video
                management.requestServerInfo();

                if ("/mnt/internal_sd/".equals(storageName)) {
                    // A new list replaces moonVideos, so currentVideos and the adapter keep the
                    // old rows until they are pointed at it below; a reply for a tab that is not
                    // shown only fills the cache.
                    moonVideos = new ArrayList<VideoInfo>(20);
                    moonVideos.addAll(list);

                    if (storageMode == 0) {
                        if (moonVideos.size() > 0) {
                            currentVideos = moonVideos;
                            refreshVideoUi();
                        } else {
                            showEmptyState();
                        }

                        updateListPadding();
                    }
                } else {
                    // Any storage name other than the internal one fills the external cache.
                    externalVideos = new ArrayList<VideoInfo>(20);
                    externalVideos.addAll(list);

                    if (storageMode == 1) {
                        if (externalVideos.size() > 0) {
                            currentVideos = externalVideos;
                            refreshVideoUi();
                        } else {
                            showEmptyState();
                        }

                        updateListPadding();
                    }
                }

                // The bar is drawn only when the shown tab has videos, so an empty tab keeps the
                // bar collapsed by showEmptyState.
                if (storageMode == 0 && moonVideos != null && moonVideos.size() > 0) {
                    updateStoragePanel(internalStorage);
                } else if (storageMode == 1 && externalVideos != null && externalVideos.size() > 0) {
                    updateExternalStorage(externalStorages);
                }

                refreshLayout.refreshComplete();
                hideLoading();

                enableButtons();
            }
        }

        /**
         * Resets the highlight before the new rows are set, so an old index is not applied to the
         * new list, and requests server info so the playing row is highlighted again; onVideoList
         * sends its own request as well.
         */
        private void refreshVideoUi() {
            bottomTip.setText(getResources().getString(R.string.video_no_more));
            fileAdapter.setPlayingIndex(-1);
            fileAdapter.setPlayingView(null);

            management.requestServerInfo();
            fileAdapter.setData(currentVideos);
            fileAdapter.notifyDataSetChanged();

            if (backgroundTip != null && backgroundTip.getVisibility() == View.VISIBLE) {
                backgroundTip.setVisibility(View.GONE);
            }
        }

        /**
         * Result 1 asks for fresh server info; any other result shows the play error toast.
         * errorCode is not read.
         */
        @Override
        public void onBrightnessSet(int errorCode, int result) {
            if (result == 1) {
                management.requestServerInfo();
            } else {
                ToastHelper.createToastWithResId(FileManageActivity.this, R.string.
                        video_control_list_play_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Handled the same way as onBrightnessSet: result 1 requests server info, and anything
         * else shows the play error toast.
         */
        @Override
        public void onVisualModeSet(int errorCode, int result) {
            if (result == 1) {
                management.requestServerInfo();
            } else {
                ToastHelper.createToastWithResId(FileManageActivity.this, R.string.
                        video_control_list_play_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * With result 1 and a non-empty current list, the first entry whose MD5 equals the
         * reported path is removed, and the highlight is recomputed because later indices shift
         * down by one. Since currentVideos aliases a tab cache, the cache shrinks too.
         * reloadPending then makes the storage list reply refresh only the figures. Any other
         * outcome, including result 1 with an empty list, shows the failure toast.
         */
        @Override
        public void onVideoDeleted(int errorCode, int result, String path) {
            if (result == 1) {
                if (currentVideos != null && currentVideos.size() > 0) {
                    int count = currentVideos.size();

                    for (int i = 0; i < count; i++) {
                        if (currentVideos.get(i).MD5.equals(path)) {
                            currentVideos.remove(i);
                            FileManageActivity.this.highlightPlayingItem(serverInfo, currentVideos);
                            break;
                        }
                    }

                    if (fileAdapter != null) {
                        fileAdapter.notifyDataSetChanged();
                    }

                    // show empty page
                    if (currentVideos.size() == 0) {
                        showEmptyState();
                    }

                    reloadPending = true;
                    management.requestStorageList();
                    ToastHelper.createToastWithResId(FileManageActivity.this, R.string.delete_video_success, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            ToastHelper.createToastWithResId(FileManageActivity.this, R.string.delete_video_fail, Toast.LENGTH_LONG).show();
        }

        /**
         * Only code 10000 is acted on: with a playing index of -1 or 0 the rows are redrawn, and
         * any other index only sets pendingPlay.
         */
        @Override
        public void onVideoPlayed(int errorCode, String result) {
            if (errorCode == 10000) {
                int index = fileAdapter.getPlayingIndex();
                if (index != -1 && index != 0) {
                    pendingPlay = true;
                } else {
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
