package com.calnefen.controler.remote.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnefen.controler.R;

/**
 * Shown while no device is listed: a tip on how to find one, a spinner while scanning and a
 * button to scan again.
 */
public class DeviceGuideView {
    private final View view;
    private final TextView tipsText;
    private final ProgressBar loadingBar;
    private final Button retryButton;
    private ConnectStateListener listener;

    public DeviceGuideView(Activity activity, FrameLayout parent) {
        view = LayoutInflater.from(activity).inflate(R.layout.remote_device_guide, parent, false);
        tipsText = (TextView) view.findViewById(R.id.remote_guide_tips);
        loadingBar = (ProgressBar) view.findViewById(R.id.remote_guide_loading);
        retryButton = (Button) view.findViewById(R.id.remote_guide_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStateChanged(true);
                }
            }
        });
    }

    public void setListener(ConnectStateListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    /**
     * wifiOn false tells the user to turn Wi-Fi on; true how to get the device found.
     */
    public void updateTips(boolean wifiOn) {
        tipsText.setText(wifiOn ? R.string.remote_guide_tips : R.string.remote_guide_wifi_off);
    }

    public void startLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
    }

    public void stopLoading() {
        loadingBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }
}
