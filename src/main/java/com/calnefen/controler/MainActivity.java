/*
 * Hosts the app's three bottom tabs and swaps their views inside one FrameLayout. Each tab is a
 * BaseTab view built on its first selection. Tabs get lifecycle calls both from tab switches and
 * from this activity's own lifecycle, which forwards them to currentTab. The control tab stays in
 * the container and is hidden rather than removed when another tab is chosen. Event-bus strings
 * toggle a new-message icon on the third tab, tabs can show or hide the tab bar through onResult,
 * and destroying this activity exits the app.
 */
package com.calnefen.controler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountManager;
import com.calnefen.account.activity.LoginActivity;
import com.calnefen.controler.screen.UpdateManager;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.tab.AccountTab;
import com.calnefen.controler.widget.tab.AlbumTab;
import com.calnefen.controler.widget.tab.BaseTab;
import com.calnefen.controler.widget.tab.ControlTab;
import com.calnefen.controler.widget.tab.TabListener;
import com.calnefen.file.util.ActivityHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class MainActivity extends BaseActivity implements TabListener.ResultCallback {

    private FrameLayout tabContainer;

    private BaseTab controlTab;
    private BaseTab albumTab;
    private BaseTab accountTab;
    private BaseTab currentTab;

    private TabLayout tabLayout;

    /**
     * Holds four icons for three tabs: the last one replaces the third tab's icon while a new
     * message is flagged.
     */
    private int[] tabIcons = new int[]{
            R.drawable.tab_controler_selector,
            R.drawable.tab_album_selector,
            R.drawable.tab_account_selector,
            R.drawable.menu_account_selector
    };

    /**
     * Titles for the three tabs, indexed like tabIcons.
     */
    private int[] tabTitles = {
            R.string.tab_device,
            R.string.tab_photo,
            R.string.tab_mine
    };

    /**
     * Compared with the tab position in the listener; at -1 no position matches it.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent format is set before super.onCreate, before any window content exists.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);
        setContentView(R.layout.main_activity);

        // Needed for onEventMainThread to receive strings; onDestroy unregisters.
        HermesEventBus.getDefault().register(this);

        // Must run before the message check below, which reads the third tab's custom view.
        initTabs();

        ((UpdateManager) appManager.getWorker(2)).checkForUpdate(true);
        ((AccountManager) appManager.getWorker(0)).requestSplashImage();

        // A message flag already set swaps the third tab's icon for the badge icon.
        if (appManager.hasNewMessage()) {
            ((ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_icon))
                    .setImageResource(tabIcons[3]);
        }
    }

    /**
     * @param msg 跟消息栏红点显示相关的
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String msg) {
        // "msg" sets the flag and shows tabIcons[3], "clear" resets it and shows tabIcons[2], and
        // other strings are ignored.
        if (msg.equals("msg")) {
            appManager.setNewMessage(true);
            ((ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_icon))
                    .setImageResource(tabIcons[3]);

        } else if (msg.equals("clear")) {
            appManager.setNewMessage(false);
            ((ImageView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tab_icon))
                    .setImageResource(tabIcons[2]);
        }


    }

    private void initTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabContainer = (FrameLayout) findViewById(R.id.frame_container);
        // 4 icons minus 1 gives 3 tabs.
        int tabCount = tabIcons.length - 1;
        for (int i = 0; i < tabCount; i++) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_layout));

            ((ImageView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_icon))
                    .setImageResource(tabIcons[i]);

            ((TextView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_string))
                    .setText(tabTitles[i]);
        }

        // On first use a tab gets onCreate then onResume; on later selection it gets onResume then
        // onShow, and it then becomes the visible tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                int position = tab.getPosition();
                if (position != selectedPosition) {
                    switch (position) {
                        case 0:
                            Analytics.onEvent(MainActivity.this, "tap_tabbar_home");
                            if (controlTab == null) {
                                controlTab = new ControlTab(MainActivity.this, MainActivity.this);
                                controlTab.onCreate();
                                controlTab.onResume();
                            } else {
                                controlTab.onResume();
                                controlTab.onShow();
                            }
                            currentTab = controlTab;
                            // Album and account views are detached, leaving at most the control
                            // tab in the container.
                            tabContainer.removeView(albumTab);
                            tabContainer.removeView(accountTab);
                            if (tabContainer.getChildCount() == 1 && tabContainer.getChildAt(0) == currentTab) {
                                // 当前TAB是控制TAB, 且其所在的容器只有它自己, 则直接恢复可见, 避免来回重复添加释放控制TAB
                                currentTab.setVisibility(View.VISIBLE);
                            } else {
                                tabContainer.addView(currentTab);
                            }
                            break;
                        case 1:
                            // Without storage permission the album view is not shown yet, although
                            // the tab bar already marks the tab selected;
                            // onRequestPermissionsResult completes the switch once the permission
                            // is granted.
                            Analytics.onEvent(MainActivity.this, "tap_tabbar_album");

                            // 检查读写权限
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(MainActivity.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                            } else {
                                if (albumTab == null) {
                                    albumTab = new AlbumTab(MainActivity.this, MainActivity.this);
                                    albumTab.onCreate();
                                    albumTab.onResume();
                                } else {
                                    albumTab.onResume();
                                    albumTab.onShow();
                                }
                                currentTab = albumTab;
                                // Removing albumTab before adding it keeps addView from receiving
                                // a view that already has a parent, which would throw.
                                tabContainer.removeView(accountTab);
                                tabContainer.removeView(albumTab);
                                tabContainer.addView(currentTab);
                                // The control tab stays attached but hidden, so its view state
                                // survives; case 0 makes it visible again as the lone child.
                                controlTab.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            Analytics.onEvent(MainActivity.this, "tap_tabbar_userinfo");
                            if (accountTab == null) {
                                accountTab = new AccountTab(MainActivity.this, MainActivity.this);
                                accountTab.onCreate();
                                accountTab.onResume();
                            } else {
                                accountTab.onResume();
                                accountTab.onShow();
                            }

                            currentTab = accountTab;
                            tabContainer.removeView(albumTab);
                            tabContainer.removeView(accountTab);
                            tabContainer.addView(currentTab);
                            controlTab.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            }

            // The tab losing selection gets onHide then onPause, the reverse of the onResume and
            // onShow order used on selection.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position != selectedPosition) {
                    switch (position) {
                        case 0:
                            if (controlTab != null) {
                                controlTab.onHide();
                                controlTab.onPause();
                            }
                            break;
                        case 1:
                            if (albumTab != null) {
                                albumTab.onHide();
                                albumTab.onPause();
                            }
                            break;
                        case 2:
                            if (accountTab != null) {
                                accountTab.onHide();
                                accountTab.onPause();
                            }
                            break;
                        default:
                            break;
                    }
                }


            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // On creation no tab is current yet, so the control tab is built and placed in an emptied
        // container as the default.
        if (currentTab == null) {
            if (controlTab == null) {
                controlTab = new ControlTab(MainActivity.this, MainActivity.this);
                controlTab.onCreate();
                controlTab.onResume();
            }
            currentTab = controlTab;
            tabContainer.removeAllViews();
            tabContainer.addView(currentTab);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop map to the current tab's onResume and onPause; resume and pause map to
        // onShow and onHide.
        currentTab.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentTab.onShow();
        // Login is attempted each time the screen resumes.
        appManager.autoLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentTab.onHide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentTab.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentTab.onDestroy();
        // Closing this screen finishes every tracked activity and kills the process.
        ControlerApplication.instance.exitApp();
        HermesEventBus.getDefault().unregister(this);
    }

    /**
     * 根据Tab的回调显示或隐藏TabLayout
     */
    @Override
    public void onResult(int result) {
        // 1 shows the tab bar, 2 hides it, and other values are ignored.
        switch (result) {
            case 1:
                tabLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                tabLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing when the current tab uses it itself.
        if (currentTab.onBackPressed()) {
            // The tab returns true to let the activity handle back normally.
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Fade animations replace the default exit transition on every finish call.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the current tab.
        if (currentTab != null) {
            currentTab.onActivityResult(requestCode, resultCode, data);
        }

    }

    // 请求读取相册权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 0 counts, and the first permission (write storage) decides; when it is
        // granted, the album-tab switch from the listener is repeated.
        if (requestCode == 0 && permissions.length > 0 && grantResults.length > 0) {
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (albumTab == null) {
                        albumTab = new AlbumTab(MainActivity.this, MainActivity.this);
                        albumTab.onCreate();
                        albumTab.onResume();
                    } else {
                        albumTab.onResume();
                        albumTab.onShow();
                    }
                    currentTab = albumTab;
                    tabContainer.removeView(accountTab);
                    tabContainer.removeView(albumTab);
                    tabContainer.addView(currentTab);
                    controlTab.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A non-empty userName extra opens LoginActivity with CLEAR_TOP and passes the name on.
        String userName = intent.getStringExtra("userName");
        if (!TextUtils.isEmpty(userName)) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("userName", userName);
            startActivity(loginIntent);
        }
    }
}
