/*
 * Home tab that follows the connection to a remote device and switches between a connect layout
 * (loading button, learn-more link) and a connected layout (remote control, screenshot scan and
 * video buttons). In onCreate it gets a Discovery from the registry, registers dispatcher worker 2
 * and itself as listeners, and starts discovery only on Wi-Fi. Connection events then arrive
 * through onEvent, whose cases set the icon, spinner and layouts, while onShow rebuilds the same
 * state from the current connection. onPause and onDestroy remove this tab as a listener, and most
 * taps act only while connected.
 */
package com.calnefen.controler.widget.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.controler.ControlerActivity;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.browser.BrowserActivity;
import com.calnefen.controler.remote.connection.RemoteClient;
import com.calnefen.controler.remote.device.DeviceInfo;
import com.calnefen.controler.remote.discovery.Discovery;
import com.calnefen.controler.remote.discovery.DiscoveryListener;
import com.calnefen.controler.remote.discovery.DiscoveryRegistry;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.NewLoadingButton;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.controler.widget.image.MainBackGroud;
import com.calnefen.file.FileManageActivity;
import com.calnefen.file.util.DeviceUtils;
import com.calnefen.rklogger.core.Log;
import com.calnefen.scan.ScreenShortcutActivity;

public class ControlTab extends BaseTab implements OnClickListener, DiscoveryListener {

    private ImageView connectionIcon;
    /**
     * Set in onCreate; every other method reads the current RemoteClient from it, so onCreate must
     * run first.
     */
    private Discovery remoteController;
    private Context context;

    private ProgressBar progressBar;
    private NewLoadingButton loadingButton;
    private TextView learnMore;
    private View buttonLayout;
    private View controlerLayout;
    private View scanLayout;
    private View videoLayout;
    private Animation loadingAnim;

    public ControlTab(Context context, ResultCallback listener) {
        super(context, listener);
        this.context = context;
        View controlView = inflate(context, R.layout.activity_launcher, null);
        this.addView(controlView);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        progressBar = (ProgressBar) findViewById(R.id.la_progressbar);
        connectionIcon = (ImageView) findViewById(R.id.la_connection_icon_iv);
        connectionIcon.setOnClickListener(this);

        // Worker 2 of the dispatcher is cast to DiscoveryListener and registered before this tab,
        // so it receives discovery events too.
        remoteController = DiscoveryRegistry.getInstance().getDiscovery(context, 1000);
        remoteController.addListener((DiscoveryListener) framework.getWorker(2));
        remoteController.addListener(ControlTab.this);

        loadingButton = (NewLoadingButton) findViewById(R.id.loading_button);
        loadingButton.setContentText(R.string.go_connect);
        loadingButton.setOnClickListener(this);
        learnMore = (TextView) findViewById(R.id.learn_more);
        learnMore.setOnClickListener(this);
        buttonLayout = findViewById(R.id.button_layout);
        controlerLayout = findViewById(R.id.controler_layout);
        controlerLayout.setOnClickListener(this);
        scanLayout = findViewById(R.id.scan_layout);
        scanLayout.setOnClickListener(this);
        videoLayout = findViewById(R.id.video_layout);
        videoLayout.setOnClickListener(this);

        // One Animation instance is set on all three buttons, so a single start() call plays it on
        // each.
        loadingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.control_layout_anim);
        controlerLayout.setAnimation(loadingAnim);
        scanLayout.setAnimation(loadingAnim);
        videoLayout.setAnimation(loadingAnim);

        // Off Wi-Fi nothing scans from here; the 100004 event below is another path that starts
        // discovery.
        if (NetworkUtils.isWifiConnected(context)) {
            remoteController.startDiscovery(null);
        }

