package com.calnefen.controler.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part for the remote tests: Wi-Fi on, the discovery broadcast pointed at the
 * stand-in device on loopback, and waits that idle the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class RemoteTestBase {
    /** Not the stand-in's default address, so a device another run starts does not collide. */
    protected static final String DEVICE_HOST = "127.0.0.3";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected StandInDevice device;
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        System.setProperty("calnefen.broadcast", DEVICE_HOST);
        System.setProperty("calnefen.broadcast.port", String.valueOf(StandInDevice.DISCOVERY_PORT));
        app = RuntimeEnvironment.getApplication();
        releaseDiscovery();
        setWifi(true);
        device = new StandInDevice(DEVICE_HOST, "Living room", temp.newFolder("device"));
        device.start();
    }

    @After
    public void stopDevice() throws Exception {
        releaseDiscovery();
        device.stop();
    }

    private void releaseDiscovery() throws Exception {
        Discovery discovery = discovery();
        DiscoveryRegistry.getInstance().releaseAll();
        // The receiver holds port 5050 until its 3 s timeout; the next scan needs it free.
        waitFor(() -> !discovery.isScanning(), 5000);
    }

    protected void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(on ? "\"home\"" : "<unknown ssid>");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    protected Discovery discovery() {
        return DiscoveryRegistry.getInstance().getDiscovery(app, 1000);
    }

    /** Scans for the stand-in the way the app does and gives the device found. */
    protected DeviceInfo findDevice() throws Exception {
        Discovery discovery = discovery();
        // Another run on this machine may hold port 5050 for a moment; a scan that fails is retried.
        for (int i = 0; i < 3 && discovery.getDevices().isEmpty(); i++) {
            discovery.startDiscovery(null);
            waitFor(() -> discovery.getDevices().size() > 0 || !discovery.isScanning(), 8000);
        }
        return (DeviceInfo) discovery.getDevices().get(0);
    }

    /** Finds the stand-in and connects to it the way the app does. */
    protected RemoteClient connect() throws Exception {
        Discovery discovery = discovery();
        assertTrue(discovery.connect(findDevice(), null) == 10000);
        waitFor(() -> discovery.getConnection() != null && discovery.getConnection().isConnected(), 5000);
        return discovery.getConnection();
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs of real time. */
    protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The clock moves on with real time, so delayed posts and heartbeats come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
