package com.calnefen.controler.remote.connection;

import android.os.Handler;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.remote.device.DeviceInfo;

/**
 * Holds what every client shares: the device, the listeners, the main-thread handler and the
 * default (state) code.
 */
public abstract class AbstractRemoteClient implements RemoteClient {
    protected DeviceInfo device;
    protected RemoteClient.StateListener stateListener;
    protected RemoteClient.ReceiveListener receiveListener;
    /**
     * Listener and discovery callbacks are posted here, on the main thread.
     */
    protected Handler handler = ControlerApplication.mainHandler;
    private volatile int defaultCode = 100011;

    @Override
    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public DeviceInfo getDevice() {
        return device;
    }

    @Override
    public void setReceiveListener(RemoteClient.ReceiveListener listener) {
        receiveListener = listener;
    }

    @Override
    public int getDefaultCode() {
        return defaultCode;
    }

    @Override
    public void setDefaultCode(int code) {
        defaultCode = code;
    }

    @Override
    public void fetchScreenshot(int port, RemoteClient.ClientCallback callback) {
        receiveFile(port, callback);
    }
}
