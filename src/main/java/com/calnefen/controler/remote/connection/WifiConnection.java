/*
 * Keeps a UDP control link to one device and adds TCP uploads, a one-shot TCP file receiver and,
 * for newer peers, a SIP-side file client. connect opens a connected DatagramSocket, starts a
 * DatagramReceiver thread for incoming JSON commands, and queues a heartbeat and a 5 s timeout
 * check on the writer thread, which is the only thread that calls socket.send. The link moves from
 * 100010 to 100005 only after both the SIP attempt and the first 10002 reply succeed. The SIP
 * thread and the receiver each check the other's flag under the instance lock, so whichever
 * finishes second promotes the state. disconnect quits the writer thread, so an instance cannot be
 * connected again.
 */
package com.calnefen.controler.remote.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.analytics.core.Analytics;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.util.ByteUtils;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.remote.command.JsonCmdParser;
import com.calnefen.controler.remote.command.ParseResults;
import com.calnefen.controler.remote.device.MessageHeader;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.management.FileTransportClient;
import com.calnefen.controler.remote.transport.TcpTransporter;
import com.calnefen.controler.remote.transport.TransferItem;
import com.calnefen.controler.remote.transport.Transporter;
import com.calnefen.rklogger.core.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * UDP control link to a peer whose host and port come from the device. Outgoing datagrams go
 * through a single writer thread and incoming ones through DatagramReceiver. The link counts as
 * fully up only once the SIP side (sipState) and the peer's heartbeat reply (peerState) have both
 * reported success.
 */
public class WifiConnection extends AbstractRemoteClient {

    private static final String TAG = "WifiConnection";
    /**
     * What codes for writerHandler: a queued outgoing datagram, a heartbeat to build and queue,
     * and the 5 s check for a heartbeat reply.
     */
    private static final int MSG_SEND_PACKET = 1001;
    private static final int MSG_HEART_BEAT = 1002;
    private static final int MSG_TIME_OUT = 1003;
    /**
     * Counts consecutive timeout checks that found no reply since the last heartbeat. It drops
     * back to 0 as soon as a check sees a reply, and once it reaches 3 the next failing check
     * tears the link down.
     */
    private int retryCount;
    private DatagramSocket socket;
    /**
     * Created by the first transmit and replaced when it is no longer connected; released only by
     * release.
     */
    private Transporter transmitter;
    private DatagramReceiver receiveThread;
    /**
     * -1 while no SIP result exists, 1 when SIP connected or the peer version uses no SIP, 2 when
     * the SIP connect failed; both completion paths read it under the instance lock.
     */
    private volatile int sipState = -1;
    /**
     * Stays -1 until the first 10002 reply arrives while the state is 100010, and is then
     * set to 1.
     */
    private volatile int peerState = -1;
    /**
     * lastSendTime is stamped on the writer thread when a heartbeat is queued, and lastReceiveTime
     * on the receiver when a 10002 arrives. A reply counts only if it is later than the last
     * heartbeat: a heartbeat at 7000 ms and a last reply at 6500 ms give -500, which counts as a
     * miss.
     */
    private long lastSendTime, lastReceiveTime;
    /**
     * Created at most once, on a background thread in connect, and returned by getFileClient; it
     * stays null for peers below version code 30000.
     */
    private FileTransportClient sipClient;
    /**
     * Started in the constructor, so every instance owns a live thread from creation until
     * disconnect quits it.
     */
    private HandlerThread writerThread = new HandlerThread("writer_thread");
    /**
     * Handler on writerThread's looper; disconnect sets it to null, and send and connect check it
     * to tell that the instance is finished.
     */
    private Handler writerHandler;

