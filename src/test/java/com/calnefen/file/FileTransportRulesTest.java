/*
 * Tests FileTransportClient and its TransportConnection with no device. Two loopback ServerSockets
 * on free ports stand in for the command and image links, and each test's server thread reads
 * requests and writes scripted reply bytes. Replies reach the recorder through the Dispatcher
 * singleton, which turns each callback into a string in events. waitFor moves the Robolectric
 * clock so timeout checks run, then sorts events, so the tests do not depend on callback order.
 * Some tests read the link's threads with ReflectionHelpers to check that they end.
 */
package com.calnefen.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.remote.management.FileTransportClient;
import com.calnefen.controler.remote.management.ManagementResponseHandler;
import com.calnefen.controler.remote.management.ServerInfo;
import com.calnefen.controler.remote.management.StorageInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 5060 link's rules: 9-byte header frames read across split reads, replies matched to their
 * request by seq (others dropped), and a synthetic timeout reply when the device stays silent.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransportRulesTest {
    /**
     * Filled by the recorder's callbacks and read after waitFor; a timeout reply shows as code
     * -10000 with no data.
     */
    private final List<String> events = new ArrayList<>();
    private final ManagementResponseHandler recorder = new ManagementResponseHandler() {
        @Override
        public void onStorageList(int code, ArrayList<StorageInfo> list) {
            // A null list, as a timeout reply carries, is written as "null"; otherwise the first
            // storage's name is written.
            events.add("storage " + code + " " + (list == null ? null : list.get(0).name));
        }

        @Override
        public void onServerInfo(int code, ServerInfo info) {
            events.add("server " + code + " " + info.name);
        }
    };
    private ServerSocket commands;
    private ServerSocket images;
    private FileTransportClient client;

    private void connect() throws Exception {
        // The Dispatcher is a singleton, so tearDown removes the recorder again; otherwise later
        // tests would still feed it.
        Dispatcher.getInstance().addListener(recorder);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port; the backlog is 5, and only loopback is bound.
        commands = new ServerSocket(0, 5, lo);
        images = new ServerSocket(0, 5, lo);
        client = new FileTransportClient("127.0.0.1", commands.getLocalPort(), images.getLocalPort());
        // The image socket's one connection is accepted and left open, and nothing is ever sent on
        // it.
        new Thread(() -> { try { images.accept(); } catch (Exception ignored) { } }).start();
    }

    @After
    public void tearDown() throws Exception {
        Dispatcher.getInstance().removeListener(recorder);
        // client stays null if connect failed before building it.
        if (client != null) client.close();
        commands.close();
        images.close();
    }

    /**
     * Builds a request from the builder's command for the action, with its own timeout, and sends
     * it through the client.
     */
    private FileTransportClient.RequestPacket request(int type, int action, long timeout) {
        FileTransportClient.RequestPacket p = new FileTransportClient.RequestPacket();
        p.type = type;
        p.data = JsonCmdBuilder.getInstance().buildActionCommand(action);
        p.timeoutMillis = timeout;
        client.sendRequest(p);
        return p;
    }

    /**
     * A phone request starts with the byte 0x12, then an 8-byte big-endian total length that
     * counts the 9 header bytes; a 49-byte frame, for example, leaves 40 bytes of JSON to read.
     */
    private static int readSeq(DataInputStream in) throws Exception {
        assertEquals(0x12, in.read());
        byte[] body = new byte[(int) in.readLong() - 9];
        in.readFully(body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("seq");
    }

    /**
     * A device reply is marked 0x13; bytes 1 to 8 are filled from the frame's total length, and
     * the JSON follows the 9-byte header.
     */
    private static byte[] frame(String json) {
        byte[] p = json.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[9 + p.length];
        f[0] = 0x13;
        for (int i = 1; i <= 8; i++) f[i] = (byte) (f.length >> (8 * (8 - i)));
        System.arraycopy(p, 0, f, 9, p.length);
        return f;
    }

    /**
     * Copies bytes from index from up to, but not including, index to.
     */
    private static byte[] part(byte[] a, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(a, from, r, 0, r.length);
        return r;
    }

    /**
     * Waits for count events in at most 150 rounds, each 20 ms of sleep and 50 ms of clock, which
     * is about 3 s real time and 7.5 s of clock.
     */
    private void waitFor(int count) throws InterruptedException {
        // the timeout checker runs on the (Robolectric) clock, so the clock is moved along too
        for (int i = 0; i < 150 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A last pause and idle let any reply beyond count arrive, so an unwanted extra event
        // still fails the equality check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Callbacks may come in any order; once sorted, "server" lines come before "storage"
        // lines.
        Collections.sort(events);
    }

    @Test
    public void splitFramesAreJoinedAndRepliesMatchedBySeq() throws Exception {
        connect();
        Thread server = new Thread(() -> {
            try (Socket s = commands.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                // The requests are read in the order the test sends them.
                int seq1 = readSeq(in);
                int seq2 = readSeq(in);
                // Seq 7 matches no request, so this reply must be dropped.
                byte[] stray = frame("{\"seq\":7,\"msgContents\":{\"name\":\"stray\"}}");
                byte[] first = frame("{\"seq\":" + seq1 + ",\"msgContents\":{\"storage\":[{\"name\":\"/mnt/internal_sd/\",\"total\":8,\"used\":1}]}}");
                // This seq is a JSON string, not a number, and must still match.
                byte[] second = frame("{\"seq\":\"" + seq2 + "\",\"msgContents\":{\"name\":\"b.mp4\",\"MD5\":\"x\",\"playStatus\":1}}");
                // The first frame is cut inside its header after 4 bytes, its remainder shares one
                // write with the head of the second frame, and the second frame's tail comes
                // alone.
                byte[][] writes = {stray, part(first, 0, 4), join(part(first, 4, first.length), part(second, 0, 20)),
                        part(second, 20, second.length)};
                for (byte[] w : writes) {
                    out.write(w);
                    out.flush();
                    // The pauses keep the writes apart, so each one is likely to reach the client
                    // as its own read.
                    Thread.sleep(60);
                }
                // The socket stays open, so the end of the stream does not race the replies.
                Thread.sleep(2000);
            } catch (Exception ignored) {
            }
        });
        server.start();
        assertEquals(true, client.connect());
        // Sends a storage-list request with action 1000, then a server-info one with action 1004,
        // both with 30 s timeouts so neither can time out during the wait.
        request(32001, 1000, 30000);
        request(32004, 1004, 30000);
        waitFor(2);
        // 10000 is the code of a reply that arrived, and the stray's name is absent.
        assertEquals(List.of("server 10000 b.mp4", "storage 10000 /mnt/internal_sd/"), events);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Waits up to 3 s for the thread and fails with its name if it is still running.
     */
    private static void assertEnds(Thread t) throws InterruptedException {
        t.join(3000);
        assertFalse(t.getName(), t.isAlive());
    }

    @Test
    public void closedLinksEndTheirThreads() throws Exception {
        connect();
        // The device accepts and closes at once.
        new Thread(() -> { try { commands.accept().close(); } catch (Exception ignored) { } }).start();
        assertEquals(true, client.connect());
        // The client's link object is read by field name because it is not exposed.
        Object link = ReflectionHelpers.getField(client, "connection");
        // the device closed the link: the reader ends at the end of the stream
        assertEnds((Thread) ReflectionHelpers.getField(link, "readerThread"));
        // the phone closes the link: the writer and the dispatchers end
        client.close();
        assertEnds((Thread) ReflectionHelpers.getField(link, "writerThread"));
        // Each response dispatcher thread in the array must end too.
        for (Thread t : (Thread[]) ReflectionHelpers.getField(link, "responseThreads")) assertEnds(t);
    }

    @Test
    public void failedWriteMakesTheLinkAgainAndRequestsStillTimeOut() throws Exception {
        connect();
        new Thread(() -> {
            try {
                Socket first = commands.accept();
                // A zero linger makes close reset the connection, so the client's next write fails
                // instead of sitting in a buffer.
                first.setSoLinger(true, 0);
                first.close(); // the device drops the link
                // The second accept takes the link made again, which stays silent for 3 s so the
                // request can only time out.
                try (Socket second = commands.accept()) {
                    Thread.sleep(3000);
                }
            } catch (Exception ignored) {
            }
        }).start();
        // The link is built directly, without FileTransportClient, so its writer thread can be
        // read before the failure.
        FileTransportClient.TransportConnection link =
                new FileTransportClient.TransportConnection("127.0.0.1", commands.getLocalPort());
        try {
            assertEquals(true, link.connect());
            Thread writer = (Thread) ReflectionHelpers.getField(link, "writerThread");
            // Gives the reset time to reach the client before the write.
            Thread.sleep(300);
            FileTransportClient.RequestPacket p = new FileTransportClient.RequestPacket();
            p.type = 32001;
            p.data = JsonCmdBuilder.getInstance().buildActionCommand(1000);
            p.timeoutMillis = 200;
            link.enqueue(p); // its write fails, and the link is made again
            waitFor(1);
            // The request still ends with a timeout reply: code -10000 and no list.
            assertEquals(List.of("storage -10000 null"), events);
            // the new socket has its own writer; the old one ends instead of writing beside it
            assertEnds(writer);
        } finally {
            link.close();
            ((android.os.HandlerThread) ReflectionHelpers.getField(link, "timeoutThread")).quit();
        }
    }

    @Test
    public void requestWaitingBehindALongWriteIsNotTimedOut() throws Exception {
        connect();
        new Thread(() -> {
            try (Socket s = commands.accept()) {
                // Reading nothing lets the socket buffers fill, so the client's write stays
                // blocked.
                Thread.sleep(5000); // reads nothing, so a long write stays blocked
            } catch (Exception ignored) {
            }
        }).start();
        assertEquals(true, client.connect());
        FileTransportClient.RequestPacket upload = new FileTransportClient.RequestPacket();
        // 32 MB, far more than socket buffers hold, with no reply expected.
        upload.data = new byte[32 * 1024 * 1024];
        upload.expectsResponse = false;
        client.sendRequest(upload);
        // This request is queued behind the upload with a 30 s timeout.
        request(32001, 1000, 30000);
        waitFor(1);
        // No event at all: neither a reply nor a timeout reply reached the recorder while the
        // upload was blocked.
        assertEquals(List.of(), events);
    }

    @Test
    public void silentDeviceGivesTimeoutReply() throws Exception {
        connect();
        new Thread(() -> {
            try (Socket s = commands.accept()) {
                // One request is read and never answered.
                readSeq(new DataInputStream(s.getInputStream()));
                Thread.sleep(3000);
            } catch (Exception ignored) {
            }
        }).start();
        assertEquals(true, client.connect());
        // A 200 ms timeout falls well inside the wait, so the synthetic reply arrives.
        request(32001, 1000, 200);
        waitFor(1);
        assertEquals(List.of("storage -10000 null"), events);
    }
}
