/*
 * Collects the password on the last step of a sign-up or reset flow and sends it, passed through
 * NetworkUtils.encryptPassword, to the account worker, which answers through a listener. onCreate
 * wires the views and registers a PasswordCallback with accountProvider, and onDestroy removes it.
 * The button is enabled only at six or more characters, and input is capped at 18. Submitting from
 * the keyboard's done action or from the button reads "type", "userName" and "code" from the
 * launching intent, checks the password format and sends one request. Each result handler stops
 * the button's loading state, shows a toast and opens LoginActivity.
 */
package com.calnefen.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

/**
 * Screen where the user types a password after a code step, then registers a phone or an email or
 * resets the password, depending on the intent extras "isChangePwd" and "type".
 */
public class PasswrodActivity extends BaseActivity implements View.OnClickListener {
    private EditText pwdEdit;
    private ImageView backButton;
    private ImageView eyeButton;
    private LoadingButton nextButton;
    /**
     * Kept so that onDestroy can remove the same instance that onCreate registered with
     * accountProvider.
     */
    private PasswordCallback callback;
    private boolean changePwd;
    private TextView tipsView;

    /**
     * Starts at 1001, which goes with the masked input type set in onCreate, and the eye branch of
     * onClick flips it to 1000 and back. Any other value would make the eye button do nothing.
     */
    private int eyeState = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.addActivity(this);
        ActivityHelper.setupWindow(this);
        // When this is true, submitting goes to requestPasswordReset and ignores "type". Otherwise
        // "type" 0 registers a phone and 1 an email.
        changePwd = getIntent().getBooleanExtra("isChangePwd", false);
        setContentView(R.layout.password_activity);
        backButton = findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(PasswrodActivity.this);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(PasswrodActivity.this);
        nextButton.setContentText(R.string.done);
        // Starts disabled because the field is empty, and the watcher below turns it on once six
        // characters are typed.
        nextButton.setEnabled(false);
        tipsView = findViewById(R.id.register_tips);
        if (changePwd) {
            tipsView.setText(R.string.please_input_new_pwd);
        }

