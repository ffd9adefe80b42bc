/*
 * Supplies a GridView with image cells, each showing the image at one path, with bitmaps coming
 * from the shared ImageLoader grid cache. In the "all pictures" folder, position 0 is a camera
 * tile with its own layout and the other positions are images. A cell's path is always
 * paths.get(position), so paths must hold an entry for the tile's slot too. While the grid
 * scrolls, no new loads start. The scroll listener records the state, and when the grid goes idle,
 * loadVisibleImages fills every visible cell from the cache or starts a load.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.media.ImageFolder;
import com.calnefen.controler.R;

import java.util.ArrayList;

/**
 * @Description: 图片选择界面的适配器
 */
public class PictureGridAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    ImageFolder folder;
    /**
     * Starts at idle, so the first getView calls start loads at once.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private GridView gridView;
    /**
     * Compared with folder.getFileName() to tell whether this is the all-pictures folder, the only
     * case with a camera tile.
     */
    private String allPicsLabel;
    private ArrayList<String> paths;
    private int itemLayoutRes;
    private int screenWidth;
    /**
     * 图片的高度
     */
    private int imageHeight;
    /**
     * 图片的宽度
     */
    private int imageWidth;

    public PictureGridAdapter(ImageFolder folder, Context context, ArrayList<String> paths, int itemLayoutRes,
                              int width, int height, GridView gridView) {
        this.context = context;
        this.paths = paths;
        this.itemLayoutRes = itemLayoutRes;
        this.imageWidth = width;
        this.imageHeight = height;
        this.folder = folder;
        screenWidth = getScreenWidth();
        allPicsLabel = this.context.getString(R.string.all_pics);
        this.gridView = gridView;
        if (this.gridView != null) {
            this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    PictureGridAdapter.this.scrollState = scrollState;
                    if (scrollState == SCROLL_STATE_IDLE) {
                        loadVisibleImages();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int i) {
        return getPath(i);
    }

    public String getPath(int index) {
        return paths.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Gives position 0 its own view type so a recycled camera tile is never handed to an image
     * position, and the reverse.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View layout = null;
        if (convertView == null) {
            holder = new ViewHolder();
            if (folder.getFileName().equals(allPicsLabel)) {
                switch (getItemViewType(position)) {
                    case 0:
                        layout = LayoutInflater.from(context).inflate(R.layout.picture_select_take_photo, parent, false);
                        RelativeLayout selectButtonLayout = (RelativeLayout) layout.findViewById(R.id.select_btn_layout);
                        // The tile is a square a quarter of the screen width minus 2 px. For
                        // example, a 1080 px screen gives 268×268. It returns without a ViewHolder
                        // tag, so if the tile is later recycled the holder is null and the image
                        // step below is skipped.
                        RelativeLayout.LayoutParams displayParams = new RelativeLayout.LayoutParams(screenWidth / 4 - 2, screenWidth / 4 - 2);
                        selectButtonLayout.setLayoutParams(displayParams);
                        return layout;
                    case 1:
                        layout = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
                        holder.imageView = (ImageView) layout.findViewById(R.id.pic_image);
                        layout.setTag(holder);
                        break;
                }
            } else {
                layout = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
                holder.imageView = (ImageView) layout.findViewById(R.id.pic_image);
                layout.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
            layout = convertView;
        }
        // A null holder means a recycled camera tile with no image to bind.
        if (holder != null) {
            ImageView imageView = holder.imageView;
            final String path = getPath(position);
            // Records the path on the view under the imageloader_uri key before any cached bitmap
            // is set or a load begins.
            imageView.setTag(R.id.imageloader_uri, path);
            Bitmap bitmap = imageLoader.getGridCachedBitmap(path);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // While the grid is moving, an uncached cell is only blanked and no load starts.
                // loadVisibleImages fills it once scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Blanks the view when the path differs from its plain tag, so a recycled cell
                    // does not keep showing its previous picture while the new one loads.
                    if (path != null && !path.equals(imageView.getTag()))
                        imageView.setImageDrawable(null);
                    imageLoader.displayGridImage(path, imageView, imageWidth,
                            imageHeight);
                } else if (path != null && !path.equals(imageView.getTag())) {
                    imageView.setImageDrawable(null);
                }
            }

        }
        return layout;
    }

    private class ViewHolder {
        ImageView imageView;
    }

    private int getScreenWidth() {
        // Display width in pixels. It is used only to size the camera tile.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getWidth();

    }

    private void loadVisibleImages() {
        // A visible position maps to the child at offset i - first. For example, positions 12 to
        // 23 are children 0 to 11.
        int first = gridView.getFirstVisiblePosition();
        int last = gridView.getLastVisiblePosition();
        for (int i = first; i <= last; i++) {
            View view = gridView.getChildAt(i - first);
            if (view != null) {
                // The camera tile's layout is skipped here when it has no pic_image view, because
                // findViewById then returns null.
                ImageView imageView = (ImageView) view.findViewById(R.id.pic_image);
                if (imageView != null) {
                    String path = paths.get(i);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    Bitmap bitmap = imageLoader.getGridCachedBitmap(path);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // Every uncached visible cell is blanked before its load, so no stale
                        // picture shows while it loads.
                        imageView.setImageDrawable(null);
                        imageLoader.displayGridImage(path, imageView, imageWidth, imageHeight);
                    }
                }
            }
        }
    }
}
