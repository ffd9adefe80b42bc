/*
 * Takes the first step of sign-up, where the user enters a phone number or an email and a button
 * switches between the two modes. Both the button and the keyboard's done action send the account
 * to AccountManager.checkAccount. RegisterCallback then routes the answer: when result is 0, a new
 * email opens PasswrodActivity, a new phone number requests a code, and an existing account is
 * returned to the caller; onVerifyResult opens VerifyActivity. accountType is shared by the
 * watcher, the editor action, onClick, onCreate and the callback, so every mode change must update
 * it together with the field's hint, padding and input type. Outside the domestic region the
 * screen starts in email mode.
 */
package com.calnefen.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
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
import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.browser.BrowserActivity;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.ColoredClickableSpan;
import com.calnefen.controler.widget.LoadingButton;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView rightTextView;
    private LoadingButton nextButton;
    private EditText accountEdit;
    /**
     * Held so onDestroy removes the same listener instance that onCreate added.
     */
    private RegisterCallback callback;
    private TextView switchButton;
    private TextView tipsView;
    /**
     * 1 means phone and 2 means email. checkAccount receives 0 for phone and 1 for email.
     */
    private int accountType = 1;
    private TextView phoneTipsView;
    /**
     * Shows the agreement and policy text that setupRuleTips builds.
     */
    private TextView ruleTipsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.addActivity(this);
        ActivityHelper.setupWindow(this);
        setContentView(R.layout.register_activity_layout);
        backButton = findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(RegisterActivity.this);
        rightTextView = findViewById(R.id.titlebar_right_text);
        rightTextView.setOnClickListener(RegisterActivity.this);

        nextButton = findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(RegisterActivity.this);
        nextButton.setContentText(R.string.next_step);
        // Disabled until afterTextChanged sees text that matches the current mode.
        nextButton.setEnabled(false);

        switchButton = findViewById(R.id.register_switch_btn);
        switchButton.setOnClickListener(RegisterActivity.this);
        setupRuleTips();
        tipsView = findViewById(R.id.register_tips);
        phoneTipsView = findViewById(R.id.phone_number_tips);
        accountEdit = findViewById(R.id.phone_number_et);
        // The number keyboard goes with the starting accountType of 1; onCreate and the switch
        // button replace it in email mode.
        accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check follows the current mode, so the same text can enable the button in
                // one mode and disable it in the other.
                if ((1 == accountType) && NetworkUtils.isPhoneNumber(s.toString())) {
                    nextButton.setEnabled(true);
                } else if ((2 == accountType) && NetworkUtils.isEmail(s.toString())) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        accountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Unlike the next button, this path does not lowercase the account, and text
                    // that fails the mode's check is ignored without a message.
                    if ((1 == accountType) && NetworkUtils.isPhoneNumber(v.getText().toString())) {
                        // 请求验证码
                        String account = accountEdit.getText().toString().trim();
                        AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                        accountManager.checkAccount(account, accountType == 1 ? 0 : 1);
                    } else if (((2 == accountType) && NetworkUtils.isEmail(v.getText().toString()))) {
                        String account = accountEdit.getText().toString().trim();
                        AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                        accountManager.checkAccount(account, accountType == 1 ? 0 : 1);
                    }
                }
                // Not consumed, so the default editor action also runs.
                return false;
            }
        });
        callback = new RegisterCallback();
        accountProvider.addListener(callback);
        // Runs after the listener is registered. It sets the same views as the phone-to-email
        // branch of onClick, but logs no event and does not set the text again.
        if (!NetworkUtils.isDomesticRegion()) {
            tipsView.setText(getResources().getString(R.string.register_tips_email));
            switchButton.setText(getResources().getString(R.string.register_use_phone));
            accountType = 2;
            phoneTipsView.setVisibility(View.GONE);
            accountEdit.setHint(R.string.email_account);
            accountEdit.setPadding(getResources().getDimensionPixelSize(R.dimen.login_edit_padding_letf_10), 0, 0 ,0);
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    /**
     * Builds the line as rule_tip_word_3, then the agreement link, then the "and" string, then the
     * policy link. Each span covers its whole string, so the full words can be tapped.
     */
    private void setupRuleTips() {
        ruleTipsView = findViewById(R.id.rule_tips);
        String userAgreementTip = getString(R.string.rule_tip_word_1);
        SpannableString userAgreementSpannableString = new SpannableString(userAgreementTip);
        ColoredClickableSpan span1 = new ColoredClickableSpan() {
            @Override
            public void onClick(View widget) {
                BrowserActivity.openUrl(RegisterActivity.this, "http://www.app-vendor.example/User-Agreement");
            }
        };
        userAgreementSpannableString.setSpan(span1, 0, userAgreementTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String policyTip = getString(R.string.rule_tip_word_2);
        SpannableString policySpannableString = new SpannableString(policyTip);
        ColoredClickableSpan span2 = new ColoredClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Only the policy link hides the keyboard before opening the browser; the
                // agreement link does not.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
                BrowserActivity.openUrl(RegisterActivity.this, "http://www.app-vendor.example/Privacy-Policy");
            }
        };
        policySpannableString.setSpan(span2, 0, policyTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ruleTipsView.setText(R.string.rule_tip_word_3);
        ruleTipsView.append(userAgreementSpannableString);
        ruleTipsView.append(getString(R.string.and));
        ruleTipsView.append(policySpannableString);
        // Without LinkMovementMethod the TextView would not pass taps on to the clickable spans.
        ruleTipsView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;

            case R.id.next_btn: {
                // The account is trimmed and lowercased here. The callback reads the field again
                // later, and lowercases it only on the email path.
                String account = accountEdit.getText().toString().trim().toLowerCase();
                AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                // Mode 1 sends 0 and mode 2 sends 1.
                accountManager.checkAccount(account, accountType == 1 ? 0 : 1);
                break;
            }

            case R.id.register_switch_btn: {
                // Each branch moves to the other mode and logs the event for the mode it opens.
                if (accountType == 1) {
                    Analytics.onEvent(this, "userinfo_register_tap_register_email");
                    tipsView.setText(getResources().getString(R.string.register_tips_email));
                    switchButton.setText(getResources().getString(R.string.register_use_phone));
                    accountType = 2;
                    phoneTipsView.setVisibility(View.GONE);
                    accountEdit.setHint(R.string.email_account);
                    accountEdit.setPadding(getResources().getDimensionPixelSize(R.dimen.login_edit_padding_letf_10), 0, 0 ,0);
                    accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (accountType == 2) {
                    Analytics.onEvent(this, "userinfo_register_tap_register_mobile");
                    tipsView.setText(getResources().getString(R.string.register_tips_phone));
                    switchButton.setText(R.string.register_use_email);
                    accountType = 1;
                    phoneTipsView.setVisibility(View.VISIBLE);
                    accountEdit.setHint(getResources().getString(R.string.register_tips_phone));
                    // Phone mode uses the larger left padding, the 60 dimension, while email mode
                    // uses the 10 dimension.
                    accountEdit.setPadding(getResources().getDimensionPixelSize(R.dimen.login_edit_padding_left_60), 0, 0 ,0);
                    accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                // Re-apply the current text and move the cursor to its end
                String phoneNo = accountEdit.getText().toString();
                // Clearing the field and then setting the saved text fires afterTextChanged under
                // the new accountType, which recomputes the button state. For example, digits
                // typed in phone mode fail isEmail and disable the button after a switch to email.
                accountEdit.setText("");
                accountEdit.setText(phoneNo);
                accountEdit.setSelection(phoneNo.length());
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountProvider.removeListener(callback);
    }

    /**
     * Handles the worker's answers to checkAccount and requestCheckCode sent by this screen.
     */
    class RegisterCallback extends AccountCallback {

        @Override
        public void onVerifyResult(boolean success, int buzType, int errorCode) {
            if (success) {
                String account = accountEdit.getText().toString().trim();
                Intent intent = new Intent(RegisterActivity.this, VerifyActivity.class);
                intent.putExtra("account", account);
                intent.putExtra("buzType", buzType);
                startActivity(intent);
            } else {
                // This event is logged for every failure, including failures that end in the
                // network error.
                Analytics.onEvent(RegisterActivity.this, "userinfo_register_alert_wrong_verify_code_number");
                if (errorCode != 9010205
                        && errorCode != 9010206
                        && errorCode != 9010207) {
                    NetworkUtils.showNetworkError();
                } else {
                    switch (errorCode) {
                        case 9010205:
                            Toast toast = ToastHelper.createToastWithResId(RegisterActivity.this, R.string.get_mobile_verify_code_failure_overload_per_day, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        case 9010206:
                            toast = ToastHelper.createToastWithResId(RegisterActivity.this, R.string.get_mobile_verify_code_failure_overload_per_hour, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        case 9010207:
                            toast = ToastHelper.createToastWithResId(RegisterActivity.this, R.string.get_mobile_verify_code_failure_overload_per_minute, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        default:
                            break;
                    }
                    String account = accountEdit.getText().toString().trim();
                    Intent intent = new Intent(RegisterActivity.this, VerifyActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("buzType", buzType);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onProfileResult(int result, boolean isNew, String openId, String nick, String icon) {
            // Results other than 0 are ignored, so nothing on screen changes.
            if (result == 0) {
                if (isNew) {
                    // A new email account skips SMS verification and goes straight to password
                    // entry with "type" 1. There it is handled by requestEmailRegister unless
                    // "isChangePwd" is set.
                    if (accountType == 2) {
                        Intent intent = new Intent(RegisterActivity.this, PasswrodActivity.class);
                        intent.putExtra("type", 1);
                        // Lowercased to match what checkAccount was given from the next button.
                        intent.putExtra("userName", accountEdit.getText().toString().trim().toLowerCase());
                        RegisterActivity.this.startActivity(intent);
                    } else if (accountType == 1) {
                        String phoneNumber = accountEdit.getText().toString().trim();
                        AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                        // A new phone account triggers requestCheckCode with type 0. Its result comes
                        // back through this callback.
                        accountManager.requestCheckCode(phoneNumber, 0, 0);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("nick", nick);
                    intent.putExtra("url", icon);
                    intent.putExtra("account", accountEdit.getText().toString().trim());
                    // Result code 0 has the same value as RESULT_CANCELED. The caller gets the
                    // nick, the "url" icon and the account as extras.
                    setResult(0, intent);
                    finish();
                }
            }
        }
    }
}