    public WifiConnection() {
        writerThread.start();
        // All sends, heartbeats and timeout checks run one after another on this thread, so
        // datagrams never interleave and retryCount is touched only here.
        writerHandler = new Handler(writerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SEND_PACKET:
                        byte[] data = (byte[]) msg.obj;
                        // Messages still queued after disconnect has nulled or closed the socket
                        // are dropped here instead of throwing.
                        if (data != null && socket != null && socket.isConnected()) {
                            DatagramPacket packet = new DatagramPacket(data, data.length);
                            try {
                                socket.send(packet);
                            } catch (IOException e) {
                                Log.e(TAG, "packet sent fail", e);
                            }
                        }
                        break;
                    case MSG_HEART_BEAT:
                        // The heartbeat goes through send, so it is queued behind any packets
                        // already waiting; lastSendTime marks when it was queued, not when it left
                        // the socket.
                        byte[] packet = JsonCmdBuilder.getInstance().buildActiveHeartBeat();
                        send(packet);
                        lastSendTime = System.currentTimeMillis();
                        break;
                    case MSG_TIME_OUT:
                        Log.d("TIME_OUT", "timeout counet:" + retryCount);
                        // A negative difference means no 10002 arrived after the last heartbeat.
                        long diffTime = lastReceiveTime - lastSendTime;
                        if (diffTime < 0) {
                            Log.e("TIME_OUT", "diffTime counet:" + diffTime);
                            // Three more heartbeats are allowed: retryCount goes 0, 1, 2, 3 over
                            // the first three misses. The fourth miss, about 20 s after the
                            // unanswered heartbeat, takes the teardown branch.
                            if (retryCount < 3) {
                                retryCount++;
                                sendEmptyMessage(MSG_HEART_BEAT);
                                sendEmptyMessageDelayed(MSG_TIME_OUT, 5 * 1000);
                            } else {
                                // Notifications run through handler. The state listener gets 1001
                                // with null instead of the connection, an analytics event is
                                // logged, and discovery is told 100007 and then started again with
                                // no argument.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (stateListener != null) {
                                            stateListener.onEvent(1001, null);
                                        }
                                        Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                                        if (discovery != null) {
                                            Analytics.onEvent(ControlerApplication.instance, "tap_tabbar_album");
                                            discovery.notifyListeners(100007, WifiConnection.this);
                                            discovery.startDiscovery(null);
                                        }

                                    }
                                });

                                // The receive listener gets a synthesized 10003 result, the same
                                // type the device sends when it closes its remote screen, so it
                                // reacts as it does to that message.
                                if (receiveListener != null) {
                                    ParseResults.ParseResult aresult = new ParseResults.ParseResult();
                                    aresult.type = 10003;
                                    receiveListener.onReceive(aresult);
                                }

