/*
 * Runs a client over two TCP links to one host: ports[0] carries JSON requests and their replies,
 * and every frame read on ports[1] becomes an image result. Each frame is a 9-byte header, made of
 * one action byte and an 8-byte total length, followed by the body. On each link, enqueue stamps a
 * sequence number into the JSON and records the request as pending. A writer thread frames and
 * sends it, and a reader thread cuts incoming frames and matches them to pending requests by seq.
 * Three dispatcher threads pass the responses on to Dispatcher, and a timeout thread answers
 * requests left pending too long.
 */
package com.calnefen.controler.remote.management;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.util.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FileTransportClient {

    private String      host;

    /**
     * Needs at least two entries once the first link connects: the first for the request link, the
     * second for the image channel.
     */
    private int[]       ports;

    private TransportConnection connection;

    private ImageChannel imageConnection;

    public FileTransportClient(String host, int ... ports) {
        this.host  = host;
        this.ports = ports;
    }

    /**
     * Must run before any request is sent. The image channel is only tried once the request link
     * is up, and true means both links connected.
     */
    public boolean connect() {
        connection = new TransportConnection(host, ports[0]);
        boolean result = connection.connect();
        if (result) {
            imageConnection = new ImageChannel(host, ports[1]);
            result = imageConnection.connect();
        }
        return result;
    }

    public void close() {
        // The timeout checkers stop only here, as write() closes a link to make it again.
        if (connection != null) {
            connection.close();
            connection.timeoutThread.quit();
        }
        if (imageConnection != null) {
            imageConnection.close();
            imageConnection.timeoutThread.quit();
        }
    }


    /**
     * connection is null until connect runs; enqueue assigns the sequence number and registers the
     * packet before queuing it.
     */
    public void sendRequest(RequestPacket packet) {
        connection.enqueue(packet);
    }

    /**
     * Replies on this channel are not matched by seq; each frame read becomes a 32011 result.
     */
    public void sendImageRequest(RequestPacket packet) {
        imageConnection.enqueue(packet);
    }

    public  void disconnect() {
        close();
    }

    /**
     * One framed TCP link with its own request and response queues, worker threads and timeout
     * thread; both the two-argument constructor and connect must run before it can carry traffic.
     */
    public static class TransportConnection {
        protected Socket                                        socket;

        protected String                                        host;

        protected int                                           port;

        protected BufferedInputStream                           input;

        protected BufferedOutputStream                          output;

        protected ReaderThread                                  readerThread;

        /**
         * Static, so every link, the image channel included, shares one map of requests awaiting
         * replies. Matching and timing out both lock on it, so the reader and the timeout check
         * never both answer the same seq.
         */
        protected volatile static ConcurrentHashMap<Integer, RequestPacket>  pendingRequests = new ConcurrentHashMap<Integer, RequestPacket>(128);

        /// which is used for individual thread.
        protected BlockingQueue<RequestPacket>          requestQueue;

        protected RequestWriter                                 writerThread;

        /// which is used for individual thread.
        protected BlockingQueue<ResponsePacket>         responseQueue;

        protected ResponseDispatcher[]                          responseThreads;


        /**
         * One read fills at most 524288 bytes; when a read ends inside a following frame, the
         * leftover bytes are moved to the front of this buffer and parsed from there.
         */
        protected byte[]                                        readBuffer;

        protected int                                           threadCount = 3;

        /**
         * Static and shared by all links, starting at 1000 so the first seq is 1001; because
         * pendingRequests is shared too, seqs must not repeat across links.
         */
        private static AtomicInteger                            sequence = new AtomicInteger(1000);

        protected Handler                                       timeoutHandler = null;

        /**
         * Created for every instance but started only by the two-argument constructor;
         * FileTransportClient.close quits it, while a reconnect inside write keeps it running.
         */
        protected HandlerThread                                 timeoutThread = new HandlerThread("timeout_checker");

        /**
         * Leaves the queues, the buffer and the timeout handler unset; only the two-argument
         * constructor prepares a usable link.
         */
        public TransportConnection() {

        }

        public TransportConnection(String host, int port) {
            this.port         = port;
            this.host         = host;
            this.readBuffer   = new byte[524288];
            this.requestQueue = new LinkedBlockingQueue<RequestPacket>(512);
            this.responseQueue= new LinkedBlockingQueue<ResponsePacket>(512);


            // The thread is started before getLooper is called, because getLooper returns null for
            // a thread that is not yet alive.
            timeoutThread.start();
            //每500毫秒检查一次等待响应的请求，超时的生成超时响应
            timeoutHandler = new Handler(timeoutThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 100:
                            long currentTime = System.currentTimeMillis();
                            synchronized (pendingRequests) {
                                // ConcurrentHashMap iterators tolerate the removal below during
                                // the loop.
                                for (Map.Entry<Integer, RequestPacket> entry : pendingRequests.entrySet()) {
                                    RequestPacket request = entry.getValue();
                                    long elapsedTime = currentTime - request.sentTime;
                                    // timeoutMillis stays 0 unless the caller sets it, so such a
                                    // request is answered as timed out on the first check made at
                                    // least one millisecond after it was sent.
                                    if (elapsedTime > request.timeoutMillis) {
                                        ResponsePacket response = new ResponsePacket();
                                        response.type = request.type;
                                        response.seq  = request.seq;
                                        // The body comes from buildResultResponse for the
                                        // request's type and seq, and timedOut marks the response
                                        // for whoever handles the result.
                                        response.data = JsonCmdBuilder.getInstance().buildResultResponse(request.type, request.seq);
                                        response.timestamp = System.currentTimeMillis();
                                        response.timedOut = true;
                                        responseQueue.add(response);
                                        pendingRequests.remove(request.seq);
                                    }
                                }
                            }
                            // Re-posting keeps the check running every 500 ms until timeoutThread
                            // is quit.
                            sendEmptyMessageDelayed(100, 500L);
                            break;
                        default:
                            break;
                    }
                }
            };
            timeoutHandler.sendEmptyMessage(100);
        }

        /**
         * One action byte plus an 8-byte length that counts the header as well.
         */
        protected int headerSize() {
            return 9;
        }

        /**
         * Reuses the existing socket, or creates one after write set it to null; the connect call
         * has no timeout. Streams are opened before any thread starts, since the threads use them,
         * and each worker captures this socket when constructed, which ties the worker to it.
         */
        public boolean connect() {
            if (socket == null) {
                socket = new Socket();
            }
            try {
                socket.connect(new InetSocketAddress(host, port));
                input  = new BufferedInputStream(socket.getInputStream());
                output = new BufferedOutputStream(socket.getOutputStream());
                readerThread  = new ReaderThread(this);
                readerThread.start();

                // Three dispatchers take from one response queue, so results may reach Dispatcher
                // in a different order from the one in which they were read.
                responseThreads = new ResponseDispatcher[threadCount];
                for (int i = 0; i < threadCount; i++) {
                    responseThreads[i] = new ResponseDispatcher(this);
                    responseThreads[i].start();
                }
                writerThread = new RequestWriter(this);
                writerThread.start();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        public void close() {
            // A link still being set up on another thread may lack its socket, streams and
            // threads yet; threads started after this end on the closed socket.
            if (socket != null && socket.isConnected()) {
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                    socket.close();

                    if (writerThread != null)
                        writerThread.interrupt();
                    for (int i = 0; responseThreads != null && i < threadCount; i++) {
                        if (responseThreads[i] != null)
                            responseThreads[i].interrupt();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isConnected() {
            // A closed socket still reports connected, so it is checked for closing too.
            return socket != null ? socket.isConnected() && !socket.isClosed() : false;
        }

        /**
         * Called from the writer thread. Returns -1 only for a null buffer and 1 otherwise,
         * including when the write failed.
         */
        public int write(byte[] buffer) {
            if (null == buffer)
                return -1;

            int writeOffset = buffer.length;
            try{
                output.write(buffer, 0, writeOffset);
                output.flush();
            } catch (IOException exx){
                exx.printStackTrace();
                // Only a link that was not closed on purpose is made again; the workers of the
                // old socket end, and the timeout checker goes on.
                if (isConnected()) {
                    try{
                        close();
                        socket = null;
                        connect();
                    } catch (Exception ee){
                        Log.e("FileTransportManager", ee.getMessage());
                    }
                }
            }
            return 1;
        }

        /**
         * Cuts the byte stream into frames and passes each body to dispatchData. It returns null
         * when the stream ends or an exception is thrown, which ends the reader thread. Across
         * reads, currreadposition counts the bytes of the current frame seen so far and
         * fillDataArrayIndex the body bytes copied. actionCode is nonzero once a header is parsed,
         * and together they choose which of three branches handles the next chunk.
         */
        public byte[] readLoop() {
            try {
                final int bytelen = 8;
                // A frame that ends exactly at the end of a read breaks out to here, where all
                // per-frame state starts fresh.
                while (socket.isConnected()) {
                    int readLen = 0;
                    byte actionCode = 0;
                    byte[] headByte = new byte[9];
                    byte[] dataContent = null;
                    int fillDataArrayIndex = 0;
                    int currreadposition = 0;
                    reading:
                    while (true) {
                        int readlen = input.read(readBuffer);

                        // End of stream; the reader thread then finishes.
                        if (readlen == -1) return null;
                        do {
                            // A 4-byte read, for example, is kept in headByte, and the remaining 5
                            // header bytes come from the next read.
                            if (readlen + currreadposition < headerSize()) { //包头不完整，继续读取
                                System.arraycopy(readBuffer, 0, headByte, currreadposition, readlen);
                                currreadposition = currreadposition + readlen;
                                continue reading;
                            }

                            if (currreadposition == 0) { //包头位于本次读取数据的开头
                                actionCode = readBuffer[0];
                                // Any other action code drops the rest of this read and waits for
                                // new data.
                                if (actionCode != 0x13 && actionCode != 0x11) {  //此处解析命令协议，目前保留两种
                                    continue reading;
                                }
                                byte[] lenByte = new byte[bytelen];
                                System.arraycopy(readBuffer, 1, lenByte, 0, lenByte.length);
                                // The length counts the 9 header bytes, so the body is readLen
                                // minus 9.
                                readLen = (int) ByteUtils.bytesToLong(lenByte);
                                dataContent = new byte[readLen - headerSize()];
                                // sou is the number of bytes in this read that lie beyond the
                                // frame. For a 109-byte frame read together with 41 bytes of the
                                // next one, sou is 41. The 100 body bytes from offset 9 are
                                // dispatched, then the 41 bytes are moved to the front and parsed
                                // by the do loop without a new read.
                                int sou = readlen - readLen;
                                if (sou >= 0) {
                                    final int puredatalen = readLen - fillDataArrayIndex - headerSize();
                                    System.arraycopy(readBuffer, headerSize(), dataContent, fillDataArrayIndex, puredatalen);
                                    fillDataArrayIndex = fillDataArrayIndex + puredatalen;
                                    dispatchData(dataContent);
                                    if (sou == 0) {
                                        break reading;
                                    } else {
                                        readlen = readlen - readLen;
                                        System.arraycopy(readBuffer, readLen, readBuffer, 0, readlen); //扰动数据处理
                                        headByte = new byte[headerSize()];
                                        readLen = 0;
                                        dataContent = null;
                                        currreadposition = 0;
                                        fillDataArrayIndex = 0;
                                        actionCode = 0;
                                    }
                                } else {
                                    // The frame continues in later reads; currreadposition now
                                    // equals the bytes read so far, so the next chunk takes the
                                    // third branch.
                                    System.arraycopy(readBuffer, headerSize(), dataContent, 0, readlen - headerSize());
                                    fillDataArrayIndex = fillDataArrayIndex + readlen - headerSize();
                                    currreadposition = readlen;
                                    continue reading;
                                }
                            }
                            else if (actionCode == 0) { //包头的前半部分已在headByte中
                                actionCode = headByte[0];
                                if (actionCode != 0x13 && actionCode != 0x11) {
                                    Log.e("FileTransport.read", "prase head error actionCode = " + actionCode);
                                    continue reading;
                                }
                                // The missing header bytes come from the start of this read. After
                                // a 4-byte read, a 200-byte read of a 109-byte frame gives tmpsize
                                // 5 and sou 95. Body bytes 5 to 104 are dispatched, and the last
                                // 95 bytes are moved to the front.
                                System.arraycopy(readBuffer, 0, headByte,currreadposition, headerSize()- currreadposition);
                                byte[] lenByte = new byte[bytelen];
                                System.arraycopy(headByte, 1, lenByte, 0, lenByte.length);
                                readLen = (int) ByteUtils.bytesToLong(lenByte);
                                dataContent = new byte[readLen - headerSize()];
                                int tmpsize = headerSize() - currreadposition;
                                currreadposition += readlen;
                                int sou = currreadposition - readLen;
                                final int puredatalen = readLen - fillDataArrayIndex - headerSize();
                                if (sou >= 0) {
                                    System.arraycopy(readBuffer, tmpsize, dataContent, fillDataArrayIndex, puredatalen);
                                    fillDataArrayIndex = fillDataArrayIndex + puredatalen;
                                    dispatchData(dataContent);
                                    if (sou == 0) {
                                        break reading;
                                    } else {
                                        readlen = currreadposition - readLen;
                                        System.arraycopy(readBuffer, tmpsize + puredatalen, readBuffer, 0, readlen); //扰动数据处理
                                        headByte = new byte[headerSize()];
                                        readLen = 0;
                                        dataContent = null;
                                        currreadposition = 0;
                                        fillDataArrayIndex = 0;
                                        actionCode = 0;
                                    }
                                } else {
                                    System.arraycopy(readBuffer, tmpsize, dataContent, fillDataArrayIndex, readlen - tmpsize);
                                    fillDataArrayIndex = fillDataArrayIndex + readlen - tmpsize;
                                    continue reading;
                                }
                            }
                            else {
                                // The body continues from earlier reads. With 41 body bytes of a
                                // 109-byte frame already copied, an 80-byte read makes
                                // currreadposition 130 and sou 21. 59 bytes finish the body, and
                                // the last 21 begin the next frame.
                                currreadposition += readlen;
                                int sou = currreadposition - readLen;
                                if (sou >= 0) {
                                    final int zhengliulen = readLen - headerSize() - fillDataArrayIndex;
                                    System.arraycopy(readBuffer, 0, dataContent,fillDataArrayIndex, zhengliulen);
                                    fillDataArrayIndex = fillDataArrayIndex + zhengliulen;
                                    dispatchData(dataContent);

                                    if (sou == 0) {
                                        break reading;
                                    } else {
                                        readlen = currreadposition - readLen;
                                        System.arraycopy(readBuffer, zhengliulen, readBuffer, 0, readlen); //扰动数据处理
                                        headByte = new byte[headerSize()];
                                        dataContent = null;
                                        fillDataArrayIndex = 0;
                                        actionCode = 0;
                                        currreadposition = 0;
                                        readLen = 0;
                                    }
                                } else {
                                    System.arraycopy(readBuffer, 0, dataContent,fillDataArrayIndex, readlen);
                                    fillDataArrayIndex = fillDataArrayIndex + readlen;
                                    continue reading;
                                }
                            }
                        } while (true);
                    }
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception exx){
                exx.printStackTrace();
            }
            return null;
        }

        /**
         * Matches a reply body to its pending request by the seq field and queues a response of
         * that request's type; a body that is not JSON or has no seq is only logged.
         */
        protected void dispatchData(byte[] datas){
            String resultsJson = ByteUtils.bytesToString(datas);
            try {
                JSONObject object = new JSONObject(resultsJson);
                // getString also accepts a numeric seq, turning it into text for Integer.valueOf.
                String seq = object.getString("seq");

                // A seq that is no longer pending, for example one the timeout check already
                // answered, is logged and dropped.
                synchronized (pendingRequests) {
                    RequestPacket packet = pendingRequests.get(Integer.valueOf(seq));
                    if (null == packet) {
                        Log.e("FileTransportManager", "parseData timeout seq is : " + seq);
                    } else {
                        ResponsePacket rspacket = new ResponsePacket();
                        rspacket.type = packet.type;
                        rspacket.seq = Integer.valueOf(seq);
                        // The response gets its own copy of the body bytes.
                        byte[] datacopy = new byte[datas.length];
                        System.arraycopy(datas, 0, datacopy, 0, datacopy.length);
                        rspacket.data = datacopy;
                        rspacket.timestamp = System.currentTimeMillis();
                        responseQueue.add(rspacket);
                        pendingRequests.remove(packet.seq);
                    }
                }
            } catch (Exception exp){
                exp.printStackTrace();
            }
        }

        public BlockingQueue<RequestPacket> getRequestQueue() {
            return requestQueue;
        }

        public BlockingQueue<ResponsePacket> getResponseQueue() {
            return responseQueue;
        }

        /**
         * Every packet gets a new seq and a provisional sentTime. Only packets that expect a
         * response get the seq written into their JSON and wait in pendingRequests for a reply or
         * a timeout.
         */
        public void enqueue(RequestPacket packet) {
            packet.seq = sequence.incrementAndGet();
            packet.sentTime = System.currentTimeMillis(); // the writer sets it again on sending
            if (packet.expectsResponse) {
                byte[] data = packet.data;
                try {
                    // The body is decoded with the platform default charset; if it is not a JSON
                    // object, it is sent unchanged but still registered as pending.
                    JSONObject object = new JSONObject(new String(data));
                    object.put("seq", packet.seq);
                    String result = object.toString();
                    packet.data = result.getBytes();
                } catch (Exception exp){
                    exp.printStackTrace();
                }

                // Registration comes before queuing, so the reply to this packet cannot arrive
                // before the packet is in the map.
                synchronized (pendingRequests) {
                    pendingRequests.put(packet.seq, packet);
                }
            }
            // add throws IllegalStateException when the 512-slot queue is full.
            requestQueue.add(packet);
        }
    }

    /**
     * Loops taking items from the queue a subclass supplies and passing each one to process; an
     * exception from a single item is logged and the loop goes on.
     */
    public static class QueueWorker<T> extends Thread {
        protected TransportConnection connection;

        protected Socket socket;

        public QueueWorker(TransportConnection connection) {
            this.connection = connection;
            this.socket = connection.socket;
        }

        @Override
        public void run() {
            // A worker serves only the socket it was started for; a reconnect starts new ones.
            while (connection != null && connection.socket == socket && connection.isConnected()) {
                try{
                    // take blocks while the queue is empty. When close interrupts the thread, take
                    // throws, and the loop condition, now false, ends the worker.
                    T packet = getQueue().take();
                    process(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Worker", "error");
                }
            }
        }

        /**
         * RequestWriter and ResponseDispatcher each override both hooks.
         */
        protected void process(T packet){
        }

        protected BlockingQueue<T> getQueue() {
            return null;
        }
    }

    /**
     * Image link with the same framing and header size, but its frames skip the seq lookup.
     */
    public static class ImageChannel extends TransportConnection {
        @Override
        protected int headerSize() {
            return 9;
        }
        public ImageChannel(String host, int port) {
            super(host, port);
        }

        @Override
        protected void dispatchData(byte[] data) {
            if(data != null) {
                ResponsePacket packet = new ResponsePacket();
                packet.type = 32011;
                packet.data = data;
                responseQueue.add(packet);
            }
        }
    }

    /**
     * Runs readLoop once on its link and ends when it returns; if the link is not connected at
     * start, the thread ends at once.
     */
    public static class ReaderThread extends Thread {
        protected TransportConnection   connection;

        public ReaderThread(TransportConnection connection) {
            this.connection= connection;
        }

        public ReaderThread(){
        }

        @Override
        public void run() {
            if (connection != null && connection.isConnected()) {
                connection.readLoop();
            }
        }
    }



    public static class RequestWriter extends QueueWorker<RequestPacket> {
        public RequestWriter(TransportConnection connection) {
            super(connection);
        }

        /**
         * Frames one packet as action byte 18, the 8-byte total length, then the body; a 100-byte
         * body gives a 109-byte buffer whose length field is 109.
         */
        @Override
        protected void process(RequestPacket packet) {
            // Resetting sentTime here makes the timeout count from the write rather than from
            // queuing.
            packet.sentTime = System.currentTimeMillis();
            int writeOffset = 0;
            byte[] buffer;
            byte[] message = packet.data;
            //包头: 1字节动作码 + 总长度
            byte[] msglenBytes = ByteUtils.longToBytes(message.length + 9L);

            int writeLength = 9 + message.length;
            buffer  = new byte[writeLength];
            buffer[writeOffset++] = 18;
            System.arraycopy(msglenBytes, 0, buffer, writeOffset, msglenBytes.length);
            writeOffset = writeOffset + msglenBytes.length;
            System.arraycopy(packet.data, 0, buffer, writeOffset, packet.data.length);

            connection.write(buffer);
        }

        @Override
        protected BlockingQueue<RequestPacket> getQueue() {
            return connection.getRequestQueue();
        }

    }

    /**
     * Passes each queued response, real or timed out, to the Dispatcher singleton.
     */
    public static class ResponseDispatcher extends QueueWorker<ResponsePacket> {

        public ResponseDispatcher(TransportConnection connection) {
            super(connection);
        }

        @Override
        protected void process(ResponsePacket packet) {
            Dispatcher.getInstance().handleRemoteResult(packet);
        }

        @Override
        protected BlockingQueue<ResponsePacket> getQueue() {
            return connection.getResponseQueue();
        }

    }

    /**
     * timedOut is set only by the timeout check; image channel results keep seq and timestamp at
     * 0.
     */
    public static class ResponsePacket {
        public int      type;
        public int      seq;
        public long     timestamp;
        public byte[]   data;
        public boolean  timedOut = false;
    }

    public static class RequestPacket {
        public int type;
        public int seq;

        public byte[] data;
        /**
         * When false, the packet is sent with its bytes unchanged and is never tracked, so no
         * timeout response is made for it, and on the request link any reply to it is dropped.
         */
        public boolean expectsResponse = true;

        public long sentTime;
        /**
         * Milliseconds after sentTime before the timeout check answers the request; it stays 0
         * unless set.
         */
        public long timeoutMillis;
    }

}