        // The context must be an Activity for this cast to succeed.
        DeviceUtils deviceUtils =new DeviceUtils((Activity) context);
        if(deviceUtils.hasNavigationBar()) {
            MainBackGroud moonImg = (MainBackGroud) findViewById(R.id.moon_bg_image);
            ViewGroup.LayoutParams rl = moonImg.getLayoutParams();   // 获取imageview布局参数类
            // Shortens the background image by the navigation bar height; for example a 1920-pixel
            // height with a 144-pixel bar becomes 1776.
            rl.height -= deviceUtils.getNavigationBarHeight();
            moonImg.setLayoutParams(rl);   // 给imageview动态设置参数
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Removing before adding keeps a single registration when onShow runs again without
        // onPause in between.
        remoteController.removeListener(this);
        remoteController.addListener(this);
        RemoteClient conn = remoteController.getConnection();

        // Not scanning: the icon shows on or off by connection and the spinner hides. While
        // scanning, the spinner shows only if a connection object exists and is not connected;
        // with no connection object the views are left as they are.
        if (!remoteController.isScanning()) {
            if (conn != null && conn.isConnected()) {
                connectionIcon.setImageResource(R.drawable.la_connection_on_icon_selector);
                connectionIcon.setVisibility(View.VISIBLE);
            } else {
                connectionIcon.setImageResource(R.drawable.la_connection_off_icon_selector);
                connectionIcon.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() != View.VISIBLE && (conn != null && !conn.isConnected())) {
                progressBar.setVisibility(View.VISIBLE);
                connectionIcon.setVisibility(View.GONE);
            }
        }

        if (conn != null && conn.isConnected()) {
            loadingButton.setVisibility(View.GONE);
            learnMore.setVisibility(View.GONE);
            // The animation plays only when the connected layout was hidden, so repeated onShow
            // calls do not replay it.
            if (buttonLayout.getVisibility() != View.VISIBLE) {
                buttonLayout.setVisibility(VISIBLE);
                loadingAnim.start();
            }
        } else {
            loadingButton.setVisibility(View.VISIBLE);
            learnMore.setText(R.string.learn_more);
            learnMore.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(GONE);
        }
        Analytics.onPageStart("home_view");
    }

    @Override
    public void onHide() {
        super.onHide();
        Analytics.onPageEnd("home_view");
    }

    @Override
    public void onPause() {
        super.onPause();
        remoteController.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        remoteController.removeListener(this);
        // Releases every discovery held by the registry, not only the one this tab uses.
        DiscoveryRegistry.getInstance().releaseAll();
    }

