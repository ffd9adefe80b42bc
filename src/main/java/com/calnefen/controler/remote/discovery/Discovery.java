/*
 * Contract for a device discovery: start and stop scans, list the found devices, and connect to or
 * disconnect from one. It also manages event listeners and release. Callback is an empty type used
 * only to tag the scan request.
 */
package com.calnefen.controler.remote.discovery;

import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.device.DeviceInfo;

import java.util.List;

public interface Discovery<T extends DeviceInfo> {
    void startDiscovery(Discovery.Callback<T> callback);

    void addListener(DiscoveryListener l);

    void removeListener(DiscoveryListener l);

    List<T> getDevices();

    void stopScan();

    boolean isScanning();

    boolean disconnect(T dev);

    RemoteClient getConnection();

    int connect(T device, RemoteClient.StateListener connectionListener);

    void release();

    void notifyListeners(int code, Object data);

    interface Callback<I extends DeviceInfo> {
    }
}
