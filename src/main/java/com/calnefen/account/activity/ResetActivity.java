/*
 * Takes the first step of a password reset, where the user enters a phone number or an email and
 * submit() checks it with checkAccount, with the type chosen from the text's format.
 * ResetCallback.onProfileResult carries on only for an existing account and requests a code for
 * it. onVerifyResult then opens VerifyActivity with "isChangePwd" set to true. The next button
 * shows loading while a request is out: each callback stops it, and onProfileResult starts it
 * again when it sends the code request.
 */
package com.calnefen.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.calnefen.file.util.ActivityHelper;

public class ResetActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private EditText phoneEdit;
    private LoadingButton nextButton;
    /**
     * Kept so onDestroy removes the same instance it registered.
     */
    private ResetCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.addActivity(this);
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.reset_activity_layout);
        backButton = findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(ResetActivity.this);

        nextButton = findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(ResetActivity.this);
        nextButton.setContentText(R.string.next_step);
        nextButton.setEnabled(false);

        phoneEdit = findViewById(R.id.phone_number_et);
        phoneEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Delayed 200 ms so the keyboard is requested after the field is attached to the
                // window.
                inputManager.showSoftInput(phoneEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Either format enables the button, because the account type is worked out only
                // when submit() runs.
                if (NetworkUtils.isPhoneNumber(editable.toString().trim())) {
                    nextButton.setEnabled(true);
                } else if (NetworkUtils.isEmail(editable.toString().trim())) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action, not only done, and returns false, so the default
                // handling runs as well.
                submit();
                return false;
            }
        });
        callback = new ResetCallback();
        accountProvider.addListener(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountProvider.removeListener(callback);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_left_btn:
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
                finish();
                break;

            case R.id.next_btn:
                submit();
                break;
        }
    }

    /**
     * Checks the format again because the editor action calls submit() whatever the button's
     * state.
     */
    private void submit() {
        if (!isAccountValid()) {
            Toast toast = ToastHelper.createToastWithResId(ResetActivity.this, R.string.email_and_phone_correct_toast, Toast.LENGTH_LONG);
            toast.show();
        } else {
            String account = phoneEdit.getText().toString().trim().toLowerCase();
            AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
            // The account type is chosen from the text's format: 0 for a phone number and 1 for
            // anything else. Anything reaching this line has already passed the email check.
            accountManager.checkAccount(account, NetworkUtils.isPhoneNumber(account) ? 0 : 1);
            // Stays loading until one of the ResetCallback handlers calls stopLoading.
            nextButton.startLoading();
        }
    }

    private boolean isAccountValid() {
        // Reads the field the same way submit() does, so the text checked here is the text that
        // gets sent.
        String account = phoneEdit.getText().toString().trim().toLowerCase();
        return NetworkUtils.isPhoneNumber(account) || NetworkUtils.isEmail(account);
    }

    class ResetCallback extends AccountCallback {

        @Override
        public void onVerifyResult(boolean success, int buzType, int errorCode) {
            nextButton.stopLoading();
            if (success) {
                Intent intent = new Intent(ResetActivity.this, VerifyActivity.class);
                // Lowercased the same way as in submit(), so VerifyActivity gets the account that
                // was checked.
                intent.putExtra("account", phoneEdit.getText().toString().trim().toLowerCase());
                intent.putExtra("isChangePwd", true);
                intent.putExtra("buzType", buzType);
                startActivity(intent);
            } else {
                // The same three codes as in RegisterActivity. Each one picks its own string and
                // still opens VerifyActivity; any other code shows the network error.
                if (errorCode != 9010205
                        && errorCode != 9010206
                        && errorCode != 9010207) {
                    NetworkUtils.showNetworkError();
                } else {
                    Toast toast;
                    switch (errorCode) {
                        case 9010205:
                            toast = ToastHelper.createToastWithResId(ResetActivity.this, R.string.get_mobile_verify_code_failure_overload_per_day, Toast.LENGTH_LONG);
                            toast.show();
                            break;

                        case 9010206:
                            toast = ToastHelper.createToastWithResId(ResetActivity.this, R.string.get_mobile_verify_code_failure_overload_per_hour, Toast.LENGTH_LONG);
                            toast.show();
                            break;

                        case 9010207:
                            toast = ToastHelper.createToastWithResId(ResetActivity.this, R.string.get_mobile_verify_code_failure_overload_per_minute, Toast.LENGTH_LONG);
                            toast.show();
                            break;

                        default:
                    }
                    Intent intent = new Intent(ResetActivity.this, VerifyActivity.class);
                    intent.putExtra("account", phoneEdit.getText().toString().trim().toLowerCase());
                    intent.putExtra("isChangePwd", true);
                    intent.putExtra("buzType", buzType);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onProfileResult(int result, boolean isNew, String openId, String nick, String icon) {
            // Stopped on every result, and started again at the end of the existing-account
            // branch.
            nextButton.stopLoading();

            if (result == 0) {
                // The reset continues only for an existing account. When isNew is true the
                // account_not_exist toast is shown.
                if (!isNew) {
                    // Trimmed as in submit(), so the code goes to the account that was looked up.
                    String account = phoneEdit.getText().toString().trim().toLowerCase();
                    AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);

                    if (NetworkUtils.isPhoneNumber(account)) {
                        // The second argument follows checkAccount's choice, 0 for a phone number
                        // and 1 for an email. The last argument is 1 here, where RegisterActivity
                        // passes 0.
                        accountManager.requestCheckCode(account, 0, 1);
                    } else if (NetworkUtils.isEmail(account)) {
                        accountManager.requestCheckCode(account, 1, 1);
                    }
                    // Stays loading until onVerifyResult reports the code request.
                    nextButton.startLoading();
                } else {
                    Toast toast = ToastHelper.createToastWithResId(ResetActivity.this, R.string.account_not_exist, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // Any non-zero result ends the flow with the network error.
                NetworkUtils.showNetworkError();
            }
        }
    }
}
