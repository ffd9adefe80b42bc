/*
 * Remote player screen: onCreate wires the views, registers ControlCallback with the Dispatcher
 * and shows the server info passed in the intent. Each button press or finished drag sends one
 * command through worker 3; the handler's results either trigger a fresh requestServerInfo or show
 * an error toast, and every onServerInfo reply redraws the whole screen through showServerInfo.
 * serverInfo keeps the latest reply, so play, pause and seek act on the current path and MD5.
 */
package com.calnefen.file;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.management.ManagementResponseHandler;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.controler.remote.management.ServerInfo;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.ToastHelper;

/**
 * Player controls for the video the device plays, opened from the file manager's banner with the
 * last server info ("init_server"): play and pause, the position (sent as the video's state), the
 * volume and the play mode. The polled server info keeps the screen current.
 */
public class VideoControlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Play modes sent with setPlayMode: stop at the end, repeat the video, go on with the next.
     */
    private static final int[] MODE_TEXT = {R.string.files_mode_once, R.string.files_mode_repeat, R.string.files_mode_list};

    /**
     * Static, so the last confirmed mode outlives this activity within the process; it indexes
     * MODE_TEXT.
     */
    private static int playMode = 0;
    /**
     * The mode asked for but not yet confirmed; it is copied into playMode only when the device
     * reports success.
     */
    private int requestedMode;

    private ServerInfo serverInfo;
    private RemoteManagementClient management;
    private ControlCallback callback;

    private TextView nameText;
    private TextView stateText;
    private TextView timeText;
    private TextView modeText;
    private ImageView playButton;
    private SeekBar progressBar;
    private SeekBar volumeBar;
    /**
     * True while a finger is on either bar, so polled replies do not move the bars under the user.
     */
    private boolean tracking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_control_activity);

        nameText = (TextView) findViewById(R.id.video_control_name);
        stateText = (TextView) findViewById(R.id.video_control_state);
        timeText = (TextView) findViewById(R.id.video_control_time);
        modeText = (TextView) findViewById(R.id.video_control_mode);
        playButton = (ImageView) findViewById(R.id.video_control_play);
        progressBar = (SeekBar) findViewById(R.id.video_control_progress);
        volumeBar = (SeekBar) findViewById(R.id.video_control_volume);
        volumeBar.setMax(100);

        findViewById(R.id.titlebar_left_btn).setOnClickListener(this);
        playButton.setOnClickListener(this);
        modeText.setOnClickListener(this);
        modeText.setText(MODE_TEXT[playMode]);

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // One listener serves both bars; the bar instance decides between a volume and a
                // position command, and it is sent only when the drag ends, not on every step.
                if (seekBar == volumeBar) {
                    management.setVolumeLevel(seekBar.getProgress());
                } else if (serverInfo != null) {
                    // The position is the bar's progress, which showServerInfo sets from progress
                    // on a scale whose maximum is the duration.
                    management.updateVideoState(serverInfo.path, serverInfo.MD5, seekBar.getProgress());
                }
            }
        };
        progressBar.setOnSeekBarChangeListener(seekListener);
        volumeBar.setOnSeekBarChangeListener(seekListener);

        management = (RemoteManagementClient) Dispatcher.getInstance().getWorker(3);
        callback = new ControlCallback();
        Dispatcher.getInstance().addListener(callback);

        // A missing extra is ignored by showServerInfo, so the views keep their layout defaults
        // until the first polled reply.
        showServerInfo(getIntent().getParcelableExtra("init_server"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the position moves while playing, so the state is asked for more often here
        management.setFastPolling(true);
        management.requestServerInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dispatcher.getInstance().removeListener(callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_left_btn:
                finish();
                break;
            case R.id.video_control_play:
                // With no info yet or no loaded video the button does nothing; statuses other than
                // 1 and 0 send nothing either.
                if (serverInfo == null || "".equals(serverInfo.MD5)) break;
                if (serverInfo.playStatus == 1) {
                    management.pauseVideo(serverInfo.path);
                } else if (serverInfo.playStatus == 0) {
                    management.playVideo(serverInfo.path);
                }
                break;
            case R.id.video_control_mode:
                // Cycles 0, 1, 2 and back to 0; the label changes only after onPlayModeSet
                // confirms.
                requestedMode = (playMode + 1) % MODE_TEXT.length;
                management.setPlayMode(requestedMode);
                break;
        }
    }

    private void showServerInfo(ServerInfo info) {
        if (info == null) return;
        serverInfo = info;
        // A video counts as loaded only with a non-empty MD5; without one the name is blank and
        // the state reads idle whatever playStatus says.
        boolean loaded = info.MD5 != null && !"".equals(info.MD5);
        nameText.setText(loaded ? info.name : "");
        int state;
        switch (info.playStatus) {
            case 1:
                state = R.string.video_banner_playing;
                playButton.setImageResource(R.drawable.pause_icon_blue_bg);
                break;
            case 0:
                state = R.string.video_banner_pause;
                playButton.setImageResource(R.drawable.play_icon_blue_bg);
                break;
            default:
                // An unknown status with a loaded video is shown as a video that cannot be played.
                state = loaded ? R.string.video_banner_cant_play : R.string.files_control_idle;
                playButton.setImageResource(R.drawable.unplay_icon_blue_bg);
                break;
        }
        stateText.setText(loaded ? state : R.string.files_control_idle);
        // Disabling the play button and progress bar blocks commands that need a loaded video.
        playButton.setEnabled(loaded);
        progressBar.setEnabled(loaded);
        if (!tracking) {
            // A negative duration is clamped to 0 so setMax gets a valid range; the long values
            // are cast to int.
            progressBar.setMax((int) Math.max(info.duration, 0));
            progressBar.setProgress((int) info.progress);
            volumeBar.setProgress(info.volumn);
        }
        // The time text is updated even during a drag, unlike the bars.
        timeText.setText(formatTime(info.progress) + " / " + formatTime(info.duration));
    }

    private static String formatTime(long millis) {
        // Negative times show as zero; 3725000 ms gives "01:02:05", and hours are not capped at
        // 24.
        long seconds = Math.max(millis, 0) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void showResult(int result) {
        // On success the state is read again so the screen shows the device's new position or
        // volume; any other result shows a toast.
        if (result == 1) {
            management.requestServerInfo();
        } else {
            ToastHelper.createToastWithResId(this, R.string.video_control_list_play_error, Toast.LENGTH_SHORT).show();
        }
    }

    private class ControlCallback extends ManagementResponseHandler {
        @Override
        public void onServerInfo(int resultCode, ServerInfo info) {
            showServerInfo(info);
        }

        @Override
        public void onPlayModeSet(int resultCode, int result) {
            if (result == 1) {
                playMode = requestedMode;
                modeText.setText(MODE_TEXT[playMode]);
            } else {
                // A failure leaves playMode and the label as they were; showResult shows the toast
                // because the result is not 1.
                showResult(result);
            }
        }

        @Override
        public void onVolumeSet(int resultCode, int result) {
            showResult(result);
        }

        @Override
        public void onVideoStateUpdated(int resultCode, int result) {
            showResult(result);
        }

    }
}