        pwdEdit = findViewById(R.id.pwd_edit);
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the untrimmed text, while both submit paths trim before calling
                // isPasswordValid. Leading or trailing spaces therefore count toward six here but
                // not there.
                if (s.toString().length() >= 6) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        // With this filter, text that reaches submit is between 6 and 18 characters before
        // trimming.
        pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
        // Delayed by 200 ms rather than run directly in onCreate, so the keyboard is requested
        // after the field has been attached to the window.
        pwdEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(pwdEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
        pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Repeats the next_btn branch of onClick step for step, so a change to one submit
                // path must be made to the other as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                    Intent intent = getIntent();
                    // Without a "type" extra the action does nothing at all, not even the format
                    // toast.
                    int type = intent.getIntExtra("type", -1);
                    if (type != -1) {
                        String account = intent.getStringExtra("userName");
                        String code = intent.getStringExtra("code");
                        // Trimmed, so "abc123 " is sent and validated as "abc123".
                        String pwd = pwdEdit.getText().toString().trim();
                        if (!NetworkUtils.isPasswordValid(pwd)) {
                            Toast toast = ToastHelper.createToastWithText(PasswrodActivity.this, getResources().getString(R.string.password_format_error), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            if (changePwd) {
                                accountManager.requestPasswordReset(account, NetworkUtils.encryptPassword(pwd), code, type);
                            } else {
                                if (type == 0) {
                                    accountManager.requestRegister(account, NetworkUtils.encryptPassword(pwd), code);
                                } else if (type == 1) {
                                    // Email registration sends no verification code, unlike
                                    // phone registration and password reset.
                                    accountManager.requestEmailRegister(account, NetworkUtils.encryptPassword(pwd));
                                }
                            }
                            // The button stays in its loading state until one of the
                            // PasswordCallback handlers calls stopLoading.
                            nextButton.startLoading();
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
                        }
                    }
                }
                // Returning false marks the action as not consumed, so the default editor handling
                // still runs after the request.
                return false;
            }
        });
        eyeButton = findViewById(R.id.eye_btn);
        eyeButton.setOnClickListener(PasswrodActivity.this);
        eyeButton.setImageResource(R.drawable.eye_closed_selector);
        callback = new PasswordCallback();
        accountProvider.addListener(callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn: {
                // Hides the keyboard before finishing, so it does not stay up over the previous
                // screen.
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
                finish();
                break;
            }

            case R.id.eye_btn: {
                if (eyeState == 1001) {
                    eyeButton.setImageResource(R.drawable.eye_opened_selector);
                    // The visible variation keeps TYPE_CLASS_TEXT, like the masked branch.
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Moves the cursor back to the end of the text after the input type has been
                    // replaced.
                    pwdEdit.setSelection(pwdEdit.length());
                    eyeState = 1000;
                } else if (eyeState == 1000) {
                    eyeButton.setImageResource(R.drawable.eye_closed_selector);
                    pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eyeState = 1001;
                    pwdEdit.setSelection(pwdEdit.length());
                }
                break;
            }

            case R.id.next_btn: {
                AccountManager accountManager = (AccountManager)accountProvider.getWorker(0);
                Intent intent = getIntent();
                // The same steps as the editor action in onCreate: a missing "type" ignores the
                // click, and a bad format shows a toast and sends nothing.
                int type = intent.getIntExtra("type", -1);
                if (type != -1) {
                    String account = intent.getStringExtra("userName");
                    String code = intent.getStringExtra("code");
                    String pwd = pwdEdit.getText().toString().trim();
                    if (!NetworkUtils.isPasswordValid(pwd)) {
                        Toast toast = ToastHelper.createToastWithText(PasswrodActivity.this, getResources().getString(R.string.password_format_error), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        if (changePwd) {
                            accountManager.requestPasswordReset(account, NetworkUtils.encryptPassword(pwd), code, type);
                        } else {
                            if (type == 0) {
                                accountManager.requestRegister(account, NetworkUtils.encryptPassword(pwd), code);
                            } else if (type == 1) {
                                accountManager.requestEmailRegister(account, NetworkUtils.encryptPassword(pwd));
                            }
                        }
                        // Loading starts once the request branch has run, and only a
                        // PasswordCallback handler ends it.
                        nextButton.startLoading();
                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
                    }
                }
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
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing LoginActivity in the task,
     * this one included, and hands it this intent. The "userName" extra from the launching intent
     * is passed on unchanged.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("userName", getIntent().getStringExtra("userName"));
        startActivity(intent);
    }

    /**
     * Gets the results of the three requests sent above. Every handler goes to login whether or
     * not the request succeeded, so this screen is never left open to retry.
     */
    class PasswordCallback extends AccountCallback {
        @Override
        public void onRegisterResult(boolean success) {
            // Called first so the button leaves its loading state before the toast and the
            // navigation.
            nextButton.stopLoading();
            if (success) {
                Toast toast = ToastHelper.createToastWithResId(PasswrodActivity.this, R.string.register_success, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = ToastHelper.createToastWithResId(PasswrodActivity.this, R.string.register_failed, Toast.LENGTH_SHORT);
                toast.show();
            }
            goToLogin();
        }

        @Override
        public void onEmailRegisterResult(boolean success) {
            nextButton.stopLoading();
            if (success) {
                // Email registration uses the same strings as phone registration.
                Toast toast = ToastHelper.createToastWithResId(PasswrodActivity.this, R.string.register_success, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = ToastHelper.createToastWithResId(PasswrodActivity.this, R.string.register_failed, Toast.LENGTH_SHORT);
                toast.show();
            }
            goToLogin();
        }

        @Override
        public void onPasswordResetResult(boolean success) {
            nextButton.stopLoading();
            // Password reset has its own strings and a long toast.
            Toast toast = ToastHelper.createToastWithResId(PasswrodActivity.this, success ? R.string.reset_pwd_success : R.string.reset_pwd_failed, Toast.LENGTH_LONG);
            toast.show();
            // Runs on failure too, after the reset_pwd_failed toast.
            goToLogin();
        }
    }
}
