/*
 * Covers the refusals and empty cases of the file jobs, on the same FileManageActivity setup as
 * the job tests. The playing video refuses a rename, the device refuses a name already taken, a
 * cancelled delete leaves the file, and the external tab shows a tip when the usb folder is
 * missing. Each test checks both what the screen shows and what remains in the device folder.
 */
package com.calnefen.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calnefen.controler.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * Branches the file jobs rest on: what the playing video refuses, a rename the device refuses,
 * a cancelled delete, and an external tab with no external storage.
 */
public class FileManageRulesTest extends FileTestBase {

    @Test
    public void playingVideoCannotBeRenamedAndTakenNamesAreRefused() throws Exception {
        // taken.mkv sorts after gamma, so beta stays at row 1, and renaming beta to "taken"
        // collides with this file.
        write(internal, "taken.mkv", 10, System.currentTimeMillis());
        open();
        management().playVideo("/mnt/internal_sd/alpha.mp4");
        await(() -> bannerState().equals("alpha.mp4 Playing"));
        row(0).performClick();
        clickPopup(R.id.file_name_rename);
        assertEquals(activity.getString(R.string.cannot_rename_playing_file), toast());
        // No rename screen was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        row(1).performClick();
        clickPopup(R.id.file_name_rename);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileRenameActivity rename = Robolectric.buildActivity(FileRenameActivity.class, request).setup().get();
        ((EditText) rename.findViewById(R.id.file_rename_edit)).setText("taken");
        rename.findViewById(R.id.file_rename_confirm).performClick();
        // The device's refusal comes back as a toast on the rename screen, which stays open.
        await(() -> rename.getString(R.string.files_rename_fail).equals(toast()));
        assertFalse(rename.isFinishing());
        assertTrue(new File(internal, "beta.mkv").exists());
    }

    @Test
    public void cancelledDeleteKeepsTheVideo() throws Exception {
        open();
        row(0).performClick();
        clickPopup(R.id.btn_delete);
        // Cancelling only closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a reload goes after any delete on the same link, so the device has seen it by then
        click(R.id.video_titlebar_refresh_btn);
        // The list is read only once the refresh header has stopped refreshing.
        await(() -> !((PtrFrameLayout) activity.findViewById(R.id.refresh_header)).isRefreshing());
        assertEquals(List.of("alpha.mp4", "beta.mkv", "gamma.avi"), names());
        assertTrue(new File(internal, "alpha.mp4").exists());
    }

    @Test
    public void noExternalStorageShowsTheTip() throws Exception {
        // File.delete removes only an empty folder, so the video goes first.
        new File(external, "trip.mp4").delete();
        external.delete();
        open();
        click(R.id.titlebar_from_external_text);
        await(() -> activity.findViewById(R.id.background_tip).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.video_loading).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.video_background_tip_external),
                text(activity.findViewById(R.id.background_tip), R.id.background_tip_text));
        // With no storage to list, the list stays empty.
        assertEquals(List.of(), names());
    }
}
