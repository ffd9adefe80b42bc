package com.calnefen.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.file.util.DisconnectCounter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * One test per file-manager job, through FileManageActivity and the stand-in device's folder.
 */
public class FileManageJobsTest extends FileTestBase {

    @Test
    public void listsStoragesSwitchesAndPullsToRefresh() throws Exception {
        open();
        // The base sets name order, so the three internal files come alphabetically.
        assertEquals(List.of("alpha.mp4", "beta.mkv", "gamma.avi"), names());
        // The external tab lists the usb folder, which holds only trip.mp4.
        click(R.id.titlebar_from_external_text);
        await(() -> names().equals(List.of("trip.mp4")));
        click(R.id.titlebar_from_moon_text);
        await(() -> names().size() == 3);
        // The file goes straight into the device folder, so the list shows it only after the
        // refresh asks the device again.
        write(internal, "delta.mp4", 1000, System.currentTimeMillis());
        click(R.id.video_titlebar_refresh_btn);
        // Name order puts delta between beta and gamma.
        await(() -> names().equals(List.of("alpha.mp4", "beta.mkv", "delta.mp4", "gamma.avi")));
    }

    @Test
    public void sortChoiceIsKeptAndUsedForReloads() throws Exception {
        open();
        click(R.id.video_titlebar_menu_btn);
        clickPopup(R.id.time_sort);
        // Time order is newest first: beta (one day old), then gamma (two days), then alpha (three
        // days).
        await(() -> names().equals(List.of("beta.mkv", "gamma.avi", "alpha.mp4")));
        click(R.id.video_titlebar_menu_btn);
        clickPopup(R.id.size_sort);
        // Size order is largest first: beta 500 KB, then alpha 300 KB, then gamma 100 KB.
        await(() -> names().equals(List.of("beta.mkv", "alpha.mp4", "gamma.avi")));
        // The chosen order is kept in the Dispatcher singleton, where size order reads as 2.
        assertEquals(2, Dispatcher.getInstance().getSortOrder());
        // a reload is sorted by the device reply handler with the same meaning of the mode
        write(internal, "epsilon.mp4", 400_000, System.currentTimeMillis());
        click(R.id.video_titlebar_refresh_btn);
        // At 400 KB, epsilon falls between beta (500 KB) and alpha (300 KB), which shows the
        // reload kept size order.
        await(() -> names().equals(List.of("beta.mkv", "epsilon.mp4", "alpha.mp4", "gamma.avi")));
    }

    @Test
    public void pollingShowsThePlayingBanner() throws Exception {
        open();
        // An empty string means the banner is hidden, since nothing plays yet.
        assertEquals("", bannerState());
        // Playback starts on the device without any click, so only the activity's polling can
        // bring the banner up.
        management().playVideo("/mnt/internal_sd/beta.mkv");
        await(() -> bannerState().equals("beta.mkv Playing"));
        // Beta is row 1 in name order, so the adapter marks that row as playing.
        assertEquals(1, adapter().getPlayingIndex());
    }

    @Test
    public void playsFromTheListAndPausesFromTheBanner() throws Exception {
        open();
        row(0).performClick();
        // Clicking a row opens its action popup, and this item plays the video on the device.
        clickPopup(R.id.play_in_the_moon);
        await(() -> bannerState().equals("alpha.mp4 Playing"));
        // Clicking the banner's image toggles between pause and play.
        click(R.id.video_detail_image);
        await(() -> bannerState().equals("alpha.mp4 Paused"));
        click(R.id.video_detail_image);
        await(() -> bannerState().equals("alpha.mp4 Playing"));
    }

