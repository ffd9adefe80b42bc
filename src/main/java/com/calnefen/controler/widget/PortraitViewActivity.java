/*
 * Shows the signed-in user's portrait full screen and offers a bottom menu to pick a new picture
 * or save the current one. onStart loads the account's headUrl and then its portraitPhotoMax into
 * the PortraitViewLayout's image view through ImageLoader, passing a loading dialog along. The
 * title bar's right button opens PortraitMenuPopup, which dims the activity window while shown.
 * Its save action copies the displayed image's drawing cache to a timestamped PNG on a background
 * thread, inserts it into the media store, and posts the cleanup and toast back to the main thread
 * through mainHandler.
 */
package com.calnefen.controler.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.account.AccountManager;
import com.calnefen.camera.cache.AlbumManager;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.image.PortraitViewLayout;
import com.calnefen.file.util.ActivityHelper;
import com.calnefen.rklogger.core.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PortraitViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = PortraitViewActivity.class.getSimpleName();

    private PortraitViewLayout portraitView;

    private PortraitMenuPopup menuPopup;

    private ImageView leftButton;

    private ImageView rightButton;

    private RelativeLayout titleBar;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private AccountManager account;

    private String headUrl;

    private String portraitMaxUrl;

    /**
     * Bound to the main looper, so the save thread can post UI work here.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);
        setContentView(R.layout.portrait_view_activity);

        // The account manager is fetched once here and read again in every onStart.
        account = (AccountManager) services.getWorker(0);

        portraitView = (PortraitViewLayout) findViewById(R.id.portrait_display);

        titleBar = (RelativeLayout) findViewById(R.id.title);
        // Returning true consumes every touch on the title bar, so those events are not passed on
        // to views behind it.
        titleBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        leftButton = (ImageView) findViewById(R.id.titlebar_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (ImageView) findViewById(R.id.titlebar_right_btn);
        rightButton.setImageDrawable(getResources().getDrawable(R.drawable.title_right_btn_selector));
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new dialog is created and shown on every start, then handed to the loader calls below.
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        headUrl = account.getUser().headUrl;
        if (headUrl != null) {
            // Both requests target the same image view at 500x500. The cached head image is
            // requested first and the max portrait second; each runs only if its URL is not null.
            imageLoader.displayCachedImage(headUrl, portraitView.newImageView(), 500, 500, loadingDialog);
        }

        portraitMaxUrl = account.getUser().portraitPhotoMax;
        if (portraitMaxUrl != null) {
            imageLoader.displayWithDialog(portraitMaxUrl, portraitView.newImageView(), 500, 500, loadingDialog);
        }
        // With no picture to load, no loader closes the dialog.
        if (headUrl == null && portraitMaxUrl == null) {
            loadingDialog.dismiss();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // While the popup is showing, any click on these buttons only dismisses it and does not
        // perform the button's action.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        } else {
            switch (view.getId()) {
                case R.id.titlebar_left_btn:
                    finish();
                    break;
                case R.id.titlebar_right_btn:
                    // The popup is created lazily on first use and reused afterwards.
                    if (menuPopup == null) {
                        menuPopup = new PortraitMenuPopup(this);
                    }
                    if (!menuPopup.isShowing()) {
                        // Anchored to the root view at the bottom edge, with no offset.
                        menuPopup.showAtLocation(view.getRootView(), Gravity.BOTTOM, 0, 0);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * This the pop up window when you clicking the menu button for portrait view
     * Contains only "select form phone" and "save to phone" buttons now.
     */
    private class PortraitMenuPopup extends PopupWindow {
        private TextView openSelectView, saveToPhoneView;

        /**
         * Builds the popup's view, wires both menu actions, and sets the size and input modes.
         */
        public PortraitMenuPopup(Context context) {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.portrait_detail_pop_up_layout, null);
            openSelectView = (TextView) view.findViewById(R.id.open_select_view);
            saveToPhoneView = (TextView) view.findViewById(R.id.save_to_phone_menu);
            openSelectView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the picker without asking for a result, then closes the menu.
                    Intent intent = new Intent(PortraitViewActivity.this, SelectPicActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            });

            saveToPhoneView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without write permission, both storage permissions are requested with
                    // request code 0 and the save is not attempted. The user must tap save again
                    // after granting.
                    if (ContextCompat.checkSelfPermission(PortraitViewActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PortraitViewActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                0);
                    } else {
                        final ImageView portraitImage = portraitView.getImage();
                        // Enabling the drawing cache makes getDrawingCache return a bitmap of what
                        // the view currently shows. Each posted cleanup turns the cache off again.
                        portraitImage.setDrawingCacheEnabled(true);
                        final Bitmap drawingCache = portraitImage.getDrawingCache();
                        // Writing runs off the UI thread. Every UI change is posted back through
                        // mainHandler.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                FileOutputStream fos = null;
                                try {
                                    // The app-specific external directory named "image" is created
                                    // if needed.
                                    File dir = getExternalFilesDir("image");
                                    // Make sure directory exists
                                    if (!dir.exists() && !dir.mkdirs()) {
                                        Log.e(LOG_TAG, "failed to create directory");
                                    } else {
                                        // The second-resolution timestamp gives each save its own
                                        // name. Two saves within the same second would use the
                                        // same file name.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                        String dateString = format.format(new Date());
                                        final File file = new File(dir.getPath() + File.separator + dateString + ".png");
                                        fos = new FileOutputStream(file);
                                        drawingCache.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        // insertImage adds the written file to the media store and
                                        // returns a content URI string. That URI is converted back
                                        // to a file path for the scan.
                                        String path = MediaStore.Images.Media.insertImage(getContentResolver(), file
                                                .getAbsolutePath(),
                                                                                          file.getName(), null);
                                        // Scanning that path asks the media scanner to pick up the
                                        // new gallery entry; neither a MIME type nor a completion
                                        // callback is given.
                                        // insertImage gives null when the media store takes
                                        // no picture; the file is saved all the same.
                                        if (path != null) {
                                            MediaScannerConnection.scanFile(
                                                    PortraitViewActivity.this,
                                                    new String[]{AlbumManager.getPathFromUri(
                                                            PortraitViewActivity.this, Uri.parse(path))
                                                    }, null,
                                                    null);
                                        }
                                        // On the main thread, the posted task recycles the cached
                                        // bitmap, closes the menu, shows the saved path in quotes,
                                        // and disables the cache.
                                        mainHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                drawingCache.recycle();
                                                dismiss();
                                                ToastHelper.createToastWithText(PortraitViewActivity.this,
                                                        getResources().getString(
                                                                R.string.save_to_phone_toast) + "\""
                                                            + file.getAbsolutePath() + "\"",
                                                                                Toast.LENGTH_LONG).show();
                                                portraitImage.setDrawingCacheEnabled(false);
                                            }
                                        });
                                    }
                                } catch (FileNotFoundException e) {
                                    // If the file cannot be opened, the same cleanup runs with the
                                    // failure toast.
                                    Log.e(LOG_TAG, "File not found: " + e.getMessage());
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            drawingCache.recycle();
                                            dismiss();
                                            ToastHelper.createToastWithText(PortraitViewActivity.this,
                                                    getResources()
                                                    .getString(R.string.save_to_phone_fail),
                                                                            Toast.LENGTH_LONG).show();
                                            portraitImage.setDrawingCacheEnabled(false);
                                        }
                                    });
                                } finally {
                                    // The stream is closed whether writing succeeded or not. A
                                    // close failure also posts the failure cleanup.
                                    try {
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    } catch (IOException e) {
                                        Log.e(LOG_TAG, "Error accessing file: " + e.getMessage());
                                        mainHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                drawingCache.recycle();
                                                dismiss();
                                                ToastHelper.createToastWithText(PortraitViewActivity.this,
                                                        getResources()
                                                        .getString(R.string.save_to_phone_fail),
                                                                                Toast.LENGTH_LONG).show();
                                                portraitImage.setDrawingCacheEnabled(false);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                }
            });
            setContentView(view);
            // Full width, with the height taken from the gender_select_height dimension.
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight((int) context.getResources().getDimension(R.dimen.gender_select_height));
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // These modes let the popup take the input method and have the window resize for it.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        public void setContentView(View contentView) {
            // Null content is ignored. Otherwise the view is made focusable so it can hold focus
            // inside the popup window.
            if (contentView != null) {
                super.setContentView(contentView);
                contentView.setFocusable(true);
                contentView.setFocusableInTouchMode(true);
            }
        }

        /**
         * Changes the alpha of the whole activity window, so the screen behind the popup dims
         * while it is shown.
         */
        private void setWindowAlpha(float alpha) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = alpha;
            window.setAttributes(lp);
        }

        @Override
        public void showAtLocation(View parent, int gravity, int x, int y) {
            setWindowAlpha(0.5f);
            this.setTouchable(true);
            this.setOutsideTouchable(true);
            // PopupWindow needs a background drawable for outside touches to dismiss it on older
            // Android releases.
            this.setBackgroundDrawable(new BitmapDrawable());
            super.showAtLocation(parent, gravity, x, y);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.PopupWindow#dismiss()
         */
        @Override
        public void dismiss() {
            // Restores full opacity before closing, undoing the dimming applied in showAtLocation.
            setWindowAlpha(1f);
            super.dismiss();
        }
    }
}
