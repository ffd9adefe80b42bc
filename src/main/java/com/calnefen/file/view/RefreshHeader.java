/*
 * Pull-to-refresh header for the ptr library's PtrFrameLayout, which calls these PtrUIHandler
 * methods as a pull moves through its states. While the finger is down, the text switches between
 * pull and release. Once the refresh begins it shows loading and the icon spins. On completion the
 * spin stops and the text shows done, and reset clears the spin and restores the pull text for the
 * next pull.
 */
package com.calnefen.file.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.controler.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Header of the video list's pull to refresh: a spinning icon and a line of text that follow the
 * pull states (pull down, release, refreshing, done).
 */
public class RefreshHeader extends FrameLayout implements PtrUIHandler {
    private ImageView icon;
    private TextView text;
    private Animation spin;

    public RefreshHeader(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.file_refresh_header, this);
        icon = (ImageView) view.findViewById(R.id.refresh_header_icon);
        text = (TextView) view.findViewById(R.id.refresh_header_text);
        // Loaded once and reused for every refresh; each startAnimation call plays it again from
        // the start.
        spin = AnimationUtils.loadAnimation(context, R.anim.video_item_playing_anim);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        icon.clearAnimation();
        text.setText(R.string.files_refresh_pull);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        text.setText(R.string.files_refresh_pull);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        text.setText(R.string.files_refresh_loading);
        icon.startAnimation(spin);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        icon.clearAnimation();
        text.setText(R.string.files_refresh_done);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Reacts only while the finger is down in the prepare state. Example: with an offset to
        // refresh of 150 px, a pull to 160 px shows the release text, and easing back to 140 px
        // shows pull again.
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            boolean over = indicator.getCurrentPosY() >= indicator.getOffsetToRefresh();
            text.setText(over ? R.string.files_refresh_release : R.string.files_refresh_pull);
        }
    }
}
