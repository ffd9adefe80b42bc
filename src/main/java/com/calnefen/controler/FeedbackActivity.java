/*
 * Lets the user type feedback, sends it through the account worker of appManager and reports the
 * outcome. Tapping the right title text first checks the network. It then registers
 * FeedbackResultCallback on appManager and sends the trimmed text. When the result arrives, the
 * callback unregisters itself, shows a toast, and closes the screen on success.
 */
package com.calnefen.controler;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.account.AccountCallback;
import com.calnefen.account.AccountManager;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.ToastHelper;
import com.calnefen.file.util.ActivityHelper;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private FeedbackResultCallback feedbackCallback;
    private ImageView leftButton;
    private TextView rightButton;
    private EditText feedbackEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        ActivityHelper.setupWindow(this);
        ActivityHelper.addActivity(this);
        this.setContentView(R.layout.feedback_activity);

        leftButton = (ImageView) this.findViewById(R.id.titlebar_left_btn);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) this.findViewById(R.id.titlebar_right_text);
        rightButton.setOnClickListener(this);
        rightButton.setText(R.string.feedback_done);
        rightButton.setVisibility(View.VISIBLE);


        feedbackEditor = (EditText) this.findViewById(R.id.feedback_editer);
        feedbackEditor.requestFocus();

        feedbackCallback = new FeedbackResultCallback();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.titlebar_right_text:
                // Without any network a toast is shown and nothing is registered or sent.
                if (!NetworkUtils.isNetworkConnected(FeedbackActivity.this)) {
                    ToastHelper.createToastWithText(FeedbackActivity.this, getResources().getString(R.string.no_network),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The callback is registered before the send so the result is heard when it
                // arrives.
                appManager.addListener(feedbackCallback);
                String feedback = feedbackEditor.getText().toString().trim();
                // Blank or whitespace-only text is not sent.
                if (!TextUtils.isEmpty(feedback)) {
                    ((AccountManager) appManager.getWorker(0)).sendFeedback(feedback);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Receives the send result from appManager; being an inner class, it can reach the activity to
     * show toasts and finish it.
     */
    class FeedbackResultCallback extends AccountCallback {

        @Override
        public void onFeedbackResult(int result) {
            // Unregisters itself first, so each registration handles one result.
            appManager.removeListener(feedbackCallback);
            // 0 shows the success toast and closes the screen. Any other value shows
            // request-failed and keeps the screen, with its text, open for another try.
            if (result == 0) {
                ToastHelper.createToastWithText(FeedbackActivity.this,
                        FeedbackActivity.this.getResources().getString(R.string.feedback_success),
                        Toast.LENGTH_LONG).show();
                FeedbackActivity.this.finish();
            } else {
                ToastHelper.createToastWithText(FeedbackActivity.this,
                        FeedbackActivity.this.getResources().getString(R.string.request_failed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
