package com.calnefen.controler.remote.transport;

import java.util.List;

/**
 * Uploads batches of files to the device, one batch at a time.
 */
public interface Transporter {

    boolean isConnected();

    void disconnect();

    boolean isBusy();

    void setTransmitListener(TransmitListener listener);

    /**
     * Starts uploading the items in the background.
     */
    void submit(List<TransferItem> items);

    /**
     * Stops the running batch; the listener gets onCancelled.
     */
    void cancel();

    /**
     * Cancels and closes the connection for good.
     */
    void release();

    /**
     * Called on the upload thread.
     */
    interface TransmitListener {
        /**
         * totalBytes is a Long: the size of the whole batch.
         */
        void onStart(Object totalBytes);

        /**
         * After each file: the number of files in the batch and the number sent so far (the
         * callers show them as "sent/total").
         */
        void onProgress(int total, int sent);

        void onSuccess(Object result);

        void onError(int errorCode);

        void onCancelled();

        /**
         * Bytes of the batch sent so far.
         */
        void onBytesSent(long bytes);
    }
}
