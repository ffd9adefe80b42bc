package com.calnefen.controler.remote.connection;

import android.os.Handler;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.remote.device.DeviceInfo;

/**
 * Holds what every client shares: the device, the listeners, the main-thread handler and the
 * link state code.
 */
public abstract class AbstractRemoteClient implements RemoteClient {
    protected DeviceInfo device;
    protected RemoteClient.StateListener stateListener;
    protected RemoteClient.ReceiveListener receiveListener;
    /**
     * Listener and discovery callbacks are posted here, on the main thread.
     */
    protected Handler handler = ControlerApplication.mainHandler;
    private volatile int linkState = 100011;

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
    public int getLinkState() {
        return linkState;
    }

    @Override
    public void setLinkState(int code) {
        linkState = code;
    }

    @Override
    public void fetchScreenshot(int port, RemoteClient.ClientCallback callback) {
        receiveFile(port, callback);
    }
}
