/*
 * Backs a GridView of photo thumbnails, one cell per path in the list. Each cell first tries the
 * ImageLoader grid cache; on a miss it asks for an async load only while the grid is idle, and a
 * scroll listener reloads every visible cell once scrolling stops, so fast flings don't queue
 * loads for cells that scroll away. In select mode each cell also shows a selected or unselected
 * icon, depending on whether its path is a key of the caller's selectedPaths map.
 */
package com.calnefen.camera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.media.ImageFolder;
import com.calnefen.controler.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGridAdapter extends BaseAdapter {

    private static final String TAG = PhotoGridAdapter.class.getSimpleName();

    private Context context;

    private int itemLayoutId;

    /**
     * Last state reported by the grid's scroll listener; it starts IDLE and stays IDLE when no
     * grid is passed, so getView then always loads directly.
     */
    private int scrollState;

    private GridView gridView;

    /**
     * Stays null, so setting it clears the cell's image.
     */
    private Drawable placeholder;

    private ImageLoader imageLoader;

    /**
     * Width and height below are the target size passed with every grid load request.
     */
    private int width;

    private int height;

    private ArrayList<String> paths;

    // 0：多选模式，显示selectButton；其他值隐藏selectButton
    private static int selectMode = 1;

    /**
     * Owned by the caller and only read here; keys are paths, and a key's presence marks that cell
     * as selected.
     */
    private HashMap<String, View> selectedPaths;

    private Drawable selectedIcon;

    private Drawable unselectedIcon;

    public PhotoGridAdapter(final Context context, ArrayList<String> paths, final int itemLayoutId, final int width,
            final int height, HashMap<String, View> selectedPaths, GridView gridView) {
        scrollState = OnScrollListener.SCROLL_STATE_IDLE;
        this.paths = paths;
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.placeholder = null;
        this.imageLoader = ImageLoader.getInstance();
        this.width = width;
        this.height = height;
        this.selectedPaths = selectedPaths;
        selectedIcon = context.getResources().getDrawable(R.drawable.photo_selected_icon);
        unselectedIcon = context.getResources().getDrawable(R.drawable.photo_unselected_icon);

        this.gridView = gridView;
        if (this.gridView != null) {
            // Replaces any scroll listener already set on the grid.
            this.gridView.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView view, final int newState) {
                    PhotoGridAdapter.this.scrollState = newState;

                    // Going idle is the signal to fill the cells left blank during the scroll.
                    if (newState == OnScrollListener.SCROLL_STATE_IDLE) {
                        loadVisibleImages();
                    }
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem,
                        final int visibleItemCount, final int totalItemCount) {

                }
            });
        }
    }

    /**
     * Swaps the path list only; the caller must call notifyDataSetChanged for the grid to show it.
     */
    public void setAlbum(ImageFolder album) {
        this.paths = album.getImages();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    public String getPathAt(final int position) {
        return paths.get(position);
    }

    @Override
    public Object getItem(final int position) {
        return getPathAt(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids do not stay stable when the path list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final String path = getPathAt(position);

        GalleryViewHolder holder = null;

        // A new cell stores its holder in the view tag; a recycled cell reads it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);

            holder = new GalleryViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.gallery_image);
            holder.selectButton = (ImageView) convertView.findViewById(R.id.gallery_select_item_btn);
            convertView.setTag(holder);
        }
        else {
            holder = (GalleryViewHolder) convertView.getTag();
        }

        if (holder != null) {
            ImageView imageView = holder.thumbnail;
            String tag = (String) imageView.getTag();

            if (!path.equals(tag)) {
                imageView.setImageDrawable(placeholder);
            }

            imageView.setTag(R.id.imageloader_uri, path);

            // A cached bitmap is shown at once, even mid-scroll, since it needs no load.
            Bitmap bmp = imageLoader.getGridCachedBitmap(path);

            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            }
            else {
                // On a miss, loads start only while idle; during a scroll the cell is left blank
                // and loadVisibleImages fills it when scrolling stops.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    if (path != null && !path.equals(imageView.getTag())) {
                        imageView.setImageDrawable(null);
                    }
                    imageLoader.displayGridImage(path, imageView, width, height);

                }
                else {
                    // 列表滚动中，不加载图片
                    if (path != null && !path.equals(imageView.getTag())) {
                        imageView.setImageDrawable(null);
                    }
                }

            }

        }

        // Mode 0 shows the select icon; any other value hides it with GONE so it takes no space.
        if (selectMode == 0) {
            holder.selectButton.setVisibility(View.VISIBLE);

            if (selectedPaths.containsKey(path)) {
                holder.selectButton.setImageDrawable(selectedIcon);
            }
            else {
                holder.selectButton.setImageDrawable(unselectedIcon);
            }
        }
        else {
            holder.selectButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * selectMode is static, so this changes every PhotoGridAdapter, not just this one; cells
     * already on screen update only on their next getView.
     */
    public void setMode(int mode) {
        selectMode = mode;
    }

    /**
     * Walks the visible adapter positions and maps each to a child by offset, since getChildAt
     * counts only visible children: with first 12 and last 20, positions 12 to 20 map to children
     * 0 to 8.
     */
    private void loadVisibleImages() {
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();
        for (int position = start; position <= end; position++) {
            View itemView = gridView.getChildAt(position - start);
            if (itemView != null) {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.gallery_image);
                if (imageView != null) {
                    String path = paths.get(position);
                    // Empty paths are skipped, leaving that cell as it is.
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    Bitmap bmp = imageLoader.getGridCachedBitmap(path);
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                    }
                    else {
                        // Cleared before the async load so the cell doesn't keep showing another
                        // path's bitmap while it loads.
                        imageView.setImageDrawable(null);
                        imageLoader.displayGridImage(path, imageView, width, height);
                    }

                }
            }
        }

    }

    private class GalleryViewHolder {
        ImageView thumbnail;
        ImageView selectButton;
    }
}
