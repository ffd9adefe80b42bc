/*
 * Robolectric tests of the link and discovery rules, run against the device that RemoteTestBase
 * starts. There, connect() yields a connected RemoteClient, discovery() the shared Discovery, and
 * setWifi switches Wi-Fi. The tests cover dropping a link whose heartbeats go unanswered, clearing
 * everything when Wi-Fi goes off, ignoring replies from the phone's own address, the codes
 * returned by connect, replacing or refusing a connect, and listeners that remove themselves. They
 * also cover a screenshot fetch and a file upload checked byte for byte.
 */
package com.calnefen.controler.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calnefen.controler.ControlerActivity;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.remote.command.JsonCmdBuilder;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.connection.WifiConnection;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.device.WifiDeviceInfo;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.transport.TransferItem;
import com.calnefen.controler.remote.transport.Transporter;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.tab.ControlTab;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 3 (keep alive and drop, Wi-Fi off) and the rules discovery and connect rest on.
 */
public class ConnectionRulesTest extends RemoteTestBase {

    @Test
    public void silentDeviceIsDroppedAndTheScreensShowIt() throws Exception {
        RemoteClient client = connect();
        // ControlTab needs an activity to live in, and onCreate must run before onShow shows the
        // connected buttons.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ControlTab tab = new ControlTab(host, null);
        tab.onCreate();
        tab.onShow();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.button_layout).getVisibility());
        ControlerActivity remote = Robolectric.buildActivity(ControlerActivity.class).setup().get();

        // The heartbeat count is taken before answers stop, so the later check counts only the
        // unanswered heartbeats.
        int answered = device.getHeartbeats();
        device.setAnswerHeartbeats(false);
        // The first unanswered heartbeat and three retries, 5 s apart, then the link goes.
        for (int i = 0; i < 8 && client.getLinkState() != 100011; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(200);
        }
        // Four or more new heartbeats cover the first unanswered one plus its three retries.
        assertTrue(device.getHeartbeats() >= answered + 4);
        waitFor(remote::isFinishing, 2000);
        // After the drop, the tab swaps its buttons for the loading view.
        assertEquals(View.GONE, tab.findViewById(R.id.button_layout).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.loading_button).getVisibility());
    }

    @Test
    public void wifiOffClearsTheListAndDropsTheLink() throws Exception {
        RemoteClient client = connect();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.remote_device_list) != null, 3000);

        setWifi(false);
        // The intent action and the "wifi_state" extra are those of
        // WifiManager.WIFI_STATE_CHANGED_ACTION, and 1 is WIFI_STATE_DISABLED.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 1));
        waitFor(() -> activity.findViewById(R.id.remote_guide_tips) != null, 3000);
        assertTrue(discovery().getDevices().isEmpty());
        // Turning Wi-Fi off also moves the existing client to state 100011.
        assertEquals(100011, client.getLinkState());
    }

    @Test
    public void replyFromThePhonesOwnAddressIsIgnored() throws Exception {
        String own = NetworkUtils.getLocalIpAddress();
        // The test is skipped instead of failing when the host has no local address.
        Assume.assumeNotNull(own);
        device.setReplyFrom(own);
        Discovery discovery = discovery();
        discovery.startDiscovery(null);
        // Two replies arrived and both came from the phone's own address, yet no device may be
        // listed.
        waitFor(() -> device.getDiscoveryReplies() >= 2, 5000);
        waitFor(() -> true, 200);
        assertTrue(discovery.getDevices().isEmpty());
    }

    @Test
    public void connectReturnCodes() throws Exception {
        Discovery discovery = discovery();
        DeviceInfo found = findDevice();

        // A null device and a DeviceInfo with no fields set both give -10000, before any network
        // check is made.
        assertEquals(-10000, discovery.connect(null, null));
        assertEquals(-10000, discovery.connect(new DeviceInfo(), null));
        setWifi(false);
        // With Wi-Fi off, a device that was found gives 20001 instead.
        assertEquals(20001, discovery.connect(found, null));
        setWifi(true);
        // The call returns 10000 at once, but the link is only established later, so the test
        // waits for isConnected.
        assertEquals(10000, discovery.connect(found, null));
        waitFor(() -> discovery.getConnection().isConnected(), 5000);
    }

    @Test
    public void anotherConnectDropsALinkStillConnecting() throws Exception {
        Discovery discovery = discovery();
        DeviceInfo found = findDevice();
        // Unanswered heartbeats keep the first link at state 100010 when the second connect
        // arrives.
        device.setAnswerHeartbeats(false);
        assertEquals(10000, discovery.connect(found, null));
        RemoteClient first = discovery.getConnection();
        assertEquals(100010, first.getLinkState());
        assertEquals(10000, discovery.connect(found, null));
        // The second connect moves the first client to 100011 and puts a new client in its place.
        assertEquals(100011, first.getLinkState());
        assertNotSame(first, discovery.getConnection());
    }

    @Test
    public void secondConnectOnOneLinkIsSetUpAgainOrRefused() throws Exception {
        // a lookup that fails, then a second try on the same link: set up again, failing again
        WifiConnection link = new WifiConnection();
        WifiDeviceInfo unknown = new WifiDeviceInfo();
        // No lookup resolves this host, so connect fails.
        unknown.host = "[unknown";
        unknown.port = 5051;
        List<Integer> events = new ArrayList<>();
        link.setDevice(unknown);
        assertFalse(link.connect((code, data) -> events.add(code)));
        assertFalse(link.connect((code, data) -> events.add(code)));
        waitFor(() -> events.size() == 2, 2000);
        // Both attempts fail at once, and each one later reports 1002 to its own callback, leaving
        // the link at 100011.
        assertEquals(List.of(1002, 1002), events);
        assertEquals(100011, link.getLinkState());

        // a link torn down has no writer left: connecting it again is refused
        RemoteClient client = connect();
        client.disconnect();
        // After disconnect(), connect returns false even with a null callback.
        assertFalse(client.connect(null));
    }

    @Test
    public void listenerMayRemoveItselfWhileHearingAnEvent() throws Exception {
        Discovery discovery = discovery();
        List<Integer> heard = new ArrayList<>();
        discovery.addListener(new DiscoveryListener() {
            public void onEvent(int code, Object obj) {
                heard.add(code);
                // The listener removes itself while events are being delivered. The other listener
                // must still hear the event, and nothing may throw.
                discovery.removeListener(this);
            }
        });
        DiscoveryListener other = (code, obj) -> heard.add(-code);
        discovery.addListener(other);
        discovery.notifyListeners(100004, Boolean.TRUE);
        // Events reach listeners through the main looper, so it must be idled before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains(100004) && heard.contains(-100004));
        discovery.removeListener(other);
    }

    @Test
    public void screenshotAskedWith3001ArrivesInTheCache() throws Exception {
        RemoteClient client = connect();
        // These are the exact bytes the device serves, and the cached file is compared against
        // them.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5, 6, 7, 8};
        device.setScreenshot(image, "shot.png");
        AtomicReference<Object> path = new AtomicReference<>();
        // The command sent with 3001 and the fetch both use 10002, which ties the fetch to the
        // request.
        client.send(JsonCmdBuilder.getInstance().buildTransportCommand(3001, 10002));
        client.fetchScreenshot(10002, new RemoteClient.ClientCallback() {
            public void onStart() { }
            public void onCancel() { }
            public void onComplete() { }
            public void onSuccess(Object result) { path.set(result); }
            public void onFailure(int errorCode) { }
        });
        waitFor(() -> path.get() != null, 8000);
        // The cached file name keeps the device's name "shot.png" after an underscore-ended
        // prefix.
        assertTrue(path.get().toString().endsWith("_shot.png"));
        assertArrayEquals(image, Files.readAllBytes(new File(path.get().toString()).toPath()));
    }

    @Test
    public void uploadArrivesWhole() throws Exception {
        RemoteClient client = connect();
        byte[] data = new byte[300 * 1024];
        // The fixed seed 7 makes the 300 KiB payload the same on every run.
        new Random(7).nextBytes(data);
        File file = temp.newFile("photo.jpg");
        Files.write(file.toPath(), data);
        TransferItem item = new TransferItem();
        item.filePath = file.getAbsolutePath();
        item.fileName = file.getName();
        item.fileSize = file.length();
        // The upload is sent with action code 16.
        item.actionCode = 16;
        AtomicBoolean done = new AtomicBoolean();
        client.transmit(Collections.singletonList(item), new Transporter.TransmitListener() {
            public void onStart(Object totalBytes) { }
            public void onProgress(int total, int sent) { }
            public void onSuccess(Object result) { done.set(true); }
            public void onError(int errorCode) { }
            public void onCancelled() { }
            public void onBytesSent(long bytes) { }
        });
        // Both the listener's success and exactly one received file are required before the bytes
        // are compared.
        waitFor(() -> done.get() && device.getReceivedFiles().size() == 1, 5000);
        assertArrayEquals(data, Files.readAllBytes(device.getReceivedFiles().get(0).toPath()));
        // No "photo.jpg.part" file may be left beside the received file once the transfer ends.
        assertFalse(new File(device.getReceivedFiles().get(0).getParentFile(), "photo.jpg.part").exists());
    }
}
