/*
 * Signs in with a phone number or email and a password. The account is checked against both
 * formats and the password against the password rule, then the password is encrypted and sent
 * through the account manager. LoginCallback stops the button's loading state, then finishes with
 * RESULT_OK on success or shows a fixed failure toast. The account field can be filled from the
 * "userName" extra, both at creation and on onNewIntent, and from RegisterActivity's result, which
 * also brings a nickname and an avatar.
 */
package com.calnefen.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.account.widget.CircleImageView;
import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.LoadingButton;
import com.calnefen.controler.widget.ToastHelper;

/**
 * Sign-in screen: account (phone or email) and password. Leads to RegisterActivity, whose result
 * for an account that already exists fills the account in here, and to ResetActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for RegisterActivity; it answers with nick, url and account when the account
     * it was given is already registered.
     */
    private static final int REGISTER_REQUEST = 1;

    private ImageView backButton;
    private EditText accountEdit;
    private EditText pwdEdit;
    private LoadingButton loginButton;
    private TextView registerText;
    private TextView forgetText;
    private TextView nickText;
    private CircleImageView headIcon;
    private LoginCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        setContentView(R.layout.login_activity);
        backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(this);
        accountEdit = (EditText) findViewById(R.id.login_account_edit);
        pwdEdit = (EditText) findViewById(R.id.login_pwd_edit);
        nickText = (TextView) findViewById(R.id.login_nick_text);
        headIcon = (CircleImageView) findViewById(R.id.login_head_icon);
        headIcon.setImageResource(R.drawable.avatar_default_small);
        loginButton = (LoadingButton) findViewById(R.id.login_btn);
        loginButton.setProxyOnClickListener(this);
        loginButton.setContentText(R.string.login);
        registerText = (TextView) findViewById(R.id.login_register_text);
        registerText.setOnClickListener(this);
        forgetText = (TextView) findViewById(R.id.login_forget_text);
        forgetText.setOnClickListener(this);

        // Handles the launching intent; onNewIntent repeats this when the running instance is
        // reused.
        showUserName(getIntent());
        callback = new LoginCallback();
        accountProvider.addListener(callback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the launching
        // one.
        setIntent(intent);
        showUserName(intent);
    }

    /**
     * Fills the account field from the "userName" extra (after registering, resetting or being
     * signed out by the server).
     */
    private void showUserName(Intent intent) {
        String userName = intent.getStringExtra("userName");
        if (!TextUtils.isEmpty(userName)) {
            accountEdit.setText(userName);
            // The old password is cleared and focus moves to the password field, so only the
            // password is left to type.
            pwdEdit.setText("");
            pwdEdit.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.login_register_text:
                // The REGISTER_REQUEST code is what lets onActivityResult pick out
                // RegisterActivity's answer.
                startActivityForResult(new Intent(this, RegisterActivity.class), REGISTER_REQUEST);
                break;
            case R.id.login_forget_text:
                // Started without a request code, so no result is read back here.
                startActivity(new Intent(this, ResetActivity.class));
                break;
        }
    }

    private void login() {
        // Unlike the binding screen, the account is only trimmed, not lower-cased, before it is
        // checked and sent.
        String account = accountEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // Either format is enough; an email fails isPhoneNumber but passes isEmail and goes on.
        if (!NetworkUtils.isPhoneNumber(account) && !NetworkUtils.isEmail(account)) {
            ToastHelper.createToastWithResId(this, R.string.email_and_phone_correct_toast, Toast.LENGTH_LONG).show();
        } else if (!NetworkUtils.isPasswordValid(pwd)) {
            ToastHelper.createToastWithResId(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
        } else {
            loginButton.startLoading();
            AccountManager accountManager = (AccountManager) accountProvider.getWorker(0);
            // Only the encrypted form of the password reaches requestLogin.
            accountManager.requestLogin(account, NetworkUtils.encryptPassword(pwd));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegisterActivity answers with result code 0 and the known account; a plain back press
        // gives the same code with no data.
        if (requestCode == REGISTER_REQUEST && data != null && data.hasExtra("account")) {
            accountEdit.setText(data.getStringExtra("account"));
            nickText.setText(data.getStringExtra("nick"));
            // With no url the avatar keeps the default image set in onCreate; otherwise it is
            // loaded from disk at 200x200.
            String url = data.getStringExtra("url");
            if (url != null) {
                ImageLoader.getInstance().displayDiskImage(url, headIcon, 200, 200);
            }
            // Focus goes to the password, since the account is already filled in.
            pwdEdit.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountProvider.removeListener(callback);
    }

    class LoginCallback extends AccountCallback {
        @Override
        public void onLoginSuccess() {
            loginButton.stopLoading();
            // RESULT_OK tells a caller that started this screen for a result that sign-in
            // succeeded; the back button finishes without setting a result.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onLoginFailure(int code, String message) {
            loginButton.stopLoading();
            // The failure code and server message are not shown; the user always sees the same
            // login-failed text.
            ToastHelper.createToastWithResId(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
        }
    }
}
