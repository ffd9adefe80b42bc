/*
 * Edits the user's nickname, prefilled from the "nickname" extra. Saving sends a changed copy of
 * the current user through the account manager and shows a loading dialog. NickNameCallback closes
 * that dialog when the update result arrives, then finishes on success or shows a toast on
 * failure. The listener is added in onCreate and removed in onDestroy.
 */
package com.calnefen.account.activity;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.model.UserInfo;

/**
 * Edits the nickname given in the "nickname" extra and saves it with the rest of the base info.
 */
public class ChangeNickNameActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private TextView saveButton;
    private EditText nickEdit;
    private LoadingDialog loadingDialog;
    private AccountManager accountManager;
    private NickNameCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        setContentView(R.layout.change_nickname_activity);
        backButton = (ImageView) findViewById(R.id.titlebar_left_btn);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.titlebar_title);
        titleText.setText(R.string.change_nickname);
        saveButton = (TextView) findViewById(R.id.titlebar_right_text);
        saveButton.setText(R.string.done);
        saveButton.setOnClickListener(this);
        nickEdit = (EditText) findViewById(R.id.nickname_edit);
        String nickname = getIntent().getStringExtra("nickname");
        if (nickname != null) {
            nickEdit.setText(nickname);
            // Puts the cursor after the existing text.
            nickEdit.setSelection(nickname.length());
        }
        // Kept for save(), which reads the current user and sends the update through it.
        accountManager = (AccountManager) accountProvider.getWorker(0);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.loading_update));
        callback = new NickNameCallback();
        accountProvider.addListener(callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.titlebar_right_text:
                save();
                break;
        }
    }

    private void save() {
        // Trimmed first, so a nickname of spaces only counts as empty.
        String nickname = nickEdit.getText().toString().trim();
        UserInfo user = accountManager.getUser();
        if (TextUtils.isEmpty(nickname)) {
            ToastHelper.createToastWithResId(this, R.string.nickname_empty, Toast.LENGTH_SHORT).show();
        } else if (user == null || nickname.equals(user.nickName)) {
            finish();
        } else if (!NetworkUtils.isNetworkConnected(this)) {
            ToastHelper.createToastWithResId(this, R.string.no_network, Toast.LENGTH_LONG).show();
        } else {
            try {
                // The copy goes to the server; the shared user is replaced only when the answer comes.
                UserInfo changed = (UserInfo) user.clone();
                changed.nickName = nickname;
                accountManager.updateUserInfo(changed);
                loadingDialog.show();
            } catch (CloneNotSupportedException e) {
                // If the user cannot be copied, the screen closes without saving or showing any
                // message.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountProvider.removeListener(callback);
    }

    class NickNameCallback extends AccountCallback {
        @Override
        public void onUserInfoUpdateResult(boolean result) {
            // This listener has no request flag, so any user info update result it receives while
            // registered dismisses the dialog and then closes the screen or shows the toast.
            loadingDialog.dismiss();
            if (result) {
                finish();
            } else {
                ToastHelper.createToastWithResId(ChangeNickNameActivity.this, R.string.request_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
