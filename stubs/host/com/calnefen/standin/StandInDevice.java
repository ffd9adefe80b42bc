/*
 * Stand-in for the device the app controls (the box on the TV), on this machine's loopback:
 * answers the discovery broadcast, keeps the UDP control link (heartbeats, commands, mode pushes,
 * close), receives uploaded files into a folder and pushes a screenshot to the phone when asked.
 * Its file side (TCP 5060/5061) is DeviceFiles, started with it.
 *
 * Run: java ... com.calnefen.standin.StandInDevice [folder] [screenshot-image]
 * and start the app with -Dcalnefen.broadcast=127.0.0.2 -Dcalnefen.broadcast.port=5052.
 */
package com.calnefen.standin;

import com.calnefen.controler.util.ByteUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInDevice {
    public static final String HOST = "127.0.0.2";
    /** Where the broadcast is heard (the phone's property calnefen.broadcast.port). */
    public static final int DISCOVERY_PORT = 5052;
    /** Where the phone waits for discovery replies. */
    public static final int PHONE_DISCOVERY_PORT = 5050;
    public static final int CONTROL_PORT = 5051;
    public static final int DATA_PORT = 5062;
    public static final int VERSION = 30000;

    private final String host;
    private final String name;
    private final File folder;
    private final DeviceFiles files;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<File> received = Collections.synchronizedList(new ArrayList<File>());
    private final List<Thread> threads = new ArrayList<>();
    private DatagramSocket discoverySocket;
    private DatagramSocket replySocket;
    private DatagramSocket controlSocket;
    private ServerSocket dataServer;
    private volatile boolean running;
    private volatile boolean answerHeartbeats = true;
    private volatile String replyFrom;
    private volatile SocketAddress phone;
    private volatile int heartbeats;
    private volatile int discoveryReplies;
    private volatile byte[] screenshot;
    private volatile String screenshotName = "screenshot.png";

    public StandInDevice(String name, File folder) {
        this(HOST, name, folder);
    }

    /** host: any loopback address; the phone's calnefen.broadcast must name it. */
    public StandInDevice(String host, String name, File folder) {
        this.host = host;
        this.name = name;
        this.folder = folder;
        this.replyFrom = host;
        this.files = new DeviceFiles(host, folder);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "standin-device");
        final StandInDevice device = new StandInDevice("Stand-in device", folder);
        if (args.length > 1) {
            File image = new File(args[1]);
            device.setScreenshot(Files.readAllBytes(image.toPath()), image.getName());
        }
        device.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                device.stop();
            }
        }));
        System.out.println("device: listening on " + HOST + ", uploads go to " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        folder.mkdirs();
        InetAddress host = InetAddress.getByName(this.host);
        discoverySocket = new DatagramSocket(new InetSocketAddress(host, DISCOVERY_PORT));
        controlSocket = new DatagramSocket(new InetSocketAddress(host, CONTROL_PORT));
        dataServer = new ServerSocket();
        dataServer.setReuseAddress(true);
        dataServer.bind(new InetSocketAddress(host, DATA_PORT));
        running = true;
        thread("device-discovery", new Runnable() {
            public void run() {
                discoveryLoop();
            }
        });
        thread("device-control", new Runnable() {
            public void run() {
                controlLoop();
            }
        });
        thread("device-data", new Runnable() {
            public void run() {
                dataLoop();
            }
        });
        files.start();
    }

    public void stop() {
        running = false;
        files.stop();
        closeQuietly(discoverySocket);
        closeQuietly(controlSocket);
        if (replySocket != null) closeQuietly(replySocket);
        try {
            if (dataServer != null) dataServer.close();
        } catch (IOException ignored) {
        }
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
    }

    /** Every command received on the control link except heartbeats, as JSON text. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Uploaded files, in the order they were completed. */
    public List<File> getReceivedFiles() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int getHeartbeats() {
        return heartbeats;
    }

    public int getDiscoveryReplies() {
        return discoveryReplies;
    }

    /** false makes the device go silent on heartbeats, as if it had gone away. */
    public void setAnswerHeartbeats(boolean answer) {
        answerHeartbeats = answer;
    }

    /** The address the discovery replies come from (default: the device's own). */
    public synchronized void setReplyFrom(String address) {
        replyFrom = address;
        if (replySocket != null) {
            closeQuietly(replySocket);
            replySocket = null;
        }
    }

    /** The image pushed to the phone on command 3001. */
    public void setScreenshot(byte[] image, String name) {
        screenshot = image;
        screenshotName = name;
    }

    /** Tells the phone to switch to mode 0 command, 1 input, 2 touchpad or 3 mouse. */
    public void pushMode(int mode) throws IOException {
        push(10001, mode);
    }

    /** Tells the phone the remote screen is closed. */
    public void pushClose() throws IOException {
        push(10003, null);
    }

    private void push(int type, Integer value) throws IOException {
        SocketAddress to = phone;
        if (to == null) throw new IOException("no phone linked yet");
        JSONObject contents = new JSONObject();
        try {
            contents.put("value", value);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(controlSocket, message(type, contents), to);
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (request.optInt("type") != 10000) continue;
                JSONObject contents = new JSONObject();
                contents.put("port", CONTROL_PORT);
                contents.put("dataPort", DATA_PORT);
                contents.put("deviceName", name);
                contents.put("calnefenServerVersionCode", VERSION);
                contents.put("reqAndroidVersionCode", 19);
                contents.put("transport", 1);
                send(replySocket(), message(10000, contents), new InetSocketAddress(packet.getAddress(), PHONE_DISCOVERY_PORT));
                discoveryReplies++;
            } catch (JSONException e) {
                System.out.println("device: not a discovery request");
            } catch (IOException e) {
                if (running) System.out.println("device: discovery " + e);
            }
        }
    }

    private synchronized DatagramSocket replySocket() throws IOException {
        if (replySocket == null) {
            replySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(replyFrom), 0));
        }
        return replySocket;
    }

    private void controlLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                controlSocket.receive(packet);
                phone = packet.getSocketAddress();
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(text);
                int type = json.optInt("type");
                if (type == 10002) {
                    heartbeats++;
                    if (answerHeartbeats) {
                        send(controlSocket, message(10002, new JSONObject()), packet.getSocketAddress());
                    }
                    continue;
                }
                commands.add(text);
                System.out.println("device: command " + text);
                if (type == 3001) {
                    final InetAddress phoneHost = packet.getAddress();
                    final int port = json.getJSONObject("msgContents").getInt("value");
                    thread("device-screenshot", new Runnable() {
                        public void run() {
                            pushScreenshot(phoneHost, port);
                        }
                    });
                }
            } catch (JSONException e) {
                System.out.println("device: not a command");
            } catch (IOException e) {
                if (running) System.out.println("device: control " + e);
            }
        }
    }

    /**
     * The phone opens its receiver a moment after asking, so connecting is retried for 10 s.
     * Frame: 0x11, long frame length, short name length, name, then the image until close.
     */
    private void pushScreenshot(InetAddress phoneHost, int port) {
        byte[] image = screenshot;
        if (image == null) {
            System.out.println("device: no screenshot to push");
            return;
        }
        byte[] nameBytes = screenshotName.getBytes(StandardCharsets.UTF_8);
        long deadline = System.currentTimeMillis() + 10000;
        while (running && System.currentTimeMillis() < deadline) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(phoneHost, port), 1000);
                byte[] head = new byte[11 + nameBytes.length];
                head[0] = 0x11;
                System.arraycopy(ByteUtils.longToBytes(11L + nameBytes.length + image.length), 0, head, 1, 8);
                head[9] = (byte) (nameBytes.length >> 8);
                head[10] = (byte) nameBytes.length;
                System.arraycopy(nameBytes, 0, head, 11, nameBytes.length);
                OutputStream out = socket.getOutputStream();
                out.write(head);
                out.flush();
                out.write(image);
                out.flush();
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void dataLoop() {
        while (running) {
            try {
                final Socket socket = dataServer.accept();
                thread("device-upload", new Runnable() {
                    public void run() {
                        receiveUploads(socket);
                    }
                });
            } catch (IOException e) {
                if (running) System.out.println("device: data " + e);
            }
        }
    }

    /** Frames as TcpTransporter writes them: action, long frame length, short name length, name, data. */
    private void receiveUploads(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            byte[] buffer = new byte[64 * 1024];
            while (true) {
                int action = in.read();
                if (action == -1) return;
                long length = in.readLong();
                int nameLength = in.readUnsignedShort();
                byte[] nameBytes = new byte[nameLength];
                in.readFully(nameBytes);
                long left = length - 11 - nameLength;
                File file = new File(folder, new File(new String(nameBytes, StandardCharsets.UTF_8)).getName());
                File part = new File(folder, file.getName() + ".part");
                try (OutputStream out = new FileOutputStream(part)) {
                    while (left > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read == -1) throw new EOFException("upload cut short: " + file.getName());
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
                if (!part.renameTo(file)) throw new IOException("cannot keep " + file);
                received.add(file);
                System.out.println("device: received " + file.getName() + " (action " + action + ")");
            }
        } catch (IOException e) {
            if (running) System.out.println("device: upload " + e);
        }
    }

    private static byte[] message(int type, JSONObject contents) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("resultCode", 10000);
            json.put("msgContents", contents);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(DatagramSocket socket, byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static void closeQuietly(DatagramSocket socket) {
        if (socket != null) socket.close();
    }

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        synchronized (threads) {
            threads.add(t);
        }
        t.start();
    }
}