                                // disconnect closes the socket, quits this writer thread and drops
                                // writerHandler, so no further timeout is scheduled.
                                WifiConnection.this.disconnect();
                            }
                        } else {
                            // A reply was seen, so the miss count starts over and the next
                            // heartbeat and check are queued; this keeps a 5 s cycle running for
                            // as long as the link lives.
                            retryCount = 0;
                            sendEmptyMessage(MSG_HEART_BEAT);
                            sendEmptyMessageDelayed(MSG_TIME_OUT, 5 * 1000);
                        }

                        break;
                }
            }

        };

    }

    /**
     * Opens the UDP link to device and returns true only when a connected socket results. Through
     * handler, the state listener gets 1000 or 1002 and discovery gets 100010 or 100006. With no
     * device, or after disconnect, nothing is opened and false is returned.
     */
    @Override
    public boolean connect(RemoteClient.StateListener listener) {
        Log.e(TAG, "connect");
        stateListener = listener;

        boolean success = true;
        // A link torn down by disconnect has no writer thread left, so it is not set up again.
        if (device != null && socket == null && writerHandler != null) {// 已经获得连接信息，但是尚未建立连接
            try {
                // Bound to any free local port.
                socket = new DatagramSocket();
                // Connecting the UDP socket fixes the remote address, so send() needs no address
                // and receive() accepts only this peer.
                socket.connect(InetAddress.getByName(device.host), device.port);
            } catch (UnknownHostException e) {
                success = false;
                Log.e(TAG, "can't find host", e);
            } catch (SocketException e) {
                success = false;
                Log.e(TAG, "socket connect fail", e);
            }
        }

        if (socket != null) {
            if (success) {
                // 100010 marks the UDP side as up while the heartbeat reply and the SIP result are
                // still outstanding.
                setLinkState(100010);
            }
            // Copied to a final local so the posted Runnable can read it.
            final boolean ok = success;
            handler.post(new Runnable() { // 通知状态
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onEvent(ok ? 1000 : 1002, WifiConnection.this);
                    }
                    Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                    if (discovery != null) {
                        discovery.notifyListeners(ok ? 100010 : 100006, WifiConnection.this);
                    }

                }
            });

            if (success) {
                // The receiver keeps its own reference to this socket.
                receiveThread = new DatagramReceiver(socket);

                receiveThread.start();

                // The first heartbeat and its 5 s check start the liveness cycle that the writer
                // thread then keeps rescheduling.
                writerHandler.sendEmptyMessage(MSG_HEART_BEAT);
                writerHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 5 * 1000);


                if (device.calnefenServerVersionCode >= 30000) {// 新版本对端：另行建立 SIP 连接
                    // The SIP connect may block, so it runs on its own thread. Holding the
                    // instance lock makes its check of peerState one step with the receiver's
                    // check of sipState.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (WifiConnection.this) {
                                if (sipClient == null) {
                                    // 初始化 SIP 连接
                                    sipClient = new FileTransportClient(getDevice().host, 5060, 5061);
                                    // Success yields 1 and failure 2; the two port numbers are
                                    // passed to the client as written.
                                    sipState = sipClient.connect() ? 1 : 2;
                                    // A failed SIP connect ends the whole link and tells discovery
                                    // 100006, whatever the heartbeat has done.
                                    if (sipState == 2) {
                                        WifiConnection.this.disconnect();
                                        final Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                                        if (discovery != null) {
                                            ControlerApplication.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    discovery.notifyListeners(100006, WifiConnection.this);
                                                }
                                            });
                                        }
                                        return;
                                    }

                                    // peerState -1 means no heartbeat reply yet; when it arrives,
                                    // the receiver sees sipState 1 and promotes the link itself.
                                    if (peerState != -1) {
                                        if (sipState == 1 && peerState == 1) {
                                            // The state is raised only from 100010, so a link
                                            // already torn down (100011) stays down.
                                            if (getLinkState() == 100010) {
                                                setLinkState(100005);
                                            }

                                            final Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                                            if (discovery != null) {
                                                ControlerApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        discovery.notifyListeners(100005, WifiConnection.this);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                } else {
                    // Peers below 30000 have no SIP side, so sipState becomes 1 at once. If a
                    // reply already arrived while sipState was -1, the link is promoted here.
                    synchronized (this) {
                        sipState = 1;
                        if (sipState == 1 && peerState == 1) {
                            if (getLinkState() == 100010) {
                                setLinkState(100005);
                            }

                            final Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                            if (discovery != null) {
                                ControlerApplication.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        discovery.notifyListeners(100005, WifiConnection.this);
                                    }
                                });
                            }
                        }
                    }
                }

            } else {
                // The socket a failed lookup or connect left behind is dropped, so a later
                // connect() sets the link up again instead of reusing it.
                socket.close();
                socket = null;
            }
            // After setup this reports the connected socket; after a failure socket is null, so
            // false.
            return socket != null && socket.isConnected();
        }

        return false;
    }

    /**
     * Tears the connection down. It posts the 1001/100012 notifications,
     * closes the socket, clears the listeners and stops the worker threads. It is a no-op once the
     * socket is null, and it always returns true.
     */
    @Override
    public boolean disconnect() {
        Log.e(TAG, "disconnect");
        if (socket != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onEvent(1001, WifiConnection.this);
                    }
                    Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                    if (discovery != null) {
                        discovery.notifyListeners(100012, WifiConnection.this);
                    }
                }
            });

            // The notification was posted before the listeners are cleared. The Runnable reads
            // stateListener later, and may see null by then. Closing comes first: it releases the
            // receiver blocked in receive(), which disconnect() would otherwise wait for.
            socket.close();
            socket.disconnect();

            socket = null;
            stateListener = null;
            receiveListener = null;
            // 100011 is the torn-down state; the completion paths compare against 100010, so they
            // no longer promote this link.
            setLinkState(100011);

            if (receiveThread != null) {
                // The receiver has already been released by the close above; the interrupt and the
                // null only drop this object's hold on it.
                receiveThread.interrupt();
                receiveThread = null;
            }

            // After quitting, this instance can no longer send, so a later connect() reports
            // false.
            if (writerThread != null) {
                writerThread.quit();
                writerThread = null;
            }

            if (writerHandler != null) {
                writerHandler.removeMessages(MSG_TIME_OUT);
                writerHandler = null;
            }

            if (sipClient != null) {
                sipClient.close();
            }
        }
        return true;
    }

    /**
     * True only at 100005, once both the SIP side and the heartbeat reply have succeeded, and
     * while the socket is still connected; at 100010 it is false.
     */
    @Override
    public boolean isConnected() {
        return socket != null && 100005 == getLinkState() ? socket.isConnected() : false;
    }

    /**
     * Queues the bytes for the writer thread and returns their length, which counts what was
     * queued, not what was sent; a later socket failure is only logged. Returns -1 for null or
     * empty data and after disconnect. The array itself is queued, not a copy, so the caller must
     * not change it afterwards.
     */
    @Override
    public int send(byte[] data) {
        if (data != null && data.length > 0 && writerHandler != null) {
            Message msg = writerHandler.obtainMessage();
            msg.what = MSG_SEND_PACKET;
            msg.obj = data;
            writerHandler.sendMessage(msg);
            return data != null ? data.length : 0;
        }
        return -1;
    }

    /**
     * Unlike disconnect, it also releases the TCP transporter used by transmit.
     */
    @Override
    public void release() {
        disconnect();
        if (transmitter != null) {
            transmitter.release();
        }
    }

    /**
     * Reuses one TcpTransporter to the device's data port and replaces it when it is no longer
     * connected. While it is busy with an earlier batch, the new items are refused with
     * onError(-2000) and not queued; otherwise the listener replaces any earlier one before the
     * items are submitted.
     */
    @Override
    public void transmit(List<TransferItem> items, Transporter.TransmitListener listener) {
        if (transmitter == null) {
            transmitter = new TcpTransporter(device.host, device.dataPort);
        } else if (!transmitter.isConnected()) {
            transmitter.disconnect();
            transmitter = new TcpTransporter(device.host, device.dataPort);
        }

        if (transmitter.isBusy()) {
            if (listener != null) {
                listener.onError(-2000);
            }
        } else {
            transmitter.setTransmitListener(listener);

            transmitter.submit(items);
        }
    }

    /**
     * Does nothing when no transfer was ever started or the transporter is idle.
     */
    @Override
    public void cancelTransmit() {
        if (transmitter != null) {
            if (transmitter.isBusy()) {
                transmitter.cancel();
            }
        }
    }

    /**
     * Any receiver still listening is closed first. The new one opens its server socket in the
     * constructor, on the calling thread, then waits for one sender on its own thread. A null
     * callback makes the constructor throw RuntimeException.
     */
    @Override
    public void receiveFile(int port, RemoteClient.ClientCallback callback) {
        this.reset();

        fileReceiver = new FileReceiver(port, callback);
        fileReceiver.start();
    }

    /**
     * Closing the server socket makes a pending accept throw, so a waiting receiver ends with
     * onFailure(-10000).
     */
    @Override
    public void reset() {
        if (fileReceiver != null && fileReceiver.isListening()) {
            fileReceiver.closeServer();
        }
    }

    @Override
    public FileTransportClient getFileClient() {
        return sipClient;
    }

    /**
     * Only the latest receiver is kept; reset and receiveFile act on it.
     */
    private FileReceiver fileReceiver = null;

    /**
     * Accepts one TCP connection and writes what it sends to a new file in the external cache
     * directory. The first read starts with an 11-byte header and a name payload; the bytes after
     * them, and all later reads, are file data.
     */
    class FileReceiver extends Thread {
        /**
         * 1 flag byte, 8 length bytes and 2 payload-size bytes.
         */
        final int headerSize = 11;
        /**
         * Where file data starts in the current read: past the header and name on the first read,
         * 0 on later ones.
         */
        int port, payloadOffset = 0;
        RemoteClient.ClientCallback callback;

        File file;
        ServerSocket serverSocket;

        public FileReceiver(int port, RemoteClient.ClientCallback callback) {
            this.port = port;
            try {
                this.callback = callback;
                serverSocket = new ServerSocket(this.port);
                // accept() gives up after 10 s and ends with onFailure(-10000).
                serverSocket.setSoTimeout(10000);
                serverSocket.setReceiveBufferSize(1024 * 1024);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception ignored) {
                        Log.e(TAG, ignored.getMessage());
                    }
                }
            }
            if (callback == null) {
                throw new RuntimeException();
            }
        }

        public boolean isListening() {
            return serverSocket != null && !serverSocket.isClosed();
        }

        /**
         * Assumes serverSocket is not null; reset calls it only after isListening has checked
         * that.
         */
        public void closeServer() {
            if (!serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (Exception ignored) {
                    Log.e(TAG, ignored.getMessage());
                }
            }
        }

        @Override
        public void run() {
            // 512 KiB read buffer; one read may return fewer bytes than the sender wrote at once.
            byte[] buffer = new byte[524288];

            // A null serverSocket means the constructor could not create it.
            if (serverSocket != null) {
                callback.onStart();
            } else {
                callback.onFailure(-1000);
                return;
            }

            BufferedInputStream inputStream = null;
            BufferedOutputStream outputStream = null;
            int size;
            boolean isFirstPacket = true;
            MessageHeader header = null;
            try {
                // Waits at most the 10 s set in the constructor; only one sender is served.
                Socket socket = serverSocket.accept();
                callback.onProgress();

                inputStream = new BufferedInputStream(socket.getInputStream());
                while ((size = inputStream.read(buffer)) != -1) {
                    if (isFirstPacket) {//解析协议头部
                        if (size >= headerSize) {
                            header = parseHeader(buffer);
                            // With a 20-byte name payload, payloadOffset is 31, so the first write
                            // takes buffer[31..size).
                            payloadOffset = headerSize + header.size;

                            // An invalid header stops the loop before any file exists, so no
                            // onSuccess follows.
                            if (header.code == -1) {
                                break;
                            }
                        }
                        isFirstPacket = false;
                    } else {//后续数据不含头部
                        payloadOffset = 0;
                    }

                    if (file == null) {
                        // Only the last path element of the header text is kept, after the current
                        // millis: text dir/a.jpg becomes <millis>_a.jpg. Without a text, Java
                        // string concatenation puts the word null in its place.
                        String name = header.text != null ? new File(header.text).getName() : null;
                        file = new File(ControlerApplication.instance.getExternalCacheDir(), System.currentTimeMillis() + "_" + name);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    }

                    outputStream.write(buffer, payloadOffset, size - payloadOffset);
                    callback.onProgress();
                }

            } catch (SocketTimeoutException e) {
                Log.e(TAG, e.getMessage());
                callback.onFailure(-10000);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                callback.onFailure(-10000);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                callback.onFailure(-10000);
            } finally {
                // outputStream is closed only inside this block, which runs whenever an input
                // stream was opened, and an input stream always exists once a file does.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                // Closing the server frees the port for the next receiveFile.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                // onSuccess runs in finally, so a partly written file is still delivered after an
                // error.
                if (file != null) {
                    callback.onSuccess(file.getAbsolutePath());
                }
            }
        }

        /**
         * MessageHeader解析
         *
         * @param buffer
         * @return MessageHeader
         */
        private MessageHeader parseHeader(byte[] buffer) {
            // Byte 0 must be 0x11. Bytes 1–8 hold the total length, decoded by
            // ByteUtils.bytesToLong, which must be at least 11. Bytes 9–10 hold the payload size
            // as a non-negative short, and the payload starts at offset 11. A failed check returns
            // a header with code -1 and no later fields set.
            MessageHeader header = new MessageHeader();

            byte flags = buffer[0];
            if (flags != 0x11) {
                header.code = -1;
                return header;
            }
            header.flags = flags;

            byte[] lengthInBytes = new byte[8];
            System.arraycopy(buffer, 1, lengthInBytes, 0, lengthInBytes.length);
            long length = ByteUtils.bytesToLong(lengthInBytes);
            if (length < headerSize) {
                header.code = -1;
                return header;
            }
            // Stored without the 11 header bytes: a length of 1011 gives 1000.
            header.length = length - headerSize;

            byte[] payloadSizeInBytes = new byte[2];
            System.arraycopy(buffer, 9, payloadSizeInBytes, 0, payloadSizeInBytes.length);
            short payloadSize = ByteUtils.bytesToShort(payloadSizeInBytes);
            if (payloadSize < 0) {
                header.code = -1;
                return header;
            }
            header.size = payloadSize;
            // The payload is decoded as UTF-8 into the text used for the file name.
            if (buffer.length > payloadSize + headerSize) {//截取负载
                byte[] payloadInBytes = new byte[payloadSize];
                System.arraycopy(buffer, headerSize, payloadInBytes, 0, payloadInBytes.length);
                try {
                    header.text = new String(payloadInBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            return header;

        }

    }

    /**
     * Reads datagrams from the connected socket, parses each as a JSON command and acts on types
     * 10001, 10002 and 10003. It runs until an exception, such as the one receive throws once
     * disconnect closes the socket, or until the early return after a SIP failure.
     */
    class DatagramReceiver extends Thread {
        /**
         * DatagramSocket.receive cuts longer datagrams to this size, and the rest is lost.
         */
        private final int bufferSize = 1024;
        private byte[] buffer = new byte[bufferSize];
        private DatagramSocket socket;
        /**
         * Taken from the socket's state at construction, so a receiver given an unconnected socket
         * ends at once.
         */
        private boolean running = false;

        public DatagramReceiver(DatagramSocket socket) {
            this.socket = socket;
            this.running = socket.isConnected();
        }

        @Override
        public void run() {
            // The local copy keeps this loop's socket reachable even after stopReceiving sets the
            // field to null.
            DatagramSocket socket = this.socket;

            try {
                while (running) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);

                    // Copies only the received bytes, because the reused buffer may still hold the
                    // tail of a longer, earlier datagram.
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
                    Log.d(TAG, "ReceiveTask : " + new String(data));
                    // The bytes are decoded with the platform's default charset before parsing.
                    ParseResults.ParseResult resultData = JsonCmdParser.getInstance().parse(new String(data));
                    if (resultData != null) {
                        switch (resultData.type) {
                            case 10001:
                                if (receiveListener != null) {
                                    receiveListener.onReceive(resultData);
                                }
                                // The reply is built from the 10001 message's payload and queued
                                // through the writer thread.
                                byte[] packet2 = JsonCmdBuilder.getInstance().buildHeartBeat((int) resultData.payload);
                                send(packet2);
                                break;
                            case 10003:
                                // The device closed its remote screen; the listener closes ours.
                                if (receiveListener != null) {
                                    receiveListener.onReceive(resultData);
                                }
                                break;
                            case 10002:
                                // The lock is shared with the SIP thread in connect, so peerState
                                // and sipState are checked and set as one step.
                                synchronized (WifiConnection.this) {
                                    lastReceiveTime = System.currentTimeMillis();
                                    // Replies that arrive once the link is at 100005 or torn down
                                    // only refresh lastReceiveTime.
                                    if (getLinkState() == 100010) {
                                        final Discovery discovery = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000);
                                        peerState = 1;
                                        if (sipState == 2) {
                                            WifiConnection.this.disconnect();
                                            if (discovery != null) {
                                                ControlerApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        discovery.notifyListeners(100006, WifiConnection.this);
                                                    }
                                                });
                                            }
                                            // The return leaves run through finally, so this
                                            // receiver stops.
                                            return;
                                        }

                                        // SIP is still pending; the SIP thread promotes the link
                                        // once it sees peerState 1.
                                        if (sipState == -1) {
                                            break;
                                        }

                                        if (sipState == 1) {
                                            setLinkState(100005);

                                            if (discovery != null) {
                                                ControlerApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        discovery.notifyListeners(100005, WifiConnection.this);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (resultData != null) {
                        Log.d(TAG, "resultData  | action:" + resultData.type);
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, "", e);
            } catch (IOException e) {
                Log.e(TAG, "received data fail", e);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            } finally {
                // Any exit, including the socket being closed by disconnect, closes this socket and
                // ends the thread.
                stopReceiving();
            }
        }

        /**
         * Also reached from run's finally, so the socket shared with WifiConnection is closed on
         * every exit; the isClosed check makes a second call do nothing.
         */
        public void stopReceiving() {
            running = false;
            if (socket != null && !socket.isClosed()) {
                socket.disconnect();
                socket.close();
                socket = null;
            }
        }

    }

}
