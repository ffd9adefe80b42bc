/*
 * Stand-in for the device's file side: its storages, its video player and the TCP link the phone's
 * file manager uses, on this machine's loopback. host:5060 carries requests and replies, host:5061
 * thumbnails; both use frames of a 9-byte header (an action byte: 0x12 phone to device, 0x13 reply,
 * 0x11 image; then the frame's whole length as a big-endian long) and a UTF-8 JSON or image payload.
 * Each subfolder of the folder is one storage: "internal_sd" is "/mnt/internal_sd/", any other
 * subfolder X is the external storage "/mnt/X/"; its plain files are the videos. Playing, pausing,
 * seeking, deleting and renaming act on those files, and the player state is kept here. The player
 * plays one millisecond per byte of a file (at least a second).
 */
package com.calnefen.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

final class DeviceFiles {
    static final int PORT = 5060;
    static final int IMAGE_PORT = 5061;
    static final String INTERNAL = "internal_sd";

    private final String host;
    private final File folder;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    // the player; guarded by this
    private File current;
    private long position;
    private long startedAt;
    private boolean playing;
    private int volume = 50;
    private int playMode = 0; // 0 stop at the end, 1 repeat, 2 go on with the next file
    private final Map<String, Long> resumePoints = new HashMap<>();

    DeviceFiles(String host, File folder) {
        this.host = host;
        this.folder = folder;
    }

    void start() {
        running = true;
        listen(PORT, false);
        listen(IMAGE_PORT, true);
    }

    void stop() {
        running = false;
        for (ServerSocket server : servers) close(server);
        for (Socket client : clients) close(client);
        servers.clear();
        clients.clear();
    }

