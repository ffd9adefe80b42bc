package com.calnefen.controler.remote.ui;

/**
 * Asked by the device views for a new scan; true when the loading guide should show meanwhile.
 */
public interface ConnectStateListener {
    void onStateChanged(boolean showLoading);
}
