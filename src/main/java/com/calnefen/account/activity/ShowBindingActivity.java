/*
 * Shows the phone number or email address bound to the signed-in account and offers a button to
 * change it. onCreate reads the "bind_mode" extra, hides the icon of the other kind, labels the
 * button and puts the formatted value, in bold coloured HTML, into the already_bind string. The
 * same mode is kept in bindMode, so that onClick can pass it to ChangeBindingActivity and pick the
 * matching analytics event.
 */
package com.calnefen.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.LoadingButton;
import com.calnefen.file.util.ActivityHelper;
import com.calnefen.model.UserInfo;

public class ShowBindingActivity extends BaseActivity implements View.OnClickListener {
	private TextView bindingText;
	private ImageView backButton;
	private ImageView phoneIcon;
	private ImageView emailIcon;
	private LoadingButton bindingButton;
	/**
	 * Set once in onCreate from the intent and read again in onClick; the default 100 means phone
	 * when the extra is absent.
	 */
	private int bindMode = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.setStatusBar(this, true, R.color.white);
		ActivityHelper.addActivity(this);
		ActivityHelper.setupWindow(this);
		setContentView(R.layout.show_binding_activity);
		backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
		backButton.setOnClickListener(this);
		phoneIcon = (ImageView) findViewById(R.id.binding_phone);
		emailIcon = (ImageView) findViewById(R.id.binding_email);
		bindingText = (TextView) findViewById(R.id.binding_text);
		bindingButton = (LoadingButton) findViewById(R.id.binding_button);
		bindingButton.setOnClickListener(this);

		AccountManager accountService = (AccountManager) accountProvider.getWorker(0);
		UserInfo userInfo = accountService.getUser();
		// 100: phone binding, 200: email binding
		bindMode = getIntent().getIntExtra("bind_mode", 100);
		String bindStr = "";
		// Only 100 selects the phone layout; 200 or any other value takes the email branch.
		if (bindMode == 100) {
			emailIcon.setVisibility(View.GONE);
			bindingButton.setContentText(R.string.change_phone);
			bindStr = NetworkUtils.formatPhone(userInfo.mobilePhone);
		} else {
			phoneIcon.setVisibility(View.GONE);
			bindingButton.setContentText(R.string.change_email);
			bindStr = NetworkUtils.formatEmail(userInfo.email);
		}
		// The value is wrapped in font and strong markup before being substituted into the format
		// string, so Html.fromHtml renders just the bound value bold and coloured.
		String bindPhoneStr = String.format(getResources().getString(R.string.already_bind), "<font color=\"#207dab\"><strong>" + bindStr + "</strong></font>");
		bindingText.setText(Html.fromHtml(bindPhoneStr));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_left_btn:
				finish();
				break;
			case R.id.binding_button:
				Intent intent = new Intent(ShowBindingActivity.this, ChangeBindingActivity.class);
				// Only modes 100 and 200 add an extra, so any other mode starts
				// ChangeBindingActivity without a bind_mode extra and without an analytics event.
				if (bindMode == 100) {
					//统计上报
					Analytics.onEvent(this, "userinfo_detail_tap_change_mobile");
					intent.putExtra("bind_mode", 100);
				} else if (bindMode == 200) {
					//统计上报
					Analytics.onEvent(this, "userinfo_detail_tap_change_email");
					intent.putExtra("bind_mode", 200);
				}
				startActivity(intent);
				break;
		}
	}
}
