/*
 * Lets the user rename one device video: onCreate splits the current name into an editable base
 * and a kept extension and registers a response handler with the Dispatcher. A confirm click sends
 * renameVideo through worker 3, and the handler's onVideoRenamed reply either returns the updated
 * video to the caller or shows a failure toast. newName doubles as the pending-request marker the
 * handler checks, and the handler is removed again in onDestroy.
 */
package com.calnefen.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.management.ManagementResponseHandler;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.controler.remote.management.VideoInfo;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.LoadingDialog;
import com.calnefen.controler.widget.ToastHelper;

/**
 * Renames one video on the device. Gets the row index ("file_index") and the video
 * ("file_item"); the name is edited without its extension, which is kept. When the device
 * reports the rename done, the activity returns RESULT_OK with the same extras, the video
 * carrying its new name, path and MD5.
 */
public class FileRenameActivity extends BaseActivity implements View.OnClickListener {

    private int index;
    private VideoInfo video;
    private String extension;
    /**
     * Null while no rename is pending; set on confirm and cleared on failure, so a reply that
     * arrives with nothing pending is ignored.
     */
    private String newName;
    private EditText nameEdit;
    private LoadingDialog loadingDialog;
    private RemoteManagementClient management;
    private RenameCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_rename_activity);

        // -1 when the caller passed no index; it is handed back unchanged in the result.
        index = getIntent().getIntExtra("file_index", -1);
        video = getIntent().getParcelableExtra("file_item");
        // Returning before the handler is registered leaves callback null, which onDestroy checks
        // before removing it.
        if (video == null) {
            finish();
            return;
        }

        String name = video.name == null ? "" : video.name;
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, and a dot at the start is not an extension: "trip.day1.mp4"
        // gives ".mp4" with "trip.day1" to edit, ".hidden" gives no extension.
        extension = dot > 0 ? name.substring(dot) : "";
        nameEdit = (EditText) findViewById(R.id.file_rename_edit);
        nameEdit.setText(name.substring(0, name.length() - extension.length()));
        nameEdit.setSelection(nameEdit.getText().length());

        findViewById(R.id.titlebar_left_btn).setOnClickListener(this);
        findViewById(R.id.file_rename_confirm).setOnClickListener(this);

        management = (RemoteManagementClient) Dispatcher.getInstance().getWorker(3);
        callback = new RenameCallback();
        Dispatcher.getInstance().addListener(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback != null) {
            Dispatcher.getInstance().removeListener(callback);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.file_rename_confirm:
                String base = nameEdit.getText().toString().trim();
                // The edited name is trimmed; an empty name or one with a path separator is
                // rejected before anything is sent.
                if (TextUtils.isEmpty(base) || base.contains("/")) {
                    ToastHelper.createToastWithResId(this, R.string.files_rename_invalid, Toast.LENGTH_SHORT).show();
                    break;
                }
                newName = base + extension;
                // An unchanged full name closes the screen without a request and without a result.
                if (newName.equals(video.name)) {
                    finish();
                    break;
                }
                loadingDialog = new LoadingDialog(this);
                loadingDialog.show();
                // The loading dialog stays up until RenameCallback gets a reply.
                management.renameVideo(video.path, newName);
                break;
        }
    }

    private class RenameCallback extends ManagementResponseHandler {
        @Override
        public void onVideoRenamed(int resultCode, int result, String oldMd5, String newMd5) {
            // only the reply to this activity's own request; a timeout carries no MD5
            if (newName == null || resultCode == 10000 && !TextUtils.equals(oldMd5, video.MD5)) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (resultCode == 10000 && result == 1) {
                // Replaces only the part after the last slash: "/videos/a.mp4" renamed to "b.mp4"
                // gives "/videos/b.mp4"; with no slash the path becomes just the new name.
                int slash = video.path == null ? -1 : video.path.lastIndexOf('/');
                video.path = (slash >= 0 ? video.path.substring(0, slash + 1) : "") + newName;
                video.name = newName;
                // A success reply without a new digest keeps the old MD5.
                if (newMd5 != null) {
                    video.MD5 = newMd5;
                }
                Intent data = new Intent();
                data.putExtra("file_index", index);
                data.putExtra("file_item", video);
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                // Clearing newName lets the user try again and makes later replies to this attempt
                // be ignored.
                newName = null;
                ToastHelper.createToastWithResId(FileRenameActivity.this, R.string.files_rename_fail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
