/*
 * Finds devices on the local Wi-Fi network by UDP broadcast and keeps them in a list that
 * listeners are told about. A scan starts a ReceiveThread on port 5050 and a BroadcastThread that
 * sends the request about every 300 ms for roughly three seconds. Each new sender's reply is
 * parsed and added on the handler thread. The shared scanning flag goes up when receiving starts
 * and down only when the receive thread ends. A broadcast receiver clears devices and connections
 * when Wi-Fi is turned off or the network name changes.
 */
package com.calnefen.controler.remote.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.device.WifiDeviceInfo;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.rklogger.core.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiDiscovery<T extends DeviceInfo> extends AbstractDiscovery {
    /**
     * SSID last seen in a connected state; a different value resets devices and connections.
     */
    private String currentSsid = "";

    /**
     * Devices found in the current scan. It is cleared at each scan start and on network loss or
     * change, and getDevices returns it directly.
     */
    private ArrayList<DeviceInfo> devices;
    /**
     * Wi-Fi state 1 (disabled) reports 100003 and drops all connections and devices. State 3
     * (enabled) reports 100002, and other states do nothing.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                switch(intent.getIntExtra("wifi_state", 0)) {
                    case 1:
                        notifyListeners(100003, null);
                        disconnectAll();
                        if(devices != null) {
                            devices.clear();
                        }
                    // Case 1 falls through to this break, so disabling never also reports 100002.
                    case 2:
                    default:
                        break;
                    case 3:
                        notifyListeners(100002, null);
                }
            } else if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                // Only a CONNECTED network state acts; other states are ignored.
                Parcelable dev = intent.getParcelableExtra("networkInfo");
                if(dev != null) {
                    NetworkInfo info = (NetworkInfo)dev;
                    boolean connected = info.getState() == NetworkInfo.State.CONNECTED;
                    if(connected) {
                        String ssid = NetworkUtils.getSsid(WifiDiscovery.this.context);
                        // A different network invalidates the known devices and connections
                        if(!WifiDiscovery.this.currentSsid.equals(ssid)) {
                            disconnectAll();
                            if(devices != null) {
                                devices.clear();
                            }
                            WifiDiscovery.this.currentSsid = ssid;
                        }

                        // Sent on every connected event, whether or not the network changed; the
                        // payload is always true here.
                        notifyListeners(100004, Boolean.valueOf(connected));
                    }
                }
            }

        }
    };
    private BroadcastThread broadcastThread;
    private ReceiveThread receiveThread;
    /**
     * Set by startReceive and cleared only by the receive thread when it ends. It is read from
     * several threads, hence volatile.
     */
    private volatile boolean scanning = false;

    public WifiDiscovery(Context context) {
        super(context);
        // The receiver is registered before devices is assigned, which is why the receiver checks
        // devices for null.
        registerReceivers();
        devices = new ArrayList(10);
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    /**
     * A Wifi device is dropped from the map only when its link is connected. A stored but
     * unconnected link stays, and false is returned.
     */
    public boolean disconnect(DeviceInfo dev) {
        boolean result = false;
        if(dev != null && dev instanceof WifiDeviceInfo) {
            if(connections.containsKey(dev)) {
                RemoteClient conn = (RemoteClient)connections.get(dev);
                if(conn.isConnected()) {
                    conn.disconnect();
                    connections.remove(dev);
                    result = true;
                }
            }

            return result;
        } else {
            return result;
        }
    }

    void startScan() {
        startBroadcast();
    }

    /**
     * Threads and receiver are stopped before the base release nulls the context that
     * unregisterReceivers needs.
     */
    public void release() {
        stopThreads();
        unregisterReceivers();
        super.release();
    }

    public void stopScan() {
        try {
            stopThreads();
        } catch (Exception e) {
            Log.e("WifiManager", "unregisterReceiver", e);
        }

    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Makes connect return 20001 unless Wi-Fi is connected.
     */
    protected boolean isAvailable() {
        return NetworkUtils.isWifiConnected(context);
    }

    /**
     * Does nothing while a scan is running. Otherwise the receive thread starts first and raises
     * scanning, so further calls are skipped until that thread ends.
     */
    private void startBroadcast() {
        synchronized(this) {
            if(!scanning) {
                if(broadcastThread != null) {
                    broadcastThread.cancel();
                }

                startReceive();
                broadcastThread = new BroadcastThread();
                broadcastThread.start();
            }

        }
    }

    private void startReceive() {
        synchronized(this) {
            scanning = true;
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    /**
     * Both threads are flagged to stop. The interrupt wakes the broadcast thread from its 300 ms
     * wait, ending it through the InterruptedException handler. The receive loop sees its flag
     * only after the current receive returns or times out, which takes up to 3 s.
     */
    public void stopThreads() {
        if(broadcastThread != null) {
            broadcastThread.cancel();
            broadcastThread.interrupt();
        }

        if(receiveThread != null) {
            receiveThread.stopReceiving();
            receiveThread.interrupt();
        }
    }

    /**
     * Listens for Wi-Fi on/off changes and network connection changes. A failure is only logged,
     * leaving discovery without that handling.
     */
    private void registerReceivers() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.wifi.STATE_CHANGE");
            context.registerReceiver(this.wifiReceiver, filter);
        } catch (Exception e) {
            Log.e("WifiManager", "registerReceiver fail", e);
        }

    }

    /**
     * Errors, such as a receiver that is not registered, are logged instead of thrown so that
     * release can continue.
     */
    private void unregisterReceivers() {
        try {
            if(wifiReceiver != null) {
                context.unregisterReceiver(this.wifiReceiver);
            }
        } catch (Exception e) {
            Log.e("WifiManager", "unregisterReceiver fail", e);
        }

    }

    /**
     * Sends the discovery request repeatedly until about three seconds of waiting have passed or
     * cancel is called.
     */
    class BroadcastThread extends Thread {
        private boolean cancelled = false;

        BroadcastThread() {
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void run() {
            // Counts failed sends over the whole scan, not per round.
            int failCount = 0;
            DatagramSocket discoverSocket = null;
            // Each scan starts from an empty device list.
            devices.clear();

            try {
                if(handler != null) {
                    // Announces the scan start (100008), which reaches listeners on the main
                    // handler.
                    handler.post(new Runnable() {
                        public void run() {
                            notifyListeners(100008, null);
                        }
                    });
                }

                discoverSocket = new DatagramSocket();
                discoverSocket.setBroadcast(true);
                int timeout = 1000;
                // Port and target address can be overridden by system properties; the defaults are
                // 5050 and the limited broadcast address.
                int port = Integer.getInteger("calnefen.broadcast.port", 5050);
                byte[] sendMsg = JsonCmdBuilder.getInstance().buildBroadcast();

                int count = 0;
                // count tracks only time spent waiting. 3000 / 300 gives 10 sends when none fail,
                // and retries do not advance it.
                while(count < 3000 && !cancelled) {
                    DatagramPacket packet = new DatagramPacket(sendMsg, sendMsg.length, InetAddress.getByName(System.getProperty("calnefen.broadcast", "255.255.255.255")), port);

                    try {
                        discoverSocket.send(packet);
                    } catch (SocketException se) {
                        // Retry a failed send up to three times in total, without using up the scan time
                        if(failCount < 3) {
                            ++failCount;
                            sleep(timeout);
                            continue;
                        }
                    }

                    // After the third failure a send error is no longer retried. The round goes on
                    // to the wait, so later failures just use up scan time.
                    Log.e("WifiManager", "send broadcast -----------------------------");
                    synchronized(this) {
                        // Pauses 300 ms between sends; an interrupt here ends the loop.
                        this.wait(300L);
                        count += 300;
                    }
                }
            } catch (SocketException e) {
                Log.e("WifiManager", "Scan task read fail", e);
            } catch (UnknownHostException e) {
                Log.e("WifiManager", "Scan task can\'t find host", e);
            } catch (IOException e) {
                Log.e("WifiManager", "Scan task data error", e);
            } catch (InterruptedException e) {
                Log.e("WifiManager", "Scan task is interrupted", e);
            } catch (Exception e) {
                Log.e("WifiManager", "", e);
            } finally {
                // The socket is closed on every exit, including cancel and errors.
                if(discoverSocket != null) {
                    discoverSocket.close();
                }
            }
        }
    }

    /**
     * Collects replies on port 5050 until stopped or until 3 s pass with no packet.
     */
    class ReceiveThread extends Thread {
        private final int bufferSize = 1024;
        /**
         * Keys of the form address,port that were already handled. A new set is made with each
         * thread, so each scan starts empty.
         */
        private HashSet<String> seenSources = new HashSet(20);
        private boolean running;

        ReceiveThread() {
            this.running = true;
        }

        public void stopReceiving() {
            this.running = false;
        }

        public void run() {
            DatagramSocket receiveSocket = null;
            // Taken once before the loop and used to skip this device's own broadcast echoed back.
            final String localAddress = NetworkUtils.getLocalIpAddress();

            try {
                // Bound to fixed port 5050, the same default the broadcast targets, so this
                // device's own request can arrive here too.
                receiveSocket = new DatagramSocket(5050);
                // A receive that waits 3 s throws SocketTimeoutException. It is caught as an
                // IOException and ends the scan.
                receiveSocket.setSoTimeout(3000);

                while(running) {
                    // A fresh buffer for each packet; longer replies are cut to 1024 bytes.
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    receiveSocket.receive(packet);
                    Log.d("WifiManager", "receive message is ok. Ip is :" + packet.getAddress().getHostAddress());
                    Log.d("WifiManager", "receive message is ok. port is :" + packet.getPort());
                    // Each sender (address and port) is handled only once per scan
                    String key = packet.getAddress().getHostAddress() + "," + packet.getPort();
                    if(!this.seenSources.contains(key)) {
                        this.seenSources.add(key);
                        // The key is recorded before parsing, so a sender whose reply fails to
                        // parse is not tried again in this scan.
                        final WifiDeviceInfo info = WifiDeviceInfo.fromPacket(packet);
                        if(scanning) {
                            // The list is changed and listeners are told on the handler thread;
                            // 100001 carries the new device.
                            post(new Runnable() {
                                public void run() {
                                    if(info != null) {
                                        // Skip answers sent by this device itself
                                        if(!info.host.equals(localAddress)) {
                                            devices.add(info);
                                            notifyListeners(100001, info);
                                        }

                                        Log.w("WifiManager", info.toString());
                                    }
                                }
                            });
                        }
                    } else {
                        Log.d("WifiManager", "receive message is ok. Ip is :" + packet.getAddress().getHostAddress());
                        Log.d("WifiManager", "receive message is ok. port is :" + packet.getPort());
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(receiveSocket != null) {
                    receiveSocket.disconnect();
                    receiveSocket.close();
                }

                // Reached on any exit, so scanning is cleared and 100009 is sent even after a
                // timeout or error.
                scanning = false;
                post(new Runnable() {
                    public void run() {
                        notifyListeners(100009, null);
                    }
                });
            }
        }
    }
}
