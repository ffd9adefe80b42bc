/*
 * Shows the device's images in a grid grouped by the folder that holds them, with a drop-down
 * album list for switching folders, and passes the chosen image path to PictureCutActivity.
 * onCreate wires the views and animations and then calls loadPictures. loadPictures queries the
 * media store on a background thread, fills the shared albums map and the all-pictures album, and
 * posts the adapters back to the main thread through handler. Position 0 of the all-pictures grid
 * opens the camera, which writes to a fixed temp file whose path onActivityResult hands to the
 * cutter. An OK result from the cutter closes this activity.
 */
package com.calnefen.controler.widget;

import rx.subscriptions.CompositeSubscription;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.camera.adapter.AlbumAdapter;
import com.calnefen.camera.media.ImageFolder;
import com.calnefen.camera.view.ExtendGridView;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.file.util.ActivityHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 选择图片的界面
 */
public class SelectPicActivity extends BaseActivity {

    /**
     * Static, so the last instance's value stays after it is destroyed; onCreate overwrites it
     * with the toolbar's layout height and uses it as the grid's top padding, which keeps the
     * first row clear of the toolbar.
     */
    private static int toolbarHeight = 240;
    /**
     * Request code for the camera; PictureCutActivity is always started with request code 0, and
     * onActivityResult tells the two apart by this value.
     */
    private static final int CAPTURE_REQUEST = 1;

    private RelativeLayout toolBar;
    private ExtendGridView pictureGrid;
    private ImageView backButton;
    /**
     * Maps a folder path, built in loadPictures from each image's parent directories, to its
     * album; the background load fills it while holding its lock, and afterwards it also holds
     * allPicsAlbum under that album's own path.
     */
    private TreeMap<String, ImageFolder> albums = new TreeMap<>();
    /**
     * Holds every loaded image path, with the last cursor row first, plus a leading null slot that
     * the grid shows as the camera entry.
     */
    private ImageFolder allPicsAlbum;
    /**
     * Starts as an empty folder and becomes allPicsAlbum once loading ends; the grid click handler
     * compares it with == to allPicsAlbum to decide whether position 0 means the camera.
     */
    private ImageFolder currentAlbum = new ImageFolder();
    private RelativeLayout albumHint;
    private RelativeLayout albumListLayout;
    private TextView albumHintText;
    private RecyclerView albumListView;

    private ImageView hintArrow;
    private Animation albumMenuDown;
    private Animation albumMenuUp;

    private AlbumAdapter albumAdapter;
    private PictureGridAdapter pictureAdapter;
    private LoadingDialog loadingDialog;

    private String allPicsTitle;

    private CompositeSubscription subscription = new CompositeSubscription();

    private int screenHeight;
    private int albumItemHeight;
    private int albumItemHeightTop;

