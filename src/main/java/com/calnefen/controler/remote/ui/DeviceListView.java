/*
 * Shows the devices a Discovery reports and connects to one when its row is tapped. The view
 * registers itself as that Discovery's listener. onEvent keeps connectedDevices and the selected
 * device in step with connection events, and refreshAdapter redraws the rows, whose state text
 * comes from each client's link state. connect reuses the current connection when it already
 * serves the tapped device; otherwise it asks the Discovery for a new one. unregister takes this
 * view off the Discovery's listeners.
 */
package com.calnefen.controler.remote.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.controler.ControlerActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.widget.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list of found devices, each shown once with its connection state. Picking a device connects
 * to it; with the extra "need_jump" the remote control opens (request 1000) once it is connected.
 * The refresh button scans again; it is put away while a scan runs (stopRefreshing) and back when
 * the scan ends (startRefreshing).
 */
public class DeviceListView implements DiscoveryListener {
    /**
     * The client of each device connected or connecting from this screen.
     */
    public Map<DeviceInfo, RemoteClient> connectedDevices = new ConcurrentHashMap<>();

    private final Activity activity;
    private final Intent intent;
    private final View view;
    private final ProgressBar scanningBar;
    private final Button refreshButton;
    /**
     * Rows in display order. Duplicates are kept out with contains, which goes by
     * DeviceInfo.equals, so host and port decide.
     */
    private final ArrayList<DeviceInfo> devices = new ArrayList<>();
    private final DeviceAdapter adapter = new DeviceAdapter();
    private Discovery discovery;
    private ConnectStateListener listener;
    /**
     * The device drawn as selected; it is set on a connect or a connection event and is not reset
     * by clearDevices.
     */
    private DeviceInfo selected;
    /**
     * Set once the remote control has been opened, so this view opens it at most once.
     */
    private boolean jumped;

    public DeviceListView(Activity activity, FrameLayout parent, Discovery discovery, Intent intent, Dispatcher appManager) {
        this.activity = activity;
        this.intent = intent;
        view = LayoutInflater.from(activity).inflate(R.layout.remote_device_list, parent, false);
        scanningBar = (ProgressBar) view.findViewById(R.id.remote_list_scanning);
        refreshButton = (Button) view.findViewById(R.id.remote_list_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click shows the spinner and disables the button, then asks for a scan with
                // showLoading false, so the list is not replaced by the loading guide.
                stopRefreshing();
                if (listener != null) {
                    listener.onStateChanged(false);
                }
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.remote_device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes devices directly, the same list the adapter draws from.
                connect(devices.get(position));
            }
        });
        setDiscovery(discovery);
    }

    public void setListener(ConnectStateListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public void setDiscovery(Discovery discovery) {
        if (this.discovery != null) {
            this.discovery.removeListener(this);
        }
        this.discovery = discovery;
        // Removing before adding means a Discovery passed in a second time has this view taken off
        // before it is added again.
        discovery.removeListener(this);
        discovery.addListener(this);
    }

    public void addDevices(List<DeviceInfo> list) {
        for (DeviceInfo device : list) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }
        refreshAdapter();
    }

    public void addDevice(DeviceInfo device) {
        // A null device is ignored, and the adapter is refreshed only when the list actually grew.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            refreshAdapter();
        }
    }

    public void clearDevices() {
        devices.clear();
        refreshAdapter();
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public void selectDevice(DeviceInfo device) {
        selected = device;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void startRefreshing() {
        scanningBar.setVisibility(View.GONE);
        refreshButton.setEnabled(true);
    }

    public void stopRefreshing() {
        scanningBar.setVisibility(View.VISIBLE);
        refreshButton.setEnabled(false);
    }

    public void unregister() {
        discovery.removeListener(this);
    }

    private void connect(DeviceInfo device) {
        // Tapping the device the current connection already serves, while it is up (100005) or
        // connecting (100010), starts no new connection. It only opens the remote control if that
        // was asked for and the link is connected.
        RemoteClient current = discovery.getConnection();
        if (current != null && device.equals(current.getDevice())
                && (current.getLinkState() == 100005 || current.getLinkState() == 100010)) {
            jumpIfAsked(current);
            return;
        }
        RemoteClient client = null;
        // Discovery.connect returning 10000 counts as success, and the new client is then read
        // back from the Discovery.
        if (discovery.connect(device, null) == 10000) {
            client = discovery.getConnection();
        }
        // Cleared on every attempt, so only the newly tapped device keeps a client; on failure the
        // map stays empty and a toast says so.
        connectedDevices.clear();
        if (client == null) {
            ToastHelper.createToastWithResId(activity, R.string.connect_failed, Toast.LENGTH_LONG).show();
        } else {
            connectedDevices.put(device, client);
            selectDevice(device);
        }
        refreshAdapter();
    }

    private void jumpIfAsked(RemoteClient client) {
        // Opens the control screen only when all of these hold: not opened yet, the link is
        // connected, and the launching intent carries need_jump set to true.
        if (!jumped && client.isConnected() && intent != null && intent.getBooleanExtra("need_jump", false)) {
            jumped = true;
            Intent control = new Intent(activity, ControlerActivity.class);
            // Passes the value DiscoveryRegistry.typeOf gives for this Discovery under the key
            // "manger_type".
            control.putExtra("manger_type", DiscoveryRegistry.typeOf(discovery));
            activity.startActivityForResult(control, 1000);
        }
    }

    @Override
    public void onEvent(int code, Object data) {
        // Connecting (100010) or connected (100005) with a client as data makes that client the
        // only map entry and selects its device; only 100005 may open the remote control.
        switch (code) {
            case 100005:
            case 100010:
                if (data instanceof RemoteClient) {
                    RemoteClient client = (RemoteClient) data;
                    connectedDevices.clear();
                    connectedDevices.put(client.getDevice(), client);
                    selectDevice(client.getDevice());
                    if (code == 100005) {
                        jumpIfAsked(client);
                    }
                }
                refreshAdapter();
                break;
            case 100006:
            case 100007:
            case 100012:
                // Here data is the client, so values().remove drops the entry holding it, if there
                // is one; any other data leaves the map unchanged.
                connectedDevices.values().remove(data);
                refreshAdapter();
                break;
            case 100003:
                // 100003 empties both the connection map and the device list.
                connectedDevices.clear();
                clearDevices();
                break;
            default:
                break;
        }
    }

    class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set again below; otherwise a reused row would
            // keep the old text or selection.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.remote_device_item, parent, false);
            DeviceInfo device = devices.get(position);
            ((TextView) row.findViewById(R.id.remote_device_name)).setText(device.name);
            ((TextView) row.findViewById(R.id.remote_device_host)).setText(device.host);
            RemoteClient client = connectedDevices.get(device);
            // A state of 0 means no label: a device with no client, or whose client's link state
            // is 100011, shows empty state text.
            int state = 0;
            if (client != null && client.getLinkState() == 100005) {
                state = R.string.remote_state_connected;
            } else if (client != null && client.getLinkState() == 100010) {
                state = R.string.remote_state_connecting;
            }
            TextView stateText = (TextView) row.findViewById(R.id.remote_device_state);
            if (state == 0) {
                stateText.setText("");
            } else {
                stateText.setText(state);
            }
            // equals compares host and port, so a copy of the selected device found again in a
            // later scan still shows as selected.
            row.setSelected(device.equals(selected));
            return row;
        }
    }
}
