/*
 * Collects a new phone number or email, checks its format, asks the account worker for a code of
 * the bind type and, once the shared account listener reports the answer, opens VerifyActivity
 * with that account and the returned buzType. onCreate reads bind_mode once and shapes the title,
 * tips, hint and keyboard from it. onClick validates the input and raises codeRequested before
 * sending the request. BindingCallback acts only while that flag is up and lowers it first. The
 * listener is added in onCreate and removed in onDestroy.
 */
package com.calnefen.account.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.LoadingButton;
import com.calnefen.controler.widget.ToastHelper;

/**
 * Takes a new phone number (bind_mode 100) or email (bind_mode 200), sends it a code of the BIND
 * type and hands over to VerifyActivity, which binds it once the code is right.
 */
public class ChangeBindingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private TextView tipsText;
    private EditText accountEdit;
    private LoadingButton nextButton;
    private BindingCallback callback;
    /**
     * 100: phone, 200: email.
     */
    private int bindMode = 100;
    /**
     * Set while a code sent from this screen is awaited, so resends from VerifyActivity (which
     * reach every account listener) don't open another code screen.
     */
    private boolean codeRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        setContentView(R.layout.change_binding_activity);
        // Any value other than 200, a missing extra included, leaves the screen in phone mode.
        bindMode = getIntent().getIntExtra("bind_mode", 100);
        backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.titlebar_title);
        tipsText = (TextView) findViewById(R.id.binding_tips);
        accountEdit = (EditText) findViewById(R.id.binding_edit);
        // Email mode gets a text keyboard with the email variation, and phone mode a number-only
        // keyboard, so the field matches the check made in onClick.
        if (bindMode == 200) {
            titleText.setText(R.string.change_email);
            tipsText.setText(R.string.register_tips_email);
            accountEdit.setHint(R.string.email_account);
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            titleText.setText(R.string.change_phone);
            tipsText.setText(R.string.register_tips_phone);
            accountEdit.setHint(R.string.register_tips_phone);
            accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        nextButton = (LoadingButton) findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(this);
        nextButton.setContentText(R.string.next_step);
        callback = new BindingCallback();
        // accountProvider comes from BaseActivity; this registration is undone in onDestroy.
        accountProvider.addListener(callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.next_btn:
                String account = accountEdit.getText().toString().trim().toLowerCase();
                boolean valid = bindMode == 200 ? NetworkUtils.isEmail(account) : NetworkUtils.isPhoneNumber(account);
                if (!valid) {
                    ToastHelper.createToastWithResId(this, bindMode == 200 ? R.string.email_format_error
                            : R.string.phone_format_error, Toast.LENGTH_LONG).show();
                } else {
                    nextButton.startLoading();
                    // The flag is raised before the request is sent, so the answer is accepted
                    // whenever it arrives.
                    codeRequested = true;
                    AccountManager accountManager = (AccountManager) accountProvider.getWorker(0);
                    // Second argument: 0 phone, 1 email; third: 2 is the BIND code type.
                    accountManager.requestCheckCode(account, bindMode == 200 ? 1 : 0, 2);
                }
                break;
        }
    }

    /**
     * Passes the buzType reported by the callback rather than one worked out here, and isBinding
     * true. This screen stays underneath VerifyActivity.
     */
    private void goToVerify(int buzType) {
        Intent intent = new Intent(this, VerifyActivity.class);
        intent.putExtra("account", accountEdit.getText().toString().trim().toLowerCase());
        intent.putExtra("buzType", buzType);
        intent.putExtra("isBinding", true);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountProvider.removeListener(callback);
    }

    class BindingCallback extends AccountCallback {
        @Override
        public void onVerifyResult(boolean success, int buzType, int errorCode) {
            // Because the flag is cleared before anything else, a later answer for the same
            // account, such as a resend made from VerifyActivity, stops here.
            if (!codeRequested) {
                return;
            }
            codeRequested = false;
            nextButton.stopLoading();
            if (success) {
                goToVerify(buzType);
            } else if (errorCode == 9010205 || errorCode == 9010206 || errorCode == 9010207) {
                // Same rate-limit handling as registration: a message, then the code screen,
                // since a code sent earlier is still valid.
                int message = errorCode == 9010205 ? R.string.get_mobile_verify_code_failure_overload_per_day
                        : errorCode == 9010206 ? R.string.get_mobile_verify_code_failure_overload_per_hour
                        : R.string.get_mobile_verify_code_failure_overload_per_minute;
                // For example 9010206 shows the per-hour message and still opens the code screen.
                ToastHelper.createToastWithResId(ChangeBindingActivity.this, message, Toast.LENGTH_LONG).show();
                goToVerify(buzType);
            } else {
                // Any other failure keeps the user on this screen with the account still in the
                // field, so Next can be pressed again.
                ToastHelper.createToastWithResId(ChangeBindingActivity.this, R.string.bind_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