    @Test
    public void deletesAfterConfirmButNotThePlayingVideo() throws Exception {
        open();
        row(2).performClick();
        // Deleting asks first, and the confirm dialog is the latest one shown.
        clickPopup(R.id.btn_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        await(() -> names().equals(List.of("alpha.mp4", "beta.mkv")));
        // The delete reached the device, whose folder no longer holds the file.
        assertFalse(new File(internal, "gamma.avi").exists());

        management().playVideo("/mnt/internal_sd/alpha.mp4");
        await(() -> bannerState().equals("alpha.mp4 Playing"));
        row(0).performClick();
        clickPopup(R.id.btn_delete);
        // The playing video is refused with a toast and stays on disk.
        assertEquals(activity.getString(R.string.cannot_delete_playing_file), toast());
        assertTrue(new File(internal, "alpha.mp4").exists());
    }

    @Test
    public void renamesThroughTheRenameScreen() throws Exception {
        open();
        row(1).performClick();
        clickPopup(R.id.file_name_rename);
        // The rename screen is started for a result; the test builds it from the recorded intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<FileRenameActivity> rename = Robolectric.buildActivity(FileRenameActivity.class, request).setup();
        EditText edit = rename.get().findViewById(R.id.file_rename_edit);
        // The edit box shows the name without its extension.
        assertEquals("beta", edit.getText().toString());
        // The extension is kept, so the file becomes omega.mkv.
        edit.setText("omega");
        rename.get().findViewById(R.id.file_rename_confirm).performClick();
        // The screen finishes only once the device has answered the rename.
        await(() -> rename.get().isFinishing());
        Intent result = shadowOf(rename.get()).getResultIntent();
        assertEquals(1, result.getIntExtra("file_index", -1));
        // Handing the result back updates the row in place: omega.mkv stays at index 1 although
        // name order would put it last.
        shadowOf(activity).receiveResult(request, shadowOf(rename.get()).getResultCode(), result);
        assertEquals(List.of("alpha.mp4", "omega.mkv", "gamma.avi"), names());
        assertTrue(new File(internal, "omega.mkv").exists());
        assertFalse(new File(internal, "beta.mkv").exists());
    }

    @Test
    public void thumbnailsComeFromTheDeviceAndAreCached() throws Exception {
        // a name no earlier test used, so the process-wide cache cannot hold it yet
        String name = "a" + System.nanoTime() + ".mp4";
        // A name made of "a" and digits sorts before alpha, because digits come before "l", so
        // this file is row 0.
        write(internal, name, 2000, System.currentTimeMillis() - 5 * DAY);
        open();
        // The thumbnail cache is keyed by the MD5 the device reports for a video.
        String md5 = management().getStorageList().get(0).videoInfoArrayList.get(0).MD5;
        await(() -> {
            Drawable thumb = ((ImageView) row(0).findViewById(R.id.file_item_thumb)).getDrawable();
            // Comparing by identity shows the row displays the cached bitmap object itself.
            return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap() == ImageLoader.getInstance().getMemoryCache(md5);
        });
        assertEquals(name, text(row(0), R.id.file_item_name));
        assertNotNull(ImageLoader.getInstance().getMemoryCache(md5));
    }

    @Test
    public void playerScreenFromTheBannerDrivesTheDevice() throws Exception {
        open();
        management().playVideo("/mnt/internal_sd/beta.mkv");
        await(() -> bannerState().equals("beta.mkv Playing"));
        // The banner's jump button starts the player screen, which the test builds from the
        // recorded intent.
        click(R.id.video_banner_jump);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<VideoControlActivity> player = Robolectric.buildActivity(VideoControlActivity.class, intent).setup();
        assertEquals("beta.mkv", text(player.get().getWindow().getDecorView(), R.id.video_control_name));

        SeekBar volume = player.get().findViewById(R.id.video_control_volume);
        volume.setProgress(80);
        // setProgress alone does not call the listener, so the end of a touch is sent by hand, as
        // the seek bar would send it after a drag.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        SeekBar progress = player.get().findViewById(R.id.video_control_progress);
        progress.setProgress(450_000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        // The device keeps playing after the seek, so the progress is checked as at least the
        // target.
        await(() -> management().getServerInfo().volumn == 80 && management().getServerInfo().progress >= 450_000);

        TextView mode = player.get().findViewById(R.id.video_control_mode);
        mode.performClick();
        // One click on the mode moves it to repeat.
        await(() -> mode.getText().toString().equals(player.get().getString(R.string.files_mode_repeat)));
        // The base destroys only the file manager, so the player screen is torn down here.
        player.pause().stop().destroy();
    }

    @Test
    public void lostLinkShowsTheDisconnectDialog() throws Exception {
        open();
        // The counter is static and keeps counts from earlier tests, so only its rise is checked.
        int shown = DisconnectCounter.count;
        // With its heartbeats unanswered, the app treats the link as lost.
        device.setAnswerHeartbeats(false);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_tips_title), text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals(shown + 1, DisconnectCounter.count);
        // Confirming goes to the device list and finishes the file manager.
        dialog.findViewById(R.id.positiveButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
