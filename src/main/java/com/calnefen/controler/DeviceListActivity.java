/*
 * Shows the devices found on the current Wi-Fi network and lets the user connect to one. The
 * content area swaps between two views tracked by state: 10002 is the guide view built by
 * showEmptyView, and 10003 is the device list built by showDeviceList. Discovery events from the
 * shared Discovery arrive through onEvent, and scans are started through scheduleDiscovery.
 * refreshWifiInfo rewrites the header text to match the state and the SSID. Delayed work is posted
 * on the application's main-thread Handler.
 */
package com.calnefen.controler;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.ui.ConnectStateListener;
import com.calnefen.controler.remote.ui.DeviceGuideView;
import com.calnefen.controler.remote.ui.DeviceListView;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;

import java.util.List;

/**
 * 设备列表显示界面。
 */
public class DeviceListActivity extends BaseActivity implements View.OnClickListener, DiscoveryListener, ConnectStateListener {

    /**
     * Is -1 until a view is shown, then 10002 (guide) or 10003 (list); refreshWifiInfo and onEvent
     * branch on it.
     */
    private int state = -1;
    private Handler handler;

    private TextView wifiText;
    private TextView noConnectionText;
    private View dividerView;

    private DeviceListView deviceListPanel;
    private DeviceGuideView emptyView;

    private FrameLayout contentLayout;
    private ImageView leftButton;
    private TextView titleView;

    private Discovery deviceManager;

    private RemoteClient currentDevice;
    /**
     * Holds the SSID taken when the cannot-find dialog was shown; onResume dismisses that dialog
     * once the SSID differs.
     */
    private String lastWifiName;
    /**
     * Set when the open-Wi-Fi dialog first appears, so that dialog is shown at most once per
     * activity instance.
     */
    private boolean openWifiDialogShown;
    private CustomDialog findDeviceDialog;

    public DeviceListActivity() {
        // Uses the application's main-looper handler, so posted runnables run on the UI thread.
        handler = ControlerApplication.mainHandler;
        openWifiDialogShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);
        this.setContentView(R.layout.device_list_activity);

        contentLayout = (FrameLayout) this.findViewById(R.id.content_layout);
        dividerView = findViewById(R.id.line);
        wifiText = (TextView) this.findViewById(R.id.wifi_text);
        noConnectionText = (TextView) this.findViewById(R.id.no_connection_text);

