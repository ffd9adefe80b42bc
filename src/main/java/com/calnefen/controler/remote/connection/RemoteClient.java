package com.calnefen.controler.remote.connection;

import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.management.FileTransportClient;
import com.calnefen.controler.remote.transport.TransferItem;
import com.calnefen.controler.remote.transport.Transporter;

import java.util.List;

/**
 * A link to one device: commands go out through send, device messages come back through the
 * ReceiveListener, and link state through the StateListener (1000 up, 1001 down, 1002 failed).
 * The link state is 100010 connecting, 100005 up, 100011 down.
 */
public interface RemoteClient {

    /**
     * Sets the device this client talks to.
     */
    void setDevice(DeviceInfo device);

    /**
     * Opens the link to the device set before; true when the socket is ready.
     */
    boolean connect(StateListener listener);

    boolean isConnected();

    /**
     * Tears the link down.
     */
    boolean disconnect();

    /**
     * Queues one command; returns its length, or -1 when nothing could be queued.
     */
    int send(byte[] data);

    /**
     * Tears the link down and releases the upload side.
     */
    void release();

    /**
     * Cancels a running upload.
     */
    void cancelTransmit();

    /**
     * Uploads the files to the device.
     */
    void transmit(List<TransferItem> items, Transporter.TransmitListener listener);

    /**
     * Waits on the given port for one file the device pushes.
     */
    void receiveFile(int port, ClientCallback callback);

    /**
     * Asks for the screenshot the device pushes to the given port.
     */
    void fetchScreenshot(int port, ClientCallback callback);

    /**
     * Stops waiting for a pushed file.
     */
    void reset();

    FileTransportClient getFileClient();

    int getLinkState();

    void setLinkState(int code);

    DeviceInfo getDevice();

    void setReceiveListener(ReceiveListener listener);

    interface StateListener {
        void onEvent(int code, Object data);
    }

    /**
     * Receives each message the device sends, as a ParseResults.ParseResult.
     */
    interface ReceiveListener {
        void onReceive(Object message);
    }

    /**
     * Follows one pushed file: onStart when waiting, onProgress as data arrives, onSuccess with
     * the local path, onFailure with an error code.
     */
    interface ClientCallback {
        void onStart();

        void onCancel();

        void onComplete();

        void onSuccess(Object result);

        void onFailure(int errorCode);

        default void onProgress() {
        }
    }
}
