/*
 * Robolectric tests of DeviceListActivity, run against the device that RemoteTestBase provides.
 * One test starts with the device stopped: it checks the guide and retry button, then starts a
 * fresh device and expects one listed row that becomes connected. The other opens the list with
 * "need_jump" set, drops the link, taps the row, and expects a new connection and the remote
 * screen started for result.
 */
package com.calnefen.controler.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnefen.controler.ControlerActivity;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.standin.StandInDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1 and 2 from the device list screen: discover, show each device once, connect.
 */
public class DeviceListActivityTest extends RemoteTestBase {

    @Test
    public void guideShowsUntilRetryFindsTheDeviceOnceAndConnectsToIt() throws Exception {
        // The device is stopped before the screen opens, so the first scan finds nothing.
        device.stop();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Discovery discovery = discovery();
        waitFor(() -> activity.findViewById(R.id.remote_guide_tips) != null, 2000);
        // No device answers: the scan ends and the can't-find dialog comes up.
        waitFor(() -> !discovery.isScanning() && ShadowDialog.getLatestDialog() != null, 8000);
        View retry = activity.findViewById(R.id.remote_guide_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The new device uses the same host and name but its own folder. It must be started before
        // retry sends the next scan.
        device = new StandInDevice(DEVICE_HOST, "Living room", temp.newFolder("again"));
        device.start();
        retry.performClick();
        ListView list = waitForList(activity);
        // Waiting for more than one reply makes sure a repeated reply is seen, yet the list must
        // still hold one row.
        waitFor(() -> device.getDiscoveryReplies() > 1, 3000);
        waitFor(() -> stateOfRow(list).equals(activity.getString(R.string.remote_state_connected)), 5000);
        assertEquals(1, list.getAdapter().getCount());
        // The Discovery also keeps only one device, and the row shows its name.
        assertEquals(1, discovery.getDevices().size());
        assertEquals("Living room", ((TextView) row(list).findViewById(R.id.remote_device_name)).getText());
    }

    @Test
    public void pickingADeviceConnectsAndOpensTheRemote() throws Exception {
        RemoteClient first = connect();
        // With need_jump true, connecting from the list goes on to start the remote screen.
        Intent intent = new Intent(app, DeviceListActivity.class).putExtra("need_jump", true);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        ListView list = waitForList(activity);
        waitFor(() -> stateOfRow(list).equals(activity.getString(R.string.remote_state_connected)), 2000);

        // Once the link is dropped, the row's state text becomes empty.
        discovery().disconnect(first.getDevice());
        waitFor(() -> stateOfRow(list).isEmpty(), 2000);
        // Tapping position 0 connects again, which replaces the first client with a new one.
        list.performItemClick(null, 0, 0);
        waitFor(() -> discovery().getConnection() != first && discovery().getConnection().isConnected(), 5000);

        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(ControlerActivity.class.getName(), next.intent.getComponent().getClassName());
        // The remote screen is started for a result, with request code 1000.
        assertEquals(1000, next.requestCode);
    }

    private ListView waitForList(DeviceListActivity activity) throws Exception {
        // The list view must exist and have at least one row, within 5 s.
        waitFor(() -> activity.findViewById(R.id.remote_device_list) != null
                && ((ListView) activity.findViewById(R.id.remote_device_list)).getAdapter().getCount() > 0, 5000);
        return (ListView) activity.findViewById(R.id.remote_device_list);
    }

    private static View row(ListView list) {
        // A null convertView makes the adapter build a fresh row, so it always reflects the
        // current state.
        return list.getAdapter().getView(0, null, list);
    }

    private static String stateOfRow(ListView list) {
        return ((TextView) row(list).findViewById(R.id.remote_device_state)).getText().toString();
    }
}