    /**
     * Bound to the main looper so the loading thread can post adapter and dialog work back onto
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);
        setContentView(R.layout.select_pic_activity);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getResources().getString(R.string.loading_string));
        // The dialog is shown 50 ms after the post, while loadPictures dismisses it 100 ms after
        // its own post.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        }, 50);

        allPicsTitle = getString(R.string.all_pics);
        allPicsAlbum = new ImageFolder(allPicsTitle, "", new ArrayList<String>());

        pictureGrid = (ExtendGridView) findViewById(R.id.pic_select_view);
        toolBar = (RelativeLayout) findViewById(R.id.pic_select_tool_bar);
        // Returning true consumes every touch on the toolbar, so taps there do not reach the grid,
        // which is padded to lie under it.
        toolBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        albumHintText = (TextView) findViewById(R.id.album_hint_text);
        albumHint = (RelativeLayout) findViewById(R.id.album_hint);

        backButton = (ImageView) findViewById(R.id.pic_select_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        albumListLayout = (RelativeLayout) findViewById(R.id.album_list);
        albumListView = (RecyclerView) findViewById(R.id.album_list_view);
        albumListView.setLayoutManager(new LinearLayoutManager(this));
        hintArrow = (ImageView) findViewById(R.id.album_hint_arrow);

        albumMenuDown = AnimationUtils.loadAnimation(this, R.anim.album_menu_down);
        // The down animation sets the arrow to "up" when it ends; the up animation sets it back
        // when it starts and hides the whole list layout only when it ends, so the list stays
        // visible while it slides away.
        albumMenuDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hintArrow.setImageDrawable(getResources().getDrawable(R.drawable.droplist_icon_up_selector));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        albumMenuUp = AnimationUtils.loadAnimation(this, R.anim.album_menu_up);
        albumMenuUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintArrow.setImageDrawable(getResources().getDrawable(R.drawable.droplist_icon_down_selector));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumListLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        albumItemHeight = (int) getResources().getDimension(R.dimen.album_item_height);
        albumItemHeightTop = (int) getResources().getDimension(R.dimen.album_item_height_top);

        toolbarHeight = toolBar.getLayoutParams().height;
        pictureGrid.setPadding(pictureGrid.getPaddingLeft(), toolbarHeight, pictureGrid.getPaddingRight(), 0);

        screenHeight = getScreenHeight();
        // Toggles the album list: if it is showing, only the up animation runs and its end
        // listener hides the layout; otherwise the list is sized, given the adapter and slid down.
        albumHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (albumListLayout.getVisibility() == View.VISIBLE) {
                    albumListView.clearAnimation();
                    albumListView.setAnimation(albumMenuUp);
                    albumMenuUp.start();
                } else {
                    // With more than 6 albums the height is capped and the list scrolls; for
                    // example a 1920 px screen with 120 px items gives 1920*5/8 - 60 = 1140 px.
                    // Otherwise it fits the items exactly, for example 4 items of 120 px with a 20
                    // px top spacing give 480 + 40 = 520 px, with that spacing also used as bottom
                    // padding.
                    if (albumAdapter.getItemCount() > 6) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumListView.getLayoutParams();
                        params.height = screenHeight * 5 / 8 - albumItemHeight / 2;
                        albumListView.setLayoutParams(params);
                    } else {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumListView.getLayoutParams();
                        params.height = albumItemHeight * albumAdapter.getItemCount() + albumItemHeightTop * 2;
                        albumListView.setPadding(albumListView.getPaddingLeft(), albumListView.getPaddingTop(), albumListView.getPaddingRight(), albumItemHeightTop);
                        albumListView.setLayoutParams(params);
                    }
                    albumListView.setAdapter(albumAdapter);
                    albumListView.clearAnimation();
                    albumListView.setAnimation(albumMenuDown);
                    albumListLayout.setVisibility(View.VISIBLE);
                    albumMenuDown.start();
                }
            }
        });


        pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Grid clicks are ignored while the album list is open, since the list covers the
                // grid.
                if (albumListLayout.getVisibility() == View.GONE) {
                    // Only the all-pictures album has the camera slot at position 0, so its
                    // positions above 0 map to real images; in any other album every position, 0
                    // included, is an image path.
                    if (currentAlbum == allPicsAlbum) {
                        if (position > 0) {
                            Intent intent = new Intent(SelectPicActivity.this, PictureCutActivity.class);
                            intent.putExtra("path", pictureAdapter.getPath(position));
                            startActivityForResult(intent, 0);
                        } else if (position == 0) {
                            // When camera permission is missing, this click only asks for it with
                            // request code 0 and opens nothing.
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SelectPicActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        0);
                            } else {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // EXTRA_OUTPUT makes the camera write its full-size photo to the
                                // temp file; when createTempFile returns null (no mounted storage
                                // or the file can't be made), no camera is started.
                                if (createTempFile() != null) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createTempFile()));
                                    startActivityForResult(intent, CAPTURE_REQUEST);
                                }
                            }
                        }
                    } else {
                        Intent intent = new Intent(SelectPicActivity.this, PictureCutActivity.class);
                        intent.putExtra("path", pictureAdapter.getPath(position));
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });
        albumListView.setLayoutManager(new LinearLayoutManager(this));
        // On finger up anywhere on the layout around the list, the list slides away; every touch
        // is consumed, so the grid underneath never receives it.
        albumListLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (albumListLayout.getVisibility() == View.VISIBLE) {
                        albumListView.clearAnimation();
                        albumListView.setAnimation(albumMenuUp);
                        albumMenuUp.start();
                    }
                }
                return true;
            }
        });
        // The adapter gets the still-empty albums map here; loadPictures later passes the filled
        // map through setAlbums.
        albumAdapter = new AlbumAdapter(this, albums, allPicsAlbum);

        // Picking an album closes the list, shows the loading dialog after 50 ms, swaps the grid
        // to a new adapter over that album's images, marks it selected, and dismisses the dialog
        // 100 ms later.
        albumAdapter.setOnItemClickListener(new AlbumAdapter.AlbumItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (albumListLayout.getVisibility() == View.VISIBLE) {
                    albumListView.clearAnimation();
                    albumListView.setAnimation(albumMenuUp);
                    albumMenuUp.start();
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                }, 50);

                hintArrow.setImageDrawable(getResources().getDrawable(R.drawable.droplist_icon_down_selector));
                currentAlbum = albumAdapter.getAlbum(position);
                albumHintText.setText(currentAlbum.getFileName());
                pictureAdapter = new PictureGridAdapter(currentAlbum, SelectPicActivity.this, currentAlbum.getImages(), R.layout.picture_select_item, 150, 150, pictureGrid);
                pictureGrid.setAdapter(pictureAdapter);
                albumAdapter.setSelectedAlbum(currentAlbum);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 100);
            }
        });
        albumHintText.setText(allPicsAlbum.getFileName());

        // Called last, so every view, animation and adapter that the background thread and its
        // posted tasks use already exists.
        loadPictures();
    }

    /**
     * 创建用于保存相机拍摄的照片的临时文件
     *
     * @return File
     */
    private static File createTempFile() {
        // Uses the fixed name temp.png at the root of external storage; when the file already
        // exists, createNewFile returns false, so the file is deleted and created again. It
        // returns null if storage isn't mounted, the delete or the second create fails, or an
        // IOException is thrown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File saveFile = new File(Environment.getExternalStorageDirectory(), "temp.png");
            try {
                if (!saveFile.createNewFile()) {
                    if (saveFile.delete()) {
                        if (saveFile.createNewFile()) {
                            return saveFile;
                        }
                    }
                } else {
                    return saveFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String getTempFilePath() {
        // Returns the temp file's path only if it exists, otherwise null, and that null is then
        // passed on as the cutter's "path" extra.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File saveFile = new File(Environment.getExternalStorageDirectory(), "temp.png");
            if (saveFile.exists()) {
                return saveFile.getPath();
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 0 comes back from PictureCutActivity, and an OK result there ends the picker.
        // After a capture with an OK result, the cutter is started on the temp file; for any other
        // capture result nothing is started.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case CAPTURE_REQUEST:
                Intent intent = new Intent(SelectPicActivity.this, PictureCutActivity.class);
                if (resultCode == Activity.RESULT_OK) {
                    intent.putExtra("path", getTempFilePath());
                    startActivityForResult(intent, 0);
                }
                break;
            default:
                break;
        }
    }

    private int getScreenHeight() {
        // The default display's height in pixels; it is used only to cap the height of the album
        // list.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getHeight();
    }

    /**
     * 获取手机所有图片文件
     */
    private void loadPictures() {
        // Runs the media store query off the main thread; the views are touched only through
        // handler posts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // A null projection and selection return every column of every external image row.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                synchronized (albums) {
                    // The map is rebuilt while holding its lock; allPicsAlbum's own list is
                    // appended to and not cleared.
                    if (cursor != null && cursor.getCount() > 0) {
                        albums.clear();
                        while (cursor.moveToNext()) {
                            // The DATA column holds the file path; rows whose file no longer
                            // exists are skipped.
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                            File file = new File(path);
                            StringBuilder albumPath = new StringBuilder();
                            if (file.exists()) {
                                String[] segments = path.split("/");
                                // The folder key drops the empty first segment and the file name,
                                // e.g. "/storage/emulated/0/DCIM/a.jpg" splits into "", storage,
                                // emulated, 0, DCIM, a.jpg; i runs from 1 to 4 and gives
                                // "/storage/emulated/0/DCIM".
                                for (int i = 1; i < segments.length - 1; i++) {
                                    albumPath.append("/" + segments[i]);
                                }

                                ImageFolder imageFolder = albums.get(albumPath.toString());
                                if (imageFolder == null) {
                                    imageFolder = new ImageFolder(albumPath.toString(), path, new ArrayList<String>());
                                    albums.put(albumPath.toString(), imageFolder);
                                }
                                // Each image is inserted at index 0, so every list ends up in
                                // reverse cursor order, and setTitle ends with the path of the
                                // last row processed for that album.
                                imageFolder.setTitle(path);
                                imageFolder.getImages().add(0, path);
                                allPicsAlbum.getImages().add(0, path);
                                allPicsAlbum.setTitle(path);
                            }
                        }
                        // 第一项留给相机入口
                        allPicsAlbum.getImages().add(0, null);
                    }
                }
                cursor.close();
                // allPicsAlbum is put into the same map, so the album list shows it next to the
                // folders.
                albums.put(allPicsAlbum.getPath(), allPicsAlbum);
                currentAlbum = allPicsAlbum;

                // Adapters are built on the worker thread but attached to their views only in the
                // posted task on the main thread.
                pictureAdapter = new PictureGridAdapter(allPicsAlbum, SelectPicActivity.this, allPicsAlbum.getImages(), R.layout.picture_select_item, 150, 150, pictureGrid);
                albumAdapter.setAlbums(albums);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pictureGrid.setAdapter(pictureAdapter);
                        albumListView.setAdapter(albumAdapter);
                    }
                });

                // Because it goes on the same main-thread queue with a 100 ms delay, the dismiss
                // runs after the adapters have been attached.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 100);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        if (subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
