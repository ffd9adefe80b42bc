/*
 * RecyclerView adapter over a list of device videos. playingIndex picks the row that shows the
 * state icon and the selected look; that row's icon is kept in playingView so
 * startPlayingAnimation and stopPlayingAnimation can act on it without a rebind, and animating
 * tells later binds whether to start the animation. Clicks record selectedIndex and go on to the
 * FileItemClickListener. Thumbnails come from ImageLoader's memory cache by MD5; otherwise a
 * placeholder is shown and a disk or remote load is started.
 */
package com.calnefen.file.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.R;
import com.calnefen.controler.remote.management.VideoInfo;

import java.util.ArrayList;

/**
 * Rows of the device's videos: thumbnail, name, size and time, and a playing mark on the row of
 * the video the device plays. Thumbnails come from ImageLoader under the video's MD5; a missing
 * one is asked of the device and the list is redrawn when it arrives.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    public interface FileItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<VideoInfo> videos;
    private FileItemClickListener listener;
    /**
     * Position of the playing video, -1 for none; setData keeps it, while clear resets it and
     * setPlayingIndex replaces it.
     */
    private int playingIndex = -1;
    private int selectedIndex = -1;
    /**
     * The state icon of the row bound at playingIndex, or null once that holder is cleared or
     * rebound to another position.
     */
    private ImageView playingView;
    /**
     * The wanted animation state, remembered so a playing row bound later starts animating too.
     */
    private boolean animating = false;
    private Animation playingAnimation;

    public FileListAdapter(Context context, ArrayList<VideoInfo> videos, RecyclerView recyclerView) {
        this.context = context;
        this.videos = videos;
        playingAnimation = AnimationUtils.loadAnimation(context, R.anim.video_item_playing_anim);
        playingAnimation.setInterpolator(new LinearInterpolator());
    }

    public void setOnItemClickListener(FileItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<VideoInfo> videos) {
        // A null list becomes an empty one so counting and binding need no null checks; the
        // selection is reset along with the data.
        this.videos = videos != null ? videos : new ArrayList<VideoInfo>(0);
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public void clear() {
        videos = new ArrayList<VideoInfo>(0);
        selectedIndex = -1;
        playingIndex = -1;
        setPlayingView(null);
        notifyDataSetChanged();
    }

    public void setPlayingIndex(int index) {
        // Rebinds every row only when the index really changes, which moves the icon and the
        // playingView reference.
        if (playingIndex != index) {
            playingIndex = index;
            notifyDataSetChanged();
        }
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    /**
     * The row whose action popup was opened last, -1 when none since the data was set.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void startPlayingAnimation() {
        animating = true;
        // Checking getAnimation keeps a repeated call from restarting an animation that is already
        // running.
        if (playingView != null && playingView.getAnimation() == null) {
            playingView.startAnimation(playingAnimation);
        }
    }

    public void stopPlayingAnimation() {
        animating = false;
        if (playingView != null) {
            playingView.clearAnimation();
        }
    }

    public void setPlayingView(ImageView view) {
        // Moving to another view stops the old one's animation, so only one row animates.
        if (playingView != null && playingView != view) {
            playingView.clearAnimation();
        }
        playingView = view;
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VideoInfo video = videos.get(position);
        holder.name.setText(video.name);
        holder.detail.setText(formatSize(video.size) + "  " + (video.createTime == null ? "" : video.createTime));

        Bitmap thumb = ImageLoader.getInstance().getMemoryCache(video.MD5);
        if (thumb != null) {
            holder.thumb.setImageBitmap(thumb);
        } else {
            holder.thumb.setImageResource(R.drawable.files_thumb_placeholder);
            // The MD5 is passed as both the lookup value and the cache key; the placeholder stays
            // until the row is bound again with a cached bitmap.
            ImageLoader.getInstance().loadBitmapFromDiskOrRemote(video.path, video.MD5, video.MD5);
        }

        if (position == playingIndex) {
            holder.state.setVisibility(View.VISIBLE);
            holder.itemView.setSelected(true);
            // Recording the holder's icon here lets the animation methods reach the row without
            // another bind.
            setPlayingView(holder.state);
            if (animating) {
                holder.state.startAnimation(playingAnimation);
            }
        } else {
            // A recycled holder that was the playing row now shows another video, so the adapter
            // drops its reference before clearing the icon.
            if (holder.state == playingView) {
                setPlayingView(null);
            }
            holder.state.clearAnimation();
            holder.state.setVisibility(View.INVISIBLE);
            holder.itemView.setSelected(false);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, since rows
                // shift after inserts and removals; NO_POSITION during a pending layout means the
                // click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                selectedIndex = pos;
                if (listener != null) {
                    listener.onItemClick(v, pos);
                }
            }
        });
    }

    private static String formatSize(long size) {
        // Binary units with two decimals: 1572864 bytes gives "1.50M", 512 gives "0.50K", and
        // anything below 1 MB is shown in K.
        if (size >= 1024L * 1024 * 1024) return String.format("%.2fG", size / (1024f * 1024 * 1024));
        if (size >= 1024L * 1024) return String.format("%.2fM", size / (1024f * 1024));
        return String.format("%.2fK", size / 1024f);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name;
        TextView detail;
        ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.file_item_thumb);
            name = (TextView) itemView.findViewById(R.id.file_item_name);
            detail = (TextView) itemView.findViewById(R.id.file_item_detail);
            state = (ImageView) itemView.findViewById(R.id.file_item_state);
        }
    }
}
