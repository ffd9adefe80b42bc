/*
 * Shared base for device discovery that holds the listeners, the scan callback and the links to
 * found devices. startDiscovery stores the callback and hands control to the subclass's startScan.
 * notifyListeners delivers events on the main handler. connect drops every existing link before
 * opening one through createConnection, so the map holds at most one entry afterwards. release
 * tears everything down.
 */
package com.calnefen.controler.remote.discovery;

import android.content.Context;
import android.os.Handler;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.connection.WifiConnection;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.device.WifiDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDiscovery<T extends DeviceInfo> implements Discovery<T> {
    ArrayList<DiscoveryListener> listeners = new ArrayList<>(10);
    protected Discovery.Callback<T> callback;
    protected RemoteClient connection;
    /**
     * Maps each device to its link. Entries are added only by connect, right after the map has
     * been emptied.
     */
    protected ConcurrentHashMap<DeviceInfo, RemoteClient> connections = new ConcurrentHashMap<>();
    protected Context context;
    protected Handler handler;
    protected long startTime = 0;

    /**
     * The application's main handler is kept for post, so work posted through it runs on that
     * thread.
     */
    public AbstractDiscovery(Context context) {
        handler = ControlerApplication.mainHandler;
        this.context = context;
    }

    public void addListener(DiscoveryListener l) {
        listeners.add(l);
    }

    public void removeListener(DiscoveryListener l) {
        listeners.remove(l);
    }

    /**
     * Events always reach listeners later on the main handler, never on the caller's thread.
     */
    public void notifyListeners(final int event, final Object data) {
        ControlerApplication.instance.mainHandler.post(new Runnable() {
            public void run() {
                // A copy is walked, so a listener may remove itself (or another) during dispatch.
                ArrayList<DiscoveryListener> current = new ArrayList<>(listeners);
                for (int i = 0, size = current.size(); i < size; i++)
                    current.get(i).onEvent(event, data);
            }
        });
    }

    abstract void startScan();

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Disconnects first, then nulls the fields. disconnectAll accepts a null map, so a second
     * release only clears the current link again.
     */
    public void release() {
        disconnectAll();
        this.context = null;
        this.callback = null;
        this.connection = null;
        this.connections = null;
    }

    public void startDiscovery(Discovery.Callback<T> callback) {
        this.callback = callback;
        startTime = System.currentTimeMillis();
        startScan();
    }

    /**
     * The base version never disconnects anything and always returns false.
     */
    public boolean disconnect(DeviceInfo dev) {
        return false;
    }

    /**
     * Links that are neither connected nor connecting are left alone, but the map is emptied
     * either way and the current link is cleared.
     */
    protected void disconnectAll() {
        if (connections != null && connections.size() > 0) {
            Iterator iterator = connections.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<DeviceInfo, RemoteClient> entry = (Map.Entry) iterator.next();
                RemoteClient connection = entry.getValue();
                // A link still connecting (100010) is torn down too, or it would live on.
                if (connection.isConnected() || connection.getLinkState() == 100010) {
                    connection.disconnect();
                }
            }

            connections.clear();
        }

        connection = null;
    }

    @Override
    public RemoteClient getConnection() {
        return connection;
    }

    /**
     * Returns -10000 when dev is null, canConnect refuses or no link type fits. Returns 20001 when
     * isAvailable is false. Returns 10000 once a link was tried, whether or not it connected.
     */
    public int connect(DeviceInfo dev, RemoteClient.StateListener connectionListener) {
        int STATE_CURRENT_DEVICE = 100010;
        int STATE_CONNECT_DISCONNECT = -10000;
        int STATE_NON_CONNECT = 10000;
        int STATE_NO_AVAILABLE_HOST = 20001;
        int result;
        if (dev != null && canConnect(dev, connectionListener)) {
            if (!this.isAvailable()) {
                result = STATE_NO_AVAILABLE_HOST;
            } else {
                boolean connected = false;
                // Existing links are dropped before the type check, so a device with no link type
                // still loses the current link and gets -10000.
                this.disconnectAll();
                RemoteClient conn = null;
                if (!connected) {
                    conn = this.createConnection(dev);
                    if (conn == null) {
                        return STATE_CONNECT_DISCONNECT;
                    }

                    conn.setDevice(dev);
                    connected = conn.connect(connectionListener);
                }

                // Only a link whose connect succeeded is stored and becomes the one getConnection
                // returns.
                if (connected) {
                    this.connections.put(dev, conn);
                    this.connection = conn;
                    // 100005 is kept as is; any other state is replaced with 100010.
                    if (this.connection.getLinkState() != 100005) {
                        this.connection.setLinkState(STATE_CURRENT_DEVICE);
                    }
                }

                result = STATE_NON_CONNECT;
            }
        } else {
            result = STATE_CONNECT_DISCONNECT;
        }

        return result;
    }

    /**
     * Hooks for subclasses; with these defaults every connect is allowed.
     */
    protected boolean canConnect(DeviceInfo dev, RemoteClient.StateListener connectionListener) {
        return true;
    }

    protected boolean isAvailable() {
        return true;
    }

    /**
     * Only WifiDeviceInfo gets a link; any other type yields null.
     */
    protected RemoteClient createConnection(DeviceInfo dev) {
        return dev instanceof WifiDeviceInfo ? new WifiConnection() : null;
    }

    /**
     * The runnable is dropped when either it or the handler is null.
     */
    protected void post(Runnable r) {
        if (handler != null && r != null)
            handler.post(r);

    }
}