        leftButton = (ImageView) this.findViewById(R.id.titlebar_left_btn);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);

        titleView = (TextView) this.findViewById(R.id.titlebar_title);
        titleView.setText(R.string.connect_device);
        titleView.setVisibility(View.VISIBLE);

        // Gets the shared Discovery and registers this activity for its events; onDestroy removes
        // it again.
        deviceManager = DiscoveryRegistry.getInstance().getDiscovery(this, 1000);
        deviceManager.addListener(this);
        // May be null when no connection exists; each use below checks for that.
        currentDevice = deviceManager.getConnection();

        if (NetworkUtils.isWifiConnected(DeviceListActivity.this)) {
            List<DeviceInfo> devices = deviceManager.getDevices();
            boolean isScanning = deviceManager.isScanning();

            // There are four start cases. Scanning with devices shows the list with refreshing
            // stopped. Scanning with none shows the loading guide. Idle with devices shows the
            // list. Idle with none starts a scan now and shows the loading guide 200 ms later.
            if (isScanning && devices != null && devices.size() > 0) {
                showDeviceList(true, true);
                deviceListPanel.addDevices(devices);

                if (currentDevice != null && currentDevice.isConnected()) {
                    // Marks the live connection in the list so it appears connected and selected.
                    deviceListPanel.connectedDevices.put(currentDevice.getDevice(), currentDevice);
                    deviceListPanel.selectDevice(currentDevice.getDevice());
                    deviceListPanel.refreshAdapter();
                }

            } else if (isScanning) {
                showEmptyView(true);
            } else if (devices != null && devices.size() > 0) {
                showDeviceList(true, false);
                deviceListPanel.addDevices(devices);

                if (currentDevice != null && currentDevice.isConnected()) {
                    deviceListPanel.connectedDevices.put(currentDevice.getDevice(), currentDevice);
                    deviceListPanel.selectDevice(currentDevice.getDevice());
                    deviceListPanel.refreshAdapter();
                }
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showEmptyView(true);
                    }
                }, 200);
                // deviceListPanel is still null on this path, so only the scan is started.
                scheduleDiscovery(0);
            }
        } else {
            // Without Wi-Fi the guide is shown idle, and showEmptyView raises the open-Wi-Fi
            // dialog the first time.
            showEmptyView(false);
        }
        refreshWifiInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshWifiInfo();
        // Dismisses the cannot-find dialog when the user comes back on a different, non-empty
        // SSID, for example after switching networks in settings.
        if (findDeviceDialog != null && findDeviceDialog.isShowing()) {
            String wifiName = NetworkUtils.getSsid(this);
            if (!TextUtils.isEmpty(wifiName) && !wifiName.equals(lastWifiName)) {
                findDeviceDialog.dismiss();
            }
        }
        Analytics.onPageStart("device_list_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPageEnd("device_list_view");
    }

    void refreshWifiInfo() {
        String wifiName = NetworkUtils.getSsid(this);
        // Needs both a non-empty SSID and a Wi-Fi connection; otherwise the no-connection text is
        // shown with the divider.
        if (!TextUtils.isEmpty(wifiName) && NetworkUtils.isWifiConnected(this)) {
            // With the list shown, the SSID goes into wifiText beside the divider; in any other
            // state it goes into noConnectionText and the divider is hidden.
            if (state == 10003) {
                wifiText.setVisibility(View.VISIBLE);
                noConnectionText.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
                wifiText.setText(String.format(getResources().getString(R.string.current_wifi),
                        wifiName));
            } else {
                wifiText.setVisibility(View.GONE);
                noConnectionText.setVisibility(View.VISIBLE);
                noConnectionText.setText(String.format(getResources().getString(R.string.current_wifi), wifiName));
                dividerView.setVisibility(View.GONE);
            }
        } else {
            noConnectionText.setVisibility(View.VISIBLE);
            noConnectionText.setText(R.string.no_connection);
            wifiText.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false and does nothing while a scan runs. Otherwise it clears the list, rebinds it
     * to the discovery and this listener, starts a scan now or after delay ms, and returns true.
     */
    private boolean scheduleDiscovery(int delay) {
        boolean rc;
        if (deviceManager.isScanning()) {
            rc = false;
        } else {
            if (deviceListPanel != null) {
                deviceListPanel.clearDevices();
                deviceListPanel.setDiscovery(deviceManager);
                deviceListPanel.setListener(this);
            }
            // A zero or negative delay starts the scan at once.
            if (delay > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.startDiscovery(null);
                    }
                }, delay);
            } else {
                deviceManager.startDiscovery(null);
            }
            rc = true;
        }
        return rc;
    }

    private void showEmptyView(boolean isLoading) {
        // Built once on first use and reused afterwards.
        if (emptyView == null) {
            emptyView = new DeviceGuideView(this, contentLayout);
            emptyView.setListener(this);
        }
        // Content is replaced only on a change of state, so repeated calls only update the tips
        // and the loading indicator.
        if (state != 10002) {
            contentLayout.removeAllViews();
            contentLayout.addView(emptyView.getView());

            state = 10002;
        }
        // This check runs on every call and stops loading; the isLoading branch below runs after
        // it and can start loading again.
        if (!NetworkUtils.isWifiConnected(this)) {
            emptyView.updateTips(false);
            emptyView.stopLoading();
            if (!openWifiDialogShown) {
                openWifiDialogShown = true;
                showWifiDialog();
            }
        }
        if (isLoading) {
            emptyView.startLoading();
        } else {
            emptyView.stopLoading();
        }
    }

    private void showDeviceList(boolean needReplaceView, boolean needStop) {
        // Created once, with the launching intent and appManager.
        if (deviceListPanel == null) {
            deviceListPanel = new DeviceListView(this, contentLayout, deviceManager, getIntent(), appManager);
            deviceListPanel.setListener(this);
        }
        // State is set before refreshWifiInfo so the header switches to the list layout.
        state = 10003;
        // When false, the content area is left as it is.
        if (needReplaceView) {
            contentLayout.removeAllViews();
            contentLayout.addView(deviceListPanel.getView());
        }
        if (needStop) {
            deviceListPanel.stopRefreshing();
        }
        refreshWifiInfo();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super so that no discovery event reaches this activity once it is
        // destroyed.
        deviceManager.removeListener(this);
        if (deviceListPanel != null) {
            deviceListPanel.unregister();
        }
        super.onDestroy();
    }

    //------------返回 -------//
    @Override
    public void onBackPressed() {
        // With the need_clear_top extra, back returns to MainActivity with CLEAR_TOP, which closes
        // the activities above it.
        if (getIntent().getBooleanExtra("need_clear_top", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStateChanged(boolean showLoading) {
        // With showLoading true the empty loading view is shown first; a new scan is always asked
        // for, and it is skipped if one is already running.
        if (deviceManager != null) {
            if (showLoading) {
                showEmptyView(showLoading);
            }
            scheduleDiscovery(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1001 for request 1000 shows the list and asks for a scan without the loading
        // view.
        if (requestCode == 1000 &&
                resultCode == 1001) {
            showDeviceList(true, true);
            onStateChanged(false);
        }
    }

    /**
     * Handles discovery events by type. 100001 adds a device and may auto-connect. 100002 and
     * 100003 update the guide tips. 100004 reacts to Wi-Fi connecting or dropping. 100008
     * refreshes the header. 100009 either restarts list refreshing or shows the guide with the
     * cannot-find dialog.
     */
    @Override
    public void onEvent(int type, final Object data) {
        switch (type) {
            case 100001:
                // Posts two runnables: the list is shown after 1000 ms and the auto-connect
                // attempt after 500 ms, so the attempt runs first.
                if ((state != -1 || state != 10003) && !handler.hasMessages(20001)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showDeviceList(true, true);
                        }
                    }, 1000);

                    // 自动连接新发现的设备
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInfo deviceInfo = (DeviceInfo) data;
                            // Connects only if the list already holds a device and there is no
                            // current connection, or its state is neither 100005 nor
                            // 100010.
                            if (deviceListPanel.getDeviceCount() >= 1 && deviceInfo != null) {
                                RemoteClient existingConnection = deviceManager.getConnection();
                                if (existingConnection == null || existingConnection.getLinkState() != 100005
                                        && existingConnection.getLinkState() != 100010) {
                                    // Results -10000 and 20001 show a connect-failed toast, 10000
                                    // marks and selects the new connection in the list, and other
                                    // codes do nothing.
                                    switch (deviceManager.connect(deviceInfo, null)) {
                                        case -10000:
                                            ToastHelper.createToastWithResId(DeviceListActivity.this,
                                                    R.string.connect_failed, Toast.LENGTH_LONG).show();
                                            break;
                                        case 10000: {
                                            RemoteClient connection = deviceManager.getConnection();
                                            if (connection != null) {
                                                deviceListPanel.connectedDevices.put(connection.getDevice(), connection);
                                                deviceListPanel.selectDevice(connection.getDevice());
                                                deviceListPanel.refreshAdapter();
                                            }
                                            break;
                                        }
                                        case 20001:
                                            ToastHelper.createToastWithResId(DeviceListActivity.this,
                                                    R.string.connect_failed, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }, 500);
                }

                // For the first device the panel is created at once so addDevice has a target;
                // refreshing is stopped only if a scan is running.
                if (deviceListPanel == null) {
                    showDeviceList(true, deviceManager.isScanning());
                }
                deviceListPanel.addDevice((DeviceInfo) data);

                refreshWifiInfo();
                break;
            case 100002:
                // Tips change only while the guide is shown.
                if (state == 10002) {
                    if (emptyView == null) {
                        return;
                    }
                    emptyView.updateTips(true);
                }
                break;
            case 100003:
                // Switches to the idle guide view whatever the current state, which sets state to
                // 10002.
                showEmptyView(false);
                if (state == 10002 && emptyView != null) {
                    emptyView.updateTips(false);
                }
                wifiText.setText(R.string.no_connection);
                break;
            case 100004:
                // data must be a Boolean for this event.
                boolean isConnected = (Boolean) data;
                if (isConnected) {
                    refreshWifiInfo();
                    if (state == 10002) {
                        if (emptyView == null) {
                            return;
                        }
                        emptyView.updateTips(true);
                        // 自动扫描
                        if (scheduleDiscovery(1500)) {
                            refreshWifiInfo();
                            showEmptyView(true);
                        }
                    } else if (state == 10003 && deviceListPanel != null) {
                        // From the list view, the list is shown again and a fresh scan is asked
                        // for.
                        showDeviceList(true, true);
                        onStateChanged(false);
                    }
                } else {
                    wifiText.setText(R.string.no_connection);
                }
                break;
            case 100008:
                refreshWifiInfo();
                break;
            case 100009:
                // With devices in the list only refreshing restarts; with none the guide and the
                // cannot-find dialog appear.
                if (deviceListPanel != null && deviceListPanel.getDeviceCount() > 0) {
                    deviceListPanel.startRefreshing();
                } else {
                    showEmptyView(false);
                    showCannotFindDialog();
                }
                refreshWifiInfo();
                break;
            default:
                break;
        }
    }

    /**
     * The negative button only closes the dialog; the positive button also opens the system Wi-Fi
     * settings.
     */
    private void showWifiDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(DeviceListActivity.this);
        builder.setTitle(R.string.open_wifi_1)
                .setMessage(R.string.open_wifi_2)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })
                .setPositiveButton(R.string.open_wifi,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                NetworkUtils.openWifiSettings(DeviceListActivity.this);
                            }
                        });
        builder.create().show();
    }

    private void showCannotFindDialog() {
        // 检查Wi-Fi是否连接中
        if (NetworkUtils.isWifiConnected(this)) {
            lastWifiName = NetworkUtils.getSsid(this);
            CustomDialog.Builder builder = new CustomDialog.Builder(DeviceListActivity.this);
            // The SSID is wrapped in a coloured font tag and the text is rendered by
            // Html.fromHtml, so the network name stands out in the message.
            String content = String.format(getResources().getString(R.string.find_moon_tips), "<font color=\"" +
                    "#207dab" + "\">" + NetworkUtils.getSsid(this) + "</font>");
            builder.setTitle(R.string.can_not_find_moon)
                    .setMessage(Html.fromHtml(content))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Try again shows the loading guide and starts a scan.
                            onStateChanged(true);
                        }
                    });
            // Kept in a field so onResume can dismiss it after a network change.
            findDeviceDialog = builder.create();
            findDeviceDialog.show();
        }

    }
}
