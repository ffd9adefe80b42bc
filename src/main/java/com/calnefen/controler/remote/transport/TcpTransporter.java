/*
 * Sends a batch of files to the device's data port over one TCP socket that is kept between
 * batches. submit copies the list and starts one background thread, which opens the socket if
 * needed, writes one frame per file and reports to the listener as it goes. While that thread
 * runs, further submits are dropped. cancel only sets a flag that the thread checks between
 * chunks. disconnect closes the shared socket, which also ends a write in progress with an
 * IOException.
 */
package com.calnefen.controler.remote.transport;

import com.calnefen.controler.util.ByteUtils;
import com.calnefen.rklogger.core.Log;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads files over one TCP connection to the device's data port. Each file is one frame laid
 * out like the files the device pushes to the phone (see WifiConnection.FileReceiver):
 * byte actionCode, long frame length (header, name and data), short name length, the UTF-8
 * name, then the file bytes. Numbers are big-endian (ByteUtils).
 */
public class TcpTransporter implements Transporter {
    private static final String TAG = "TcpTransporter";
    /**
     * Fixed part of each frame: 1 action byte, 8 length bytes and 2 name-length bytes, 11 in all.
     */
    private static final int HEADER_SIZE = 11;

    private final String host;
    private final int port;
    private Socket socket;
    private volatile TransmitListener listener;
    private volatile Thread worker;
    private volatile boolean cancelled;

    public TcpTransporter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "close fail", e);
            }
        }
    }

    @Override
    public boolean isBusy() {
        return worker != null;
    }

    @Override
    public void setTransmitListener(TransmitListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void submit(List<TransferItem> items) {
        // A submit that arrives while a batch is still running is ignored, and the listener is not
        // told.
        if (worker != null) return;
        final List<TransferItem> batch = new ArrayList<>(items);
        cancelled = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    transmit(batch);
                } finally {
                    // Clears the busy mark however transmit ends, so the next submit can start.
                    worker = null;
                }
            }
        }, "tcp_transporter");
        worker.start();
    }

    private void transmit(List<TransferItem> items) {
        TransmitListener l = listener;
        long total = 0;
        for (TransferItem item : items) {
            total += item.fileSize;
        }
        // The total is the sum of the announced sizes; files of 1,000 and 2,000 bytes give 3000.
        if (l != null) l.onStart(Long.valueOf(total));
        long sent = 0;
        int done = 0;
        try {
            // An open socket from an earlier batch is reused; otherwise a new one connects, giving
            // up after 5000 ms.
            if (!isConnected()) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 5000);
            }
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
            byte[] buffer = new byte[64 * 1024];
            for (TransferItem item : items) {
                byte[] name = item.fileName.getBytes(StandardCharsets.UTF_8);
                out.write(item.actionCode);
                // The frame length counts header, name and data: a 1,000-byte file named "a.txt"
                // (5 UTF-8 bytes) gives 11 + 5 + 1000 = 1016.
                out.write(ByteUtils.longToBytes(HEADER_SIZE + name.length + item.fileSize));
                // Name length as two big-endian bytes, high byte first; OutputStream.write(int)
                // keeps only the low 8 bits of each value.
                out.write(name.length >> 8);
                out.write(name.length);
                out.write(name);
                long left = item.fileSize;
                InputStream in = new FileInputStream(item.filePath);
                try {
                    int read;
                    // Reads no more than the announced size, so a file that has grown since it was
                    // sized adds no extra bytes to the frame.
                    while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        if (cancelled) {
                            // A frame cut short cannot be followed by another, so the link goes.
                            disconnect();
                            if (l != null) l.onCancelled();
                            return;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                        sent += read;
                        if (l != null) l.onBytesSent(sent);
                    }
                } finally {
                    in.close();
                }
                // A file that ended early leaves its frame short of the announced length, so the
                // batch fails.
                if (left > 0) {
                    throw new IOException("file shorter than announced: " + item.filePath);
                }
                out.flush();
                done++;
                if (l != null) l.onProgress(items.size(), done);
            }
            if (l != null) l.onSuccess(Integer.valueOf(done));
        } catch (IOException e) {
            Log.e(TAG, "upload fail", e);
            disconnect();
            if (l != null) {
                // cancel followed by disconnect, as release does, makes the write fail with an
                // IOException; the flag turns that into onCancelled instead of an error.
                if (cancelled) {
                    l.onCancelled();
                } else {
                    l.onError(-10000);
                }
            }
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void release() {
        cancel();
        disconnect();
    }
}
