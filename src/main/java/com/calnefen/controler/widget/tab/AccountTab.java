/*
 * Account tab page: shows the logged-in user's name and avatar, or a login prompt, and routes taps
 * to login, user info, the mall and manual pages, customer support, feedback and an update check.
 * The host must call onCreate before the other hooks, since that is where views are found and
 * listeners registered, and onDestroy undoes both registrations. Login state and user data come
 * from worker 0 of the shared dispatcher, and update checks from worker 2. A support red dot
 * follows String events on HermesEventBus, and an update red dot and spinner follow a per-tap
 * update listener.
 */
package com.calnefen.controler.widget.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.account.activity.LoginActivity;
import com.calnefen.account.activity.UserInfoActivity;
import com.calnefen.account.widget.CircleImageView;
import com.calnefen.account.widget.SettingItem;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.FeedbackActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.browser.BrowserActivity;
import com.calnefen.controler.screen.UpdateManager;
import com.calnefen.controler.screen.UpdateResultListener;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.model.UserInfo;
import com.calnefen.rklogger.core.Log;
import com.calnefen.support.SupportBrowser;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class AccountTab extends BaseTab implements OnClickListener{

    private View headLayout;
    private View headClickArea;
    private CircleImageView headIcon;
    private TextView headText;
    private View shoppingLayout;
    private View supportLayout;
    private ImageView supportRedDot;

    //设置列表
    private SettingItem manualItem;
    private SettingItem helpItem;
    private SettingItem checkUpdateItem;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private Drawable defaultAvatar;

    private static final String TAG = AccountTab.class.getSimpleName();

    /**
     * Added to the dispatcher in onCreate and removed in onDestroy.
     */
    private AccountEventHandler accountListener;
    /**
     * Holds the update listener from the latest check tap; it removes itself when a result
     * arrives.
     */
    private UpdateListener updateListener;

    private ImageView redPoint;
    private ProgressBar progressBar;

    private Context context;

    public AccountTab(Context context, ResultCallback listener) {
        super(context, listener);
        this.context = context;
        View accountView = inflate(context, R.layout.account_tab_layout, null);
        this.addView(accountView);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Pairs with unregister in onDestroy; onEventMainThread receives String events only after
        // this call.
        HermesEventBus.getDefault().register(this);

        defaultAvatar = getResources().getDrawable(R.drawable.avatar_default_small);

        headLayout = findViewById(R.id.accout_head_layout);
        headLayout.setOnClickListener(this);
        shoppingLayout = findViewById(R.id.shopping_layout_icon);
        shoppingLayout.setOnClickListener(this);
        supportLayout = findViewById(R.id.support_layout_icon);
        supportLayout.setOnClickListener(this);
        // Same id as headLayout, so this finds the same view and sets the same listener on it
        // again.
        headClickArea = findViewById(R.id.accout_head_layout); 
        headClickArea.setOnClickListener(this);
        manualItem = (SettingItem) findViewById(R.id.coursing_btn);
        manualItem.setOnClickListener(this);
        helpItem = (SettingItem) findViewById(R.id.help_btn);
        helpItem.setOnClickListener(this);
        checkUpdateItem = (SettingItem) findViewById(R.id.check_update_btn);
        checkUpdateItem.setOnClickListener(this);
        supportRedDot = (ImageView) findViewById(R.id.support_red);

        headText = (TextView) findViewById(R.id.account_head_text);
        headIcon = (CircleImageView) findViewById(R.id.account_head_icon);
        headIcon.setImageDrawable(defaultAvatar);

        //监听登录账户信息
        accountListener = new AccountEventHandler();
        this.framework.addListener(accountListener);

        redPoint = (ImageView) findViewById(R.id.red_point);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // When the dispatcher already knows of an update, the red dot shows at once and the
        // spinner is hidden, without a new check.
        if (framework.needsUpdate()){
            redPoint.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
        if (framework.hasNewMessage()) {
            supportRedDot.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Worker 0 is cast to AccountManager, and the name follows getDisplayName's order of
        // nickname, phone, then email.
        if (framework.isLoggedIn()){
            AccountManager worker = (AccountManager) framework.getWorker(0);
            String displaying = getDisplayName(worker.getUser());
            headText.setText(displaying);
        }else{
            headText.setText(R.string.account_login_tipping);
        }

        // Paired with onPageEnd in onHide, so the analytics page span covers the time the tab is
        // shown.
        Analytics.onPageStart("userInfo_view");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String type){
        // The null check ignores events that arrive before onCreate has found the view.
        if(supportRedDot != null){
            // "msg" shows the support red dot. "clear", posted by the support tap below, hides it
            // and resets the dispatcher flag so a later onCreate does not show it again. Any other
            // string is ignored.
            if(type.equals("msg")){
                supportRedDot.setVisibility(View.VISIBLE);
            }else if(type.equals("clear")){
                supportRedDot.setVisibility(View.GONE);
                framework.setNewMessage(false);
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
        Analytics.onPageEnd("userInfo_view");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (framework.isLoggedIn()){
            AccountManager worker = (AccountManager) framework.getWorker(0);
            headText.setText(getDisplayName(worker.getUser()));
            // The avatar is loaded only when a head URL exists, decoded at 200 by 200 pixels;
            // otherwise the icon keeps whatever it already shows.
            if (null != worker.getUser().headUrl){
                imageLoader.displayDiskImage(worker.getUser().headUrl, headIcon, 200, 200);
            }
        }else{
            headText.setText(getResources().getString(R.string.account_login_tipping));
            // Reset to the default avatar when logged out so a previous user's picture does not
            // remain.
            headIcon.setImageDrawable(defaultAvatar);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        framework.removeListener(accountListener);
        HermesEventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // 账户信息，检查更新，帮助与反馈，使用帮助
        switch (v.getId()) {
        case R.id.accout_head_layout:
            if (framework.isLoggedIn()) {
                Analytics.onEvent(context, "userinfo_tap_avatar");
                Intent intent = new Intent(getContext(), UserInfoActivity.class);
                getContext().startActivity(intent);
            }else{
                // Logged out: the login screen is started for a result with request code 0x2710,
                // which the host activity receives.
                Analytics.onEvent(context, "userinfo_tap_login");
                Intent intent = new Intent(getContext(), LoginActivity.class);
                ((Activity)getContext()).startActivityForResult(intent, 0x2710);//10000
            }
            break;
        case R.id.shopping_layout_icon:
            Analytics.onEvent(context, "userinfo_tap_mall");
            BrowserActivity.openUrl(getContext(), "http://www.company.example/moon");
            break;
        case R.id.support_layout_icon:
            Analytics.onEvent(context, "userinfo_tap_custom_service");
            // Support opens only with a network. Posting "clear" reaches this tab's own
            // subscriber, which hides the red dot.
            if(NetworkUtils.isNetworkConnected(getContext())){
                SupportBrowser.openUrl(getContext(), "https://u.company.example:8443/live800");
                HermesEventBus.getDefault().post("clear");
            }else{
                ToastHelper.createToastWithText(getContext(),getResources().getString(R.string.no_network), Toast.LENGTH_SHORT)
                .show();
            }
            break;
        case R.id.coursing_btn:
            Analytics.onEvent(context, "userinfo_tap_manual");
            BrowserActivity.openUrl(getContext(), "http://www.company.example/article-moon");
            break;
        case R.id.help_btn:
            Analytics.onEvent(context, "userinfo_tap_help");
            Intent intent = new Intent(getContext(), FeedbackActivity.class);
            getContext().startActivity(intent);
            break;
        case R.id.check_update_btn:
            Analytics.onEvent(context, "userinfo_tap_check_update");
            // Two guards run before any check: no network, or a download already in progress,
            // shows a toast and leaves the spinner and red dot untouched.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                ToastHelper
                        .createToastWithResId(getContext(),
                                R.string.no_network, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            if (UpdateManager.isDownloading) {
                ToastHelper
                        .createToastWithResId(getContext(),
                                R.string.already_downloading, Toast.LENGTH_LONG)
                        .show();
                break;
            }

            // A new listener is made on each tap and the previous one is removed first, so only
            // the one in the field is registered and onUpdateResult removes it by that field.
            framework.removeListener(updateListener);
            updateListener = new UpdateListener();
            framework.addListener(updateListener);

            // The spinner shows and the red dot hides until UpdateListener's result sets them
            // again.
            progressBar.setVisibility(VISIBLE);
            redPoint.setVisibility(GONE);
            UpdateManager updater = (UpdateManager) framework
                    .getWorker(2);
            updater.checkForUpdate(true, true);
            break;
        }
    }

    /**
     * Picks the first non-empty of nickname, phone and email, formatting the last two; a null user
     * or all empty fields give "". Example: an empty nickname with a phone set returns
     * NetworkUtils.formatPhone of that phone.
     */
    private String getDisplayName(UserInfo user){
        if (null == user){
            return "";
        }
        if (!TextUtils.isEmpty(user.nickName)){
            return user.nickName;
        }
        if (!TextUtils.isEmpty(user.mobilePhone)){
            return NetworkUtils.formatPhone(user.mobilePhone);
        }
        if (!TextUtils.isEmpty(user.email)){
            return NetworkUtils.formatEmail(user.email);
        }

        return "";
    }

    /**
     * Account callback registered in onCreate. A successful login does nothing here, since name
     * and avatar are read again in onResume, and failures go to the base class handling.
     */
    class AccountEventHandler extends AccountCallback{

        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onLoginFailure(int code, String message) {
            super.onLoginFailure(code, message);
        }
    }

    /**
     * Handles one update check result: it removes itself from the dispatcher through the field,
     * hides the spinner, and either toasts that the app is up to date or shows the update red dot.
     */
    class UpdateListener extends UpdateResultListener {

        @Override
        protected void onUpdateResult(boolean newVersionAvaliable,
                                      String message, String note, boolean forceUpdate) {
            Log.e("onCheckUpdateResponse", "onCheckUpdateResponse");
            framework.removeListener(updateListener);
            if (false == newVersionAvaliable) {
                ToastHelper
                        .createToastWithResId(getContext(),
                                R.string.app_update_lastest, Toast.LENGTH_LONG)
                        .show();
                progressBar.setVisibility(GONE);
            } else {
                progressBar.setVisibility(GONE);
                redPoint.setVisibility(VISIBLE);
            }

        }
    }

}