    private void listen(int port, final boolean images) {
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
            servers.add(server);
            thread("files-accept-" + port, () -> {
                while (running) {
                    try {
                        final Socket socket = server.accept();
                        clients.add(socket);
                        thread("files-serve-" + port, () -> serve(socket, images));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + host + ":" + port, e);
        }
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket, boolean images) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            while (running) {
                int action = in.read();
                if (action < 0) break;
                long length = in.readLong();
                byte[] payload = new byte[(int) (length - 9)];
                in.readFully(payload);
                if (action != 0x12) continue;
                JsonObject request = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                if (images) {
                    sendThumbnails(request, out);
                } else {
                    JsonObject reply = new JsonObject();
                    reply.add("seq", request.get("seq"));
                    reply.addProperty("type", request.get("type").getAsInt());
                    reply.add("msgContents", answer(request.get("type").getAsInt(), contents(request)));
                    writeFrame(out, 0x13, reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // the phone went away or sent something unreadable: drop this connection
        } finally {
            clients.remove(socket);
            close(socket);
        }
    }

    private static JsonObject contents(JsonObject request) {
        JsonElement c = request.get("msgContents");
        return c != null && c.isJsonObject() ? c.getAsJsonObject() : new JsonObject();
    }

    private synchronized JsonObject answer(int type, JsonObject c) {
        settle();
        JsonObject r = new JsonObject();
        switch (type) {
            case 1000: // storages
                JsonArray storages = new JsonArray();
                for (File dir : storages()) {
                    JsonObject s = new JsonObject();
                    s.addProperty("name", storageName(dir));
                    s.addProperty("total", dir.getTotalSpace() / GB);
                    long used = 0;
                    for (File f : videos(dir)) used += f.length();
                    s.addProperty("used", used / GB);
                    storages.add(s);
                }
                r.add("storage", storages);
                break;
            case 1001: // the videos of one storage
                String name = text(c, "storageName");
                r.addProperty("storageName", name);
                JsonArray files = new JsonArray();
                for (File dir : storages()) {
                    if (!storageName(dir).equals(name)) continue;
                    for (File f : videos(dir)) files.add(videoInfo(f));
                }
                r.add("files", files);
                break;
            case 1004: // player state
                return serverInfo();
            case 2014: // play (value 1) or pause (value 0)
                r.addProperty("result", number(c, "value") == 1 ? play(text(c, "path")) : pause(text(c, "path")));
                break;
            case 2015:
                int mode = number(c, "value");
                if (mode >= 0 && mode <= 2) playMode = mode;
                r.addProperty("result", mode >= 0 && mode <= 2 ? 1 : 0);
                break;
            case 2012:
                int level = number(c, "value");
                if (level >= 0 && level <= 100) volume = level;
                r.addProperty("result", level >= 0 && level <= 100 ? 1 : 0);
                break;
            case 2010: // position of a file
                r.addProperty("result", seek(text(c, "path"), text(c, "md5"), number(c, "progress")));
                break;
            case 2013: // file operation: 1 rename, 2 delete
                File f = fileOf(text(c, "path"));
                r.addProperty("oldMd5", f == null ? "" : md5(f));
                int op = number(c, "value");
                if (op == 1) {
                    File renamed = rename(f, text(c, "newName"));
                    r.addProperty("result", renamed != null ? 1 : 0);
                    r.addProperty("newMd5", renamed != null ? md5(renamed) : "");
                } else {
                    boolean deleted = op == 2 && f != null && !f.equals(current) && f.delete();
                    if (deleted) resumePoints.remove(pathOf(f));
                    r.addProperty("result", deleted ? 1 : 0);
                }
                break;
            default:
                r.addProperty("result", 0);
        }
        return r;
    }

    private static final float GB = 1024f * 1024 * 1024;

    private List<File> storages() {
        List<File> list = new ArrayList<>();
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) return list;
        Arrays.sort(dirs);
        for (File d : dirs) {
            if (d.getName().startsWith(".")) continue;
            if (INTERNAL.equals(d.getName())) list.add(0, d); else list.add(d);
        }
        return list;
    }

    private static List<File> videos(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    private static String storageName(File dir) {
        return "/mnt/" + dir.getName() + "/";
    }

    private static String pathOf(File f) {
        return storageName(f.getParentFile()) + f.getName();
    }

    /**
     * The file a device path names, or null when the path is not a video of a storage here.
     */
    private File fileOf(String path) {
        if (path == null || !path.startsWith("/mnt/")) return null;
        String rest = path.substring(5);
        int slash = rest.indexOf('/');
        if (slash <= 0) return null;
        String storage = rest.substring(0, slash);
        String name = rest.substring(slash + 1);
        if (!plainName(storage) || !plainName(name)) return null;
        File f = new File(new File(folder, storage), name);
        return f.isFile() ? f : null;
    }

    private static boolean plainName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.startsWith(".");
    }

    /**
     * A file's id: the MD5 of its device path and length, so a renamed file gets a new one.
     */
    private static String md5(File f) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((pathOf(f) + ":" + f.length()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long duration(File f) {
        return Math.max(1000L, f.length());
    }

    private JsonObject videoInfo(File f) {
        JsonObject v = new JsonObject();
        v.addProperty("MD5", md5(f));
        v.addProperty("name", f.getName());
        v.addProperty("path", pathOf(f));
        v.addProperty("size", f.length());
        v.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
        v.addProperty("storageName", storageName(f.getParentFile()));
        v.addProperty("duration", duration(f));
        boolean isCurrent = f.equals(current);
        Long resume = resumePoints.get(pathOf(f));
        v.addProperty("progress", isCurrent ? position : resume == null ? 0 : resume);
        v.addProperty("is3d", 0);
        int dot = f.getName().lastIndexOf('.');
        v.addProperty("type", dot > 0 ? f.getName().substring(dot + 1) : "");
        v.addProperty("playState", isCurrent ? (playing ? 1 : 0) : -1);
        return v;
    }

    private JsonObject serverInfo() {
        JsonObject s = new JsonObject();
        boolean loaded = current != null;
        s.addProperty("name", loaded ? current.getName() : "");
        s.addProperty("path", loaded ? pathOf(current) : "");
        s.addProperty("MD5", loaded ? md5(current) : "");
        s.addProperty("progress", loaded ? position : 0);
        s.addProperty("duration", loaded ? duration(current) : 0);
        s.addProperty("volumn", volume);
        s.addProperty("bright", 50);
        s.addProperty("visualMode", 0);
        s.addProperty("playStatus", loaded ? (playing ? 1 : 0) : 2);
        s.addProperty("storageCount", storages().size());
        return s;
    }

    /**
     * Moves the player on by the time passed; at the end of a file the play mode decides.
     */
    private void settle() {
        if (current != null && !current.isFile()) {
            current = null;
            playing = false;
        }
        if (current == null || !playing) return;
        long now = System.currentTimeMillis();
        position += now - startedAt;
        startedAt = now;
        long d = duration(current);
        if (position < d) return;
        List<File> list = videos(current.getParentFile());
        int next = list.indexOf(current) + 1;
        if (playMode == 1) {
            position %= d;
        } else if (playMode == 2 && next < list.size()) {
            current = list.get(next);
            position = 0;
        } else {
            position = d;
            playing = false;
        }
    }

    private int play(String path) {
        File f = fileOf(path);
        if (f == null) return 0;
        if (!f.equals(current)) {
            if (current != null) resumePoints.put(pathOf(current), position);
            Long resume = resumePoints.get(path);
            current = f;
            position = resume == null || resume >= duration(f) ? 0 : resume;
        }
        playing = true;
        startedAt = System.currentTimeMillis();
        return 1;
    }

    private int pause(String path) {
        if (current == null || !pathOf(current).equals(path)) return 0;
        playing = false;
        return 1;
    }

    private int seek(String path, String md5, int progress) {
        File f = fileOf(path);
        if (f == null || progress < 0 || md5 != null && !md5.equals(md5(f))) return 0;
        long p = Math.min(progress, duration(f));
        if (f.equals(current)) {
            position = p;
            startedAt = System.currentTimeMillis();
        } else {
            resumePoints.put(path, p);
        }
        return 1;
    }

    private File rename(File f, String newName) {
        if (f == null || f.equals(current) || !plainName(newName)) return null;
        File target = new File(f.getParentFile(), newName);
        if (target.exists() || !f.renameTo(target)) return null;
        Long resume = resumePoints.remove(pathOf(f));
        if (resume != null) resumePoints.put(pathOf(target), resume);
        return target;
    }

    /**
     * One frame per asked path: the file's MD5 (the phone's cache key) after its 2-byte length,
     * then a PNG drawn for that file.
     */
    private void sendThumbnails(JsonObject request, OutputStream out) throws IOException {
        JsonElement paths = contents(request).get("paths");
        if (paths == null || !paths.isJsonArray()) return;
        for (JsonElement p : paths.getAsJsonArray()) {
            File f;
            String key;
            synchronized (this) {
                f = fileOf(p.getAsString());
                if (f == null) continue;
                key = md5(f);
            }
            byte[] name = key.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(name.length >> 8);
            payload.write(name.length);
            payload.write(name);
            payload.write(thumbnail(key));
            writeFrame(out, 0x11, payload.toByteArray());
        }
    }

    /**
     * 96x54 image in two colours taken from the file's MD5.
     */
    static byte[] thumbnail(String md5) throws IOException {
        int w = 96, h = 54;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(md5.substring(0, 6), 16)));
        g.fillRect(0, 0, w, h * 2 / 3);
        g.setColor(new Color(Integer.parseInt(md5.substring(6, 12), 16)));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Header and payload in one write, as the phone's reader expects.
     */
    private static void writeFrame(OutputStream out, int action, byte[] payload) throws IOException {
        byte[] frame = new byte[9 + payload.length];
        frame[0] = (byte) action;
        long length = frame.length;
        for (int i = 8; i >= 1; i--) {
            frame[i] = (byte) length;
            length >>= 8;
        }
        System.arraycopy(payload, 0, frame, 9, payload.length);
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    private static String text(JsonObject c, String key) {
        JsonElement e = c.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(JsonObject c, String key) {
        JsonElement e = c.get(key);
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
