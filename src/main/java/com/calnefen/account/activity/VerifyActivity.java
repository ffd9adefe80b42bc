/*
 * Collects the verification code sent to the phone or email in the "account" extra and checks it
 * through AccountManager. A correct code then either binds that account (isBinding) or leads on to
 * PasswrodActivity carrying the code. The Next button is enabled only for more than three trimmed
 * characters, and both it and the keyboard's Done action send the check. countDownHandler counts
 * down once per second, 60 for a phone or 120 for an email, after which the countdown text works
 * as a resend link. VerifyCallback, added in onCreate and removed in onDestroy, receives the check
 * and bind results.
 */
package com.calnefen.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.core.Analytics;
import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.LoadingButton;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;

import java.util.HashMap;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
	private ImageView backButton;
	private TextView tipsText;
	private LoadingButton nextButton;
	private EditText codeEdit;
	private TextView countDownText;

	private String account;
	private VerifyCallback callback;
	private boolean isBinding;
	/**
	 * Wrong-code results for this screen instance; each one is reported as "num".
	 */
	private int failCount = 0;  //验证码错误次数
	/**
	 * Reused for every report; the "num" value is overwritten each time.
	 */
	private HashMap<String, String> statParams = new HashMap<>(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.setStatusBar(this, true, R.color.white);
		ActivityHelper.addActivity(this);
		ActivityHelper.setupWindow(this);
		setContentView(R.layout.verify_activity_layout);
		backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
		backButton.setOnClickListener(this);
		tipsText = (TextView) findViewById(R.id.verify_tips);
		String verifyTips = getResources().getString(R.string.verify_number_tips);
		account = getIntent().getStringExtra("account");
		if (NetworkUtils.isEmail(account)) {
			verifyTips = getResources().getString(R.string.verify_email_tips);
		}
		verifyTips = String.format(verifyTips, "<font color=\"#207dab\">" + account + "</font>");
		tipsText.setText(Html.fromHtml(verifyTips));
		nextButton = (LoadingButton) findViewById(R.id.next_btn);
		nextButton.setProxyOnClickListener(this);
		nextButton.setContentText(R.string.next_step);
		// Starts disabled; the watcher below enables it once enough is typed.
		nextButton.setEnabled(false);

		codeEdit = (EditText) findViewById(R.id.verify_edit);
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String code = s.toString().trim();
				// Example: "1234" enables Next, while "123" or " 12 " (two characters after trim)
				// disables it.
				if (code.length() > 3) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
		});
		codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String content = v.getText().toString().trim();
					if (content.length() > 3) {
						nextButton.startLoading();
						AccountManager accountManager = (AccountManager) accountProvider.getWorker(0);
						// Type 0 when the account parses as a phone number and 1 otherwise;
						// buzType is -1 when the extra is absent. Returning false leaves the
						// editor's default handling of the action in place.
						accountManager.verifyCode(codeEdit.getText().toString().trim(), account, NetworkUtils.isPhoneNumber(account) ? 0 : 1, getIntent().getIntExtra("buzType", -1));
					}
				}
				return false;
			}
		});
		codeEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(codeEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 200);

		callback = new VerifyCallback();
		accountProvider.addListener(callback);

		countDownText = (TextView) findViewById(R.id.count_down_tips);
		countDownText.setOnClickListener(this);

		account = getIntent().getStringExtra("account");
		isBinding = getIntent().getBooleanExtra("isBinding", false);
		if (NetworkUtils.isEmail(account)) {
			countDown = 120;
		}
		// Message 101 starts the countdown at once and sets countDown again for the account type,
		// whatever it held before.
		countDownHandler.sendEmptyMessage(101);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_left_btn:
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
				finish();
				break;
			case R.id.next_btn:
				nextButton.startLoading();
				AccountManager accountManager = (AccountManager) accountProvider.getWorker(0);
				accountManager.verifyCode(codeEdit.getText().toString().trim(), account, NetworkUtils.isPhoneNumber(account) ? 0 : 1, getIntent().getIntExtra("buzType", -1));
				break;
			// The countdown text doubles as the resend button once the count has run out.
			case R.id.count_down_tips://重新发送验证码
				// Taps are ignored while the countdown runs; countDown reaches 0 only on the final
				// tick.
				if (countDown > 0) {
					break;
				}
				countDownHandler.sendEmptyMessage(101);
				AccountManager accountService = (AccountManager) accountProvider.getWorker(0);
				int buzType = getIntent().getIntExtra("buzType", -1);
				// An account that is neither a phone number nor an email restarts the timer but
				// requests no code.
				if (NetworkUtils.isPhoneNumber(account)) {//手机号
					accountService.requestCheckCode(account, 0, buzType);
				} else if (NetworkUtils.isEmail(account)) {//邮箱
					accountService.requestCheckCode(account, 1, buzType);
				}
				break;
		}
	}

	/**
	 * Seconds left before a resend is allowed; case 101 resets it before every countdown.
	 */
	int countDown = 60;
	/**
	 * Created on the main thread with the Handler() constructor, so it uses that thread's looper
	 * and may update views directly. Message 101 restarts the countdown and message 100 is one
	 * tick.
	 */
	Handler countDownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 101:
					// a restart drops the ticks still pending from the previous countdown
					removeMessages(100);
					if (NetworkUtils.isEmail(account)) {
						countDown = 120;
					} else {
						countDown = 60;
					}
					countDownText.setTextColor(getResources().getColor(R.color.count_down_color));
					// falls through to the first tick
				case 100:
					// Trace for a phone: 101 sets 60 and falls through, so "59s" shows at once,
					// then one 100 per second shows 58 down to 1. At 0 the text becomes the resend
					// string in the clickable colour. An email starts at "119s".
					countDown--;
					countDownText.setText(countDown + "s");
					if (countDown > 0) {
						sendEmptyMessageDelayed(100, 1000);
					} else {
						countDownText.setText(R.string.verify_code_get_again);
						countDownText.setTextColor(getResources().getColor(R.color.black_blue_color_selector));
					}
					break;
			}
		}
	};

	/**
	 * Results from AccountManager for this screen: the code check and, when binding, the bind
	 * itself.
	 */
	class VerifyCallback extends AccountCallback {
		@Override
		public void onCodeChecked(boolean result) {
			// Read before branching, so the code that was checked goes either to bindAccount or to
			// PasswrodActivity.
			String code = codeEdit.getText().toString();
			if (result) {
				if (isBinding) {
					AccountManager accountManager = (AccountManager) accountProvider.getWorker(0);
					accountManager.bindAccount(account, code, NetworkUtils.isPhoneNumber(account) ? 0 : 1);
					// Returns before stopLoading so the button keeps spinning until the bind
					// result arrives in onBindResult.
					return;
				} else {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
					Intent intent = new Intent(VerifyActivity.this, PasswrodActivity.class);
					intent.putExtra("type", NetworkUtils.isPhoneNumber(account) ? 0 : 1);
					intent.putExtra("code", code);
					intent.putExtra("isChangePwd", getIntent().getBooleanExtra("isChangePwd", false));
					intent.putExtra("userName", account);
					startActivity(intent);
				}
			} else {
				//验证码输入错误时，上报输错次数统计
				failCount++;
				statParams.put("num",String.valueOf(failCount));
				Analytics.onEvent(VerifyActivity.this, "userinfo_register_alert_wrong_verify_code_number", statParams);
				ToastHelper.makeTextRes(VerifyActivity.this, R.string.verify_code_correct_toast, Toast.LENGTH_LONG).show();
				// Clearing the field also disables Next through the text watcher, until a new code
				// is typed.
				codeEdit.setText("");
			}
			nextButton.stopLoading();
		}

		@Override
		public void onBindResult(int result) {
			nextButton.stopLoading();
			// 0 means the bind succeeded; any other value goes to NetworkUtils.onRequestFailed.
			if (result == 0) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
				VerifyActivity.this.finish();
				// FLAG_ACTIVITY_CLEAR_TOP removes any activities that sit above an existing
				// UserInfoActivity in the task. The toast uses the application instance because
				// this activity is finishing.
				Intent intent = new Intent(VerifyActivity.this, UserInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ToastHelper.makeTextRes(ControlerApplication.instance, R.string.bind_success, Toast.LENGTH_LONG).show();
			} else {
				NetworkUtils.onRequestFailed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops results from reaching this activity's views after it is destroyed.
		accountProvider.removeListener(callback);
	}
}
