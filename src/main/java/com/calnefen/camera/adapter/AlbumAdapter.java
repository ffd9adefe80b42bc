/*
 * Feeds a RecyclerView with one row per image folder, copied from a TreeMap into a list so rows
 * follow the map's key order. Each bind sets the folder name, a 200x200 thumbnail through the
 * shared ImageLoader, the image count, and the selected state of the row matching selectedAlbum.
 * Clicks go to an AlbumItemClickListener with the row's current position, which the caller turns
 * back into a folder with getAlbum. setAlbums and setSelectedAlbum only change state, so the
 * caller must notify the adapter for rows to redraw.
 */
package com.calnefen.camera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.media.ImageFolder;
import com.calnefen.controler.R;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

public class AlbumAdapter extends Adapter<AlbumAdapter.AlbumViewHolder> {

    private final Context context;
    /**
     * Row order and positions come from this list; getAlbum and getItemCount both read it, so a
     * position handed to the listener indexes it directly.
     */
    private ArrayList<ImageFolder> albums = new ArrayList<ImageFolder>();
    private String selectedName;
    private ImageFolder selectedAlbum;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private AlbumItemClickListener itemClickListener;

    private String allPicsLabel;

    public AlbumAdapter(final Context context, final TreeMap<String, ImageFolder> albumMap,
            final ImageFolder imageFolder) {
        this.context = context;
        this.selectedAlbum = imageFolder;
        this.selectedName = imageFolder.getFileName();
        // Holds the map's monitor while iterating, so code that synchronizes on the same map
        // cannot change it mid-copy.
        synchronized (albumMap) {
            for (Entry<String, ImageFolder> entry : albumMap.entrySet()) {
                albums.add(entry.getValue());
            }
        }

        // Resolved once here; bindItem compares each folder name to it to find the all-pictures
        // row.
        allPicsLabel = context.getString(R.string.all_pics);
    }

    public void setSelectedAlbum(ImageFolder album) {
        selectedAlbum = album;
    }

    public void setOnItemClickListener(AlbumItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Clears and refills in the map's key order, without locking the map as the constructor does.
     */
    public void setAlbums(TreeMap<String, ImageFolder> albumMap) {
        albums.clear();
        for (Entry<String, ImageFolder> entry : albumMap.entrySet()) {
            albums.add(entry.getValue());
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public AlbumViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // rows itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.album_item, parent, false);
        return new AlbumViewHolder(itemView);
    }

    public void bindItem(final AlbumViewHolder holder, final int position) {
        final ImageFolder album = albums.get(position);
        final String name = album.getFileName();

        // The background is reset on every bind so the selector drawable can show the selected
        // state set just below.
        holder.itemView.setBackgroundDrawable(this.context.getResources().getDrawable(
                R.drawable.album_list_bg_selector));

        // Both branches are needed because holders are reused: without the false branch a recycled
        // row would stay highlighted. The match uses ImageFolder.equals against selectedAlbum.
        if (album.equals(selectedAlbum)) {
            holder.itemView.setSelected(true);
        }
        else {
            holder.itemView.setSelected(false);
        }

        holder.title.setText(name);

        // Empty folders get no thumbnail request; their row is cleared of what a recycled holder
        // showed, and its tag no longer matches a load still pending for it.
        if (album.getImages().size() != 0) {
            imageLoader.displayImage(album.getTitle(), holder.thumbnail, 200, 200, true);
        } else {
            holder.thumbnail.setTag(R.id.imageloader_uri, "");
            holder.thumbnail.setImageDrawable(null);
        }

        // The all-pictures folder shows one less than its list size, so 11 entries show as 10.
        if (name.equals(allPicsLabel)) {
            holder.count.setText("" + (album.getImages().size() - 1));
        }
        else {
            holder.count.setText("" + album.getImages().size());
        }

        // The listener is attached at bind time, so one set later reaches only rows bound after
        // that.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind, so the position stays right
                    // after items move without a rebind.
                    final int position = holder.getLayoutPosition();
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public ImageFolder getAlbum(int position) {
        return albums.get(position);
    }

    /**
     * Looks up the three child views once per inflated row, so later binds don't repeat
     * findViewById.
     */
    class AlbumViewHolder extends ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView count;

        public AlbumViewHolder(final View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.album_item_image);
            title = (TextView) view.findViewById(R.id.album_item_info);
            count = (TextView) view.findViewById(R.id.album_item_num);
        }
    }

    public interface AlbumItemClickListener {
        public void onItemClick(View view, int position);
    }

}