    @Override
    public void onClick(View v) {
        // Each branch either sets intent, started at the end, or returns after a toast; a
        // learn-more tap opens a page and leaves intent null.
        Intent intent = null;
        if (v.getId() == R.id.la_connection_icon_iv) {
            Analytics.onEvent(context, "home_tap_device_list");
            intent = new Intent(context, DeviceListActivity.class);
        } else if (v.getId() == R.id.loading_button) {
            Analytics.onEvent(context, "home_tap_connect");
            intent = new Intent(context, DeviceListActivity.class);
        } else if (v.getId() == R.id.scan_layout) {
            Analytics.onEvent(context, "home_tap_screenshot_scan_code");
            RemoteClient con = remoteController.getConnection();
            if (con != null && con.isConnected()) {
                intent = new Intent(context, ScreenShortcutActivity.class);
            } else {
                ToastHelper.createToastWithResId(context, R.string.transmit_no_connection, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (v.getId() == R.id.controler_layout) {
            Analytics.onEvent(context, "home_tap_remote");
            RemoteClient con = remoteController.getConnection();
            if (con != null && con.isConnected()) {
                intent = new Intent(context, ControlerActivity.class);
                // The extra carries the registry's type for this discovery; without a connection
                // the device list opens with need_jump set instead.
                intent.putExtra("manger_type", DiscoveryRegistry.typeOf(remoteController));
            } else {
                intent = new Intent(context, DeviceListActivity.class);
                intent.putExtra("need_jump", true);
            }
        } else if (v.getId() == R.id.video_layout) {
            Analytics.onEvent(context, "home_tap_video");
            RemoteClient con = remoteController.getConnection();
            if (con != null && con.isConnected()) {
                int serverVersion = con.getDevice().calnefenServerVersionCode;
                // File management needs the device's reported server version to be at least 30000;
                // lower versions get an update prompt.
                if (serverVersion >= 30000) {
                    intent = new Intent(context, FileManageActivity.class);
                } else {
                    ToastHelper.createToastWithResId(context, R.string.moon_os_update_remind, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                ToastHelper.createToastWithResId(context, R.string.transmit_no_connection, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (v.getId() == R.id.learn_more) {
            // buttonLayout is visible only in the connected layout, so the page opened here
            // follows the connection state.
            if (buttonLayout.getVisibility() == View.GONE) {
                Analytics.onEvent(context, "home_tap_learn_more");
                BrowserActivity.openUrl(context, "http://www.company.example/news?path=60");
            } else {
                Analytics.onEvent(context, "home_tap_play_more");
                BrowserActivity.openUrl(context, "http://www.company.example/article-moon");
            }
        }
        if (null != intent) {
            context.startActivity(intent);
        }
    }

    @Override
    public void onEvent(int eventCode, Object data) {
        switch (eventCode) {
            // data must be a DeviceInfo; a missing connection object also allows the connect call.
            case 100001:
                RemoteClient con = remoteController.getConnection();
                // 已连接或正在连接时不再发起新的连接
                if (con == null || (con.getLinkState() != 100005 && con.getLinkState() != 100010)) {
                    remoteController.connect((DeviceInfo) data, null);
                    Log.e("ControlTab", "startConnection");
                }
                break;
            // Same disconnected layout as 100006 and 100007, except that learnMore's visibility is
            // left unchanged.
            case 100003:
                progressBar.setVisibility(View.GONE);
                connectionIcon.setImageResource(R.drawable.la_connection_off_icon_selector);
                connectionIcon.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(GONE);
                learnMore.setText(R.string.learn_more);
                break;
            // The spinner replaces the icon while the connect button stays visible.
            case 100008:
                connectionIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(GONE);
                learnMore.setText(R.string.learn_more);
                break;
            case 100005:
                progressBar.setVisibility(View.GONE);
                connectionIcon.setImageResource(R.drawable.la_connection_on_icon_selector);
                connectionIcon.setVisibility(View.VISIBLE);
                // The device name toast appears only in debuggable builds and only when data is a
                // RemoteClient.
                if (data instanceof RemoteClient) {
                    DeviceInfo device = ((RemoteClient) data).getDevice();
                    if (ControlerApplication.debuggable) {
                        ToastHelper.createToastWithText(context, context.getString(R.string.connect_device_to) + " " + device.name, Toast.LENGTH_SHORT).show();
                    }
                }
                loadingButton.setVisibility(View.GONE);
                learnMore.setVisibility(View.GONE);
                buttonLayout.setVisibility(VISIBLE);
                loadingAnim.start();
                // learnMore is hidden, but its text switches to the connected wording.
                learnMore.setText(R.string.learn_more_paly);
                break;
            case 100010:
                progressBar.setVisibility(View.VISIBLE);
                connectionIcon.setVisibility(View.GONE);
                break;
            case 100006:
            case 100007:
                progressBar.setVisibility(View.GONE);
                connectionIcon.setImageResource(R.drawable.la_connection_off_icon_selector);
                connectionIcon.setVisibility(View.VISIBLE);
                loadingButton.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(GONE);
                learnMore.setText(R.string.learn_more);
                learnMore.setVisibility(View.VISIBLE);
                break;
            case 100004:
                // data must be a non-null Boolean, since unboxing null throws
                // NullPointerException. When true, the current device is disconnected and
                // discovery restarts; false does nothing.
                boolean mute = (Boolean) data;
                if (mute) {
                    RemoteClient connection = remoteController.getConnection();
                    if (connection != null) {
                        remoteController.disconnect(connection.getDevice());
                    }
                    remoteController.startDiscovery(null);
                }
                break;
            case 100009:
                // Re-syncs the views from the current link state; with no connection the code
                // defaults to 100006 and takes the disconnected branch. Unlisted states leave the
                // views unchanged, and the connected branch here does not replay the animation.
                int code = 100006;
                RemoteClient connection = remoteController.getConnection();
                if (connection != null) {
                    code = connection.getLinkState();
                }

                switch (code) {
                    case 100005:
                        progressBar.setVisibility(View.GONE);
                        connectionIcon.setVisibility(View.VISIBLE);
                        connectionIcon.setImageResource(R.drawable.la_connection_on_icon_selector);
                        loadingButton.setVisibility(View.GONE);
                        learnMore.setVisibility(View.GONE);
                        buttonLayout.setVisibility(VISIBLE);
                        break;
                    case 100006:
                    case 100007:
                    case 100011:
                        progressBar.setVisibility(View.GONE);
                        connectionIcon.setVisibility(View.VISIBLE);
                        connectionIcon.setImageResource(R.drawable.la_connection_off_icon_selector);
                        loadingButton.setVisibility(View.VISIBLE);
                        learnMore.setVisibility(View.VISIBLE);
                        learnMore.setText(R.string.learn_more);
                        buttonLayout.setVisibility(GONE);
                        break;
                    case 100010:
                        progressBar.setVisibility(View.VISIBLE);
                        connectionIcon.setVisibility(View.GONE);
                        learnMore.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
        }

    }
}
