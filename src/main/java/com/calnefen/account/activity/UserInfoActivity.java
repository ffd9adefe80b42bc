/*
 * Shows the signed-in user's profile rows (avatar, nickname, gender, phone, email, logout) and
 * sends each tap to the screen that edits that item or logs out. User data comes from the
 * AccountManager that accountProvider supplies. onStart re-reads the current user and rewrites the
 * rows every time the screen becomes visible. UserInfoUpdateListener, added in onCreate and
 * removed in onDestroy, rewrites the text rows again when an update result arrives. The gender
 * popup receives the same loadingDialog and accountManager, and the listener dismisses that dialog
 * and drops the popup once a result comes in.
 */
package com.calnefen.account.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.account.widget.CircleImageView;
import com.calnefen.account.widget.SettingItem;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.GenderPopupWindow;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.PortraitViewActivity;
import com.calnefen.controler.widget.SelectPicActivity;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;
import com.calnefen.model.UserInfo;
import com.calnefen.rklogger.core.Log;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = UserInfoActivity.class.getSimpleName();
	private SettingItem nickItem;
	private SettingItem genderItem;
	private SettingItem headItem;
	private SettingItem phoneItem;
	private SettingItem emailItem;
	private SettingItem logoutItem;
	private TextView titleText;
	private ImageView leftButton;
	private GenderPopupWindow genderPopup;
	private UserInfo userInfo;
	/**
	 * Shared loader used in onStart to draw the avatar from headUrl at 200 by 200.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Drawable defaultAvatar;
	private AccountManager accountManager;
	private UserInfoUpdateListener userInfoListener;
	private LoadingDialog loadingDialog;
	private CircleImageView avatarView;//头像view

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.setStatusBar(this, true, R.color.white);
		ActivityHelper.addActivity(this);
		ActivityHelper.setupWindow(this);
		setContentView(R.layout.user_info_layout);
		defaultAvatar = getResources().getDrawable(R.drawable.avatar_default_small);
		titleText = (TextView) findViewById(R.id.titlebar_title);
		titleText.setText(R.string.user_info_title);
		titleText.setVisibility(View.VISIBLE);
		leftButton = (ImageView) findViewById(R.id.titlebar_left_btn);
		leftButton.setOnClickListener(this);

		accountManager = (AccountManager) accountProvider.getWorker(0);
		try {
			// If the clone throws, only the message is logged and userInfo stays null until
			// onStart, which always runs before the first tap can arrive and replaces it with the
			// user object returned by getUser.
			userInfo = (UserInfo) accountManager.getUser().clone();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		headItem = (SettingItem) findViewById(R.id.user_info_head);
		headItem.setOnClickListener(this);
		genderItem = (SettingItem) findViewById(R.id.user_info_gender);
		genderItem.setOnClickListener(this);
		nickItem = (SettingItem) findViewById(R.id.user_info_nick);
		nickItem.setOnClickListener(this);
		phoneItem = (SettingItem) findViewById(R.id.user_info_phone);
		phoneItem.setOnClickListener(this);
		emailItem = (SettingItem) findViewById(R.id.user_info_email);
		emailItem.setOnClickListener(this);
		logoutItem = (SettingItem) findViewById(R.id.user_info_logout);
		logoutItem.setOnClickListener(this);
		// The avatar image inside the head row has its own listener, so tapping the picture opens
		// PortraitViewActivity. Tapping elsewhere in the row goes through onClick to
		// SelectPicActivity.
		avatarView = headItem.getRightImage();
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, PortraitViewActivity.class);
				startActivity(intent);
			}
		});
		userInfoListener = new UserInfoUpdateListener();
		accountProvider.addListener(userInfoListener);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.loading_update));
	}

	@Override
	public void onClick(View v) {
		// While the gender popup is showing, a tap on any row only closes it and that row's action
		// is not run, so the user must tap again.
		if (genderPopup != null && genderPopup.isShowing()) {
			genderPopup.dismiss();
		} else {
			switch (v.getId()) {
				case R.id.titlebar_left_btn:
					finish();
					break;
				case R.id.user_info_head://头像更换
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_avatar");
					Intent intent = new Intent(UserInfoActivity.this, SelectPicActivity.class);
					startActivity(intent);
					break;
				case R.id.user_info_nick://昵称修改
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_nickname");
					Intent intent1 = new Intent(UserInfoActivity.this, ChangeNickNameActivity.class);
					// The nickname extra is added only when a nickname exists, so the edit screen
					// gets no extra for an account without one.
					if (userInfo.nickName != null) {
						intent1.putExtra("nickname", userInfo.nickName);
					}
					startActivity(intent1);
					break;
				case R.id.user_info_gender://性别修改
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_gender");
					// The popup is built once and reused; onUserInfoUpdateResult clears it so the next
					// gender tap builds a fresh one.
					if (genderPopup == null) {
						genderPopup = new GenderPopupWindow(loadingDialog, accountManager, this);
					}
					if (!genderPopup.isShowing()) {
						genderPopup.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
					}
					break;
				case R.id.user_info_phone://绑定手机号修改
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_mobile");
					// A phone that is already bound is shown first on ShowBindingActivity; with
					// none bound, ChangeBindingActivity opens directly. Both get mode 100, and the
					// email row below uses 200 the same way.
					if (userInfo.mobilePhone != null) {
						Intent intent2 = new Intent(UserInfoActivity.this, ShowBindingActivity.class);
						intent2.putExtra("bind_mode", 100);
						startActivity(intent2);
					} else {
						Intent intent2 = new Intent(UserInfoActivity.this, ChangeBindingActivity.class);
						intent2.putExtra("bind_mode", 100);
						startActivity(intent2);
					}
					break;
				case R.id.user_info_email://绑定邮箱修改
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_email");
					if (userInfo.email != null) {
						Intent intent3 = new Intent(UserInfoActivity.this, ShowBindingActivity.class);
						intent3.putExtra("bind_mode", 200);
						startActivity(intent3);
					} else {
						Intent intent3 = new Intent(UserInfoActivity.this, ChangeBindingActivity.class);
						intent3.putExtra("bind_mode", 200);
						startActivity(intent3);
					}
					break;
				case R.id.user_info_logout://退出账号
					//统计上报
					Analytics.onEvent(UserInfoActivity.this, "userinfo_detail_tap_logout");
					// Logs out through the provider and then closes this screen.
					accountProvider.logout();
					finish();
					break;
			}
		}
	}

	/**
	 * The new intent is ignored and not passed to setIntent, so getIntent keeps returning the
	 * intent this activity was created with.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		//统计上报
		Analytics.onPageStart("userInfo_detail_view");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPageStart("userInfo_detail_view");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addListener in onCreate, so that update results no longer reach this
		// activity's views once it is destroyed.
		accountProvider.removeListener(userInfoListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so the phone and email branches in onClick see bindings made on
		// other screens; for example, after a phone is bound, the phone row opens
		// ShowBindingActivity.
		userInfo = accountManager.getUser();
		if (genderPopup != null && genderPopup.isShowing()) {
			genderPopup.dismiss();
		}
		if (userInfo != null) {
			// Only "F" and "M" change the gender text; null or any other value leaves whatever the
			// row already shows.
			if (userInfo.sex != null) {
				if (userInfo.sex.equals("F")) {
					genderItem.getRighttBtn().setText(getResources().getString(R.string.gender_female));
				} else if (userInfo.sex.equals("M")) {
					genderItem.getRighttBtn().setText(getResources().getString(R.string.gender_male));
				}
			}
			nickItem.getRighttBtn().setText(userInfo.nickName);
			phoneItem.getRighttBtn().setText(NetworkUtils.formatPhone(userInfo.mobilePhone));
			emailItem.getRighttBtn().setText(NetworkUtils.formatEmail(userInfo.email));
			// The default avatar is set first, so it shows when headUrl is null and until the disk
			// image is displayed.
			headItem.getRightImage().setImageDrawable(defaultAvatar);
			if (accountManager.getUser().headUrl != null)
				imageLoader.displayDiskImage(accountManager.getUser().headUrl, headItem.getRightImage(), 200, 200);
		}
	}

	/**
	 * On success it re-reads the user and rewrites the nickname, gender, phone and email rows, but
	 * not the avatar. On failure it shows a request-failed toast. The loading dialog is dismissed
	 * in both cases.
	 */
	class UserInfoUpdateListener extends AccountCallback {

		@Override
		public void onUserInfoUpdateResult(boolean result) {
			if (result) {
				userInfo = accountManager.getUser();
				if (userInfo.sex != null) {
					if (userInfo.sex.equals("F")) {
						genderItem.getRighttBtn().setText(getResources().getString(R.string.gender_female));
					} else if (userInfo.sex.equals("M")) {
						genderItem.getRighttBtn().setText(getResources().getString(R.string.gender_male));
					}
				}
				nickItem.getRighttBtn().setText(userInfo.nickName);
				phoneItem.getRighttBtn().setText(NetworkUtils.formatPhone(userInfo.mobilePhone));
				emailItem.getRighttBtn().setText(NetworkUtils.formatEmail(userInfo.email));
				loadingDialog.dismiss();
			} else {
				loadingDialog.dismiss();
				ToastHelper.makeText(UserInfoActivity.this, getResources().getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
			}
			// Cleared after either result, so the next gender tap builds a new GenderPopupWindow.
			genderPopup = null;
		}
	}
}
