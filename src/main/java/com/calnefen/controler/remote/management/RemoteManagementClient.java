/*
 * Sends file-management and playback commands by routing DataBridge requests to
 * FileManagementHandler through the dispatcher. It also holds cached storage and server state and
 * runs periodic server-info polling. Each command sets a 32xxx request code and its argument
 * extras, routes the request, and returns at once with null or 0, so any reply must arrive by some
 * other path. Polling runs on a Handler. startPolling and stopPolling post messages that flip the
 * static paused flag, and a self-rescheduling tick requests server info every 2000 or 900 ms while
 * polling is unpaused. requestThumbnail throttles repeated paths through a map of per-path
 * timestamps.
 */
package com.calnefen.controler.remote.management;

import android.os.Handler;
import android.os.Message;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.framework.BaseModule;
import com.calnefen.controler.framework.DataBridge;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteManagementClient extends BaseModule {
    private       ArrayList<StorageInfo>     storageList;
    private       StorageInfo                currentStorage;
    private       ServerInfo                 serverInfo;
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    private final int                        cacheLifetime = 1000 * 60 * 60;
    /**
     * Maps each thumbnail path to the System.currentTimeMillis value recorded when its request was
     * routed. A concurrent map is used so it can be read and written from more than one thread.
     */
    private ConcurrentHashMap<String, Long> lastRequestTimes;
    private boolean fastPolling = false;

    /**
     * Being static, the flag is shared by every instance. It starts true, so no tick does any work
     * until a start message has been handled.
     */
    public static boolean paused = true;

    public RemoteManagementClient(Dispatcher dispatcher) {
        super(dispatcher);
        storageList = new ArrayList<>(5);
        lastRequestTimes = new ConcurrentHashMap<>(128);
    }

    /**
     * The return value is always null. The storage list itself has to come back through another
     * route, such as the setStorageList setter.
     */
    public List<StorageInfo> requestStorageList() {
        DataBridge req = new DataBridge();
        req.setRequestCode(32001);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return null;
    }

    public List<VideoInfo> requestVideoList(String storageName, int startLocation, int count, int imageSize) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32002);
        req.putExtra("str_arg_1", storageName);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return null;
    }

    public ServerInfo requestServerInfo() {
        DataBridge req = new DataBridge();
        req.setRequestCode(32004);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return null;
    }

    /**
     * Always returns 0 straight away, whatever the remote side does with the mode.
     */
    public int setPlayMode(final int mode) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32005);
        req.putExtra("int_arg_1", mode);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return 0;
    }

    public int playVideo(String path) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32007);
        req.putExtra("str_arg_1", path);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return 0;
    }

    public int pauseVideo(String videoPath) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32008);
        req.putExtra("str_arg_1", videoPath);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return 0;
    }

    /**
     * Sends the path and MD5 as two string extras and the progress as an int extra.
     */
    public int updateVideoState(String videoPath, String videoMd5, int playProgress) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32009);
        req.putExtra("str_arg_1", videoPath);
        req.putExtra("str_arg_2", videoMd5);
        req.putExtra("int_arg_1", playProgress);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return 0;
    }

    public int setVolumeLevel(int level) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32010);
        req.putExtra("int_arg_1", level);
        dispatcher.routeTo(FileManagementHandler.class, req);
        return 0;
    }

    public void requestThumbnail(String path, String storageName) {
        // Skip the request if the same path was asked for within the last 2 seconds
        Long timestamp = lastRequestTimes.get(path);
        long time = System.currentTimeMillis();
        if (timestamp != null) {
            // With a 2000 ms window, a repeat call 1500 ms after the last request for the same
            // path returns here, while one made 2500 ms after goes through.
            if (time - timestamp < 2000) return;
        }

        DataBridge req = new DataBridge();
        req.setRequestCode(32011);
        // The path is sent inside a one-element list under str_arg_1, whereas the other requests
        // send a plain string under that key.
        ArrayList<String> pathes = new ArrayList<>();
        pathes.add(path);
        req.putExtra("str_arg_1", pathes);
        req.putExtra("str_arg_2", storageName);

        dispatcher.routeTo(FileManagementHandler.class, req);
        // The timestamp is recorded only after the request has been routed. The clock is read
        // again here rather than reusing time.
        lastRequestTimes.put(path, System.currentTimeMillis());
        // Once more than 1024 paths are tracked, the whole map is emptied rather than trimmed, so
        // every path can be requested again at once.
        if (lastRequestTimes.size() > 1024) lastRequestTimes.clear();
    }

    public void deleteVideo(String videoPath) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32012);
        req.putExtra("str_arg_1", videoPath);
        dispatcher.routeTo(FileManagementHandler.class, req);
    }

    public void renameVideo(String videoPath, String newName) {
        DataBridge req = new DataBridge();
        req.setRequestCode(32013);
        req.putExtra("str_arg_1", videoPath);
        req.putExtra("str_arg_2", newName);
        dispatcher.routeTo(FileManagementHandler.class, req);
    }

    /**
     * Stores the caller's list reference itself, so later changes made by the caller show through
     * getStorageList.
     */
    public void setStorageList(ArrayList<StorageInfo> storageList) {
        this.storageList = storageList;
    }

    public ArrayList<StorageInfo> getStorageList() {
        return storageList;
    }

    public void setCurrentStorage(StorageInfo currentStorage) {
        this.currentStorage = currentStorage;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Posting through the handler means the paused flag changes and the first tick runs on the
     * handler's thread, not the caller's.
     */
    public void startPolling() {
        pollHandler.sendEmptyMessage(101);
    }

    public void stopPolling() {
        pollHandler.sendEmptyMessage(102);
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this client. Message 101 starts polling, 102 stops it and 103 is the repeating
     * tick.
     */
    Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    paused = false;
                    // The first tick is sent with no delay, so server info is requested as soon as
                    // polling starts.
                    sendEmptyMessage(103);
                    break;
                case 102:
                    paused = true;
                    // Removing pending ticks together with setting paused stops the chain even
                    // when a delayed tick is already queued.
                    removeMessages(103);
                    break;
                case 103:
                    // A tick that arrives while paused neither requests anything nor reschedules
                    // itself, which ends that chain.
                    if (!paused) {
                        requestServerInfo();
                        // When fastPolling is set the delay is 900 ms, otherwise 2000 ms.
                        sendEmptyMessageDelayed(103, fastPolling ? 900 : 2000);
                    }
                    break;
            }
        }
    };

    /**
     * The new rate applies from the next reschedule. A tick already queued keeps its old delay.
     */
    public void setFastPolling(boolean fast) {
        fastPolling = fast;
    }

    public void disconnect() {
        // Takes the discovery object registered under 1000 for the application instance and asks
        // it for its connection.
        RemoteClient remoteClient = DiscoveryRegistry.getInstance().getDiscovery(ControlerApplication.instance, 1000)
                .getConnection();
        // Disconnects only when a connection exists and reports itself connected, and otherwise
        // does nothing.
        if (remoteClient != null && remoteClient.isConnected()) {
            remoteClient.disconnect();
        }
    }
}
