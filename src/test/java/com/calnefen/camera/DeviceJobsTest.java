/*
 * Tests, under Robolectric with native graphics, that photos picked in the picture preview or in
 * the album tab's edit mode reach the connected device, that the device's screenshot is read for a
 * QR code and then opened or saved, and that the viewfinder draws its mask, frame and candidate
 * points. Each device test calls connect() first, then drives a screen and polls the main looper
 * until a toast or dialog appears. assertReceived then checks the device's received files by name
 * and byte length. Photos are written under a per-test "phone" folder or the public Pictures
 * folder.
 */
package com.calnefen.camera;

import static com.calnefen.camera.CameraTestSupport.photo;
import static com.calnefen.camera.CameraTestSupport.str;
import static com.calnefen.camera.CameraTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calnefen.controler.R;
import com.calnefen.controler.remote.RemoteTestBase;
import com.calnefen.controler.widget.CustomDialog;
import com.calnefen.controler.widget.tab.AlbumTab;
import com.calnefen.scan.ScreenShortcutActivity;
import com.calnefen.scan.ViewfinderResultCallback;
import com.calnefen.scan.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scanner.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Photos sent to the stand-in device, its screenshot read for a QR code, and the QR viewfinder. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest extends RemoteTestBase {
    /**
     * Folder under the per-test temporary root where preview photos are written; it is set again
     * before every test.
     */
    private File phone;

    @Before
    public void phonePictures() {
        CameraTestSupport.warmGraphics();
        phone = new File(temp.getRoot(), "phone");
    }

    /**
     * Waits until the device holds exactly as many received files as paths given. It then
     * requires, for each path, some received file with the same file name and byte length;
     * contents are not compared, and two paths with one name would both match a single file.
     */
    private void assertReceived(String... paths) throws Exception {
        waitFor(() -> device.getReceivedFiles().size() == paths.length, 10000);
        for (String p : paths) {
            boolean found = false;
            for (File f : device.getReceivedFiles()) {
                // The |= keeps found true once any received file matches; only the last path
                // component is compared, so folders play no part.
                found |= f.getName().equals(new File(p).getName()) && f.length() == new File(p).length();
            }
            assertTrue(p, found);
        }
    }

    @Test
    public void previewSendsThePhotoShownToTheDevice() throws Exception {
        connect();
        // Two photos go into the album, but only b is named as the one shown, so the check proves
        // that only the shown photo is sent and not the whole album.
        String a = photo(phone, "a.jpg", 0, false);
        String b = photo(phone, "b.jpg", 7, false);
        Bundle album = new Bundle();
        album.putStringArrayList("album_list", new ArrayList<>(Arrays.asList(a, b)));
        // "path" picks the photo on screen, and "album" carries the whole list under the
        // "album_list" key.
        Intent intent = new Intent().putExtra("path", b).putExtra("album", album);
        ActivityController<PictureActivity> c = Robolectric.buildActivity(PictureActivity.class, intent).setup();
        c.get().findViewById(R.id.transfer_btn).performClick();
        waitFor(() -> str(R.string.transmit_completed).equals(toastText()), 10000);
        assertReceived(b);
        c.pause().stop().destroy();
    }

    @Test
    public void albumEditModeSendsTheSelectedPhotos() throws Exception {
        connect();
        // Photos go into Pictures/3DCamera, the public folder the album tab lists, so that its
        // grid fills with exactly these three.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "3DCamera");
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            paths.add(photo(album, "IMG_3D_2024020" + i + "_000000.jpg", i, false));
        }
        // Collects every value the tab hands to its callback; the test waits for a 1 before
        // touching the grid and expects 1 again as the last value after sending.
        List<Integer> bar = new ArrayList<>();
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        AlbumTab tab = new AlbumTab(host.get(), bar::add);
        host.get().setContentView(tab);
        tab.onCreate();
        tab.onResume();
        GridView grid = tab.findViewById(R.id.gallery_grid_view);
        waitFor(() -> bar.contains(1) && grid.getChildCount() == 3, 10000);
        // The long press on the first cell starts edit mode, and the test expects that cell to be
        // sent along with the tapped one.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        View second = grid.getChildAt(1);
        // Centre of the second cell in grid coordinates; for a cell spanning 0 to 100
        // horizontally, x is 50.
        float x = (second.getLeft() + second.getRight()) / 2f;
        float y = (second.getTop() + second.getBottom()) / 2f;
        // A down and an up at the same point make a tap that goes through the grid's own touch
        // handling, as a finger would, rather than through performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            grid.dispatchTouchEvent(e);
            e.recycle();
        }
        tab.findViewById(R.id.transfer_btn).performClick();
        waitFor(() -> str(R.string.transmit_completed).equals(toastText()), 10000);
        // The expected paths are read back from the adapter, because the grid's order need not
        // match the order the photos were made in.
        assertReceived((String) grid.getAdapter().getItem(0), (String) grid.getAdapter().getItem(1));
        assertEquals(1, (int) bar.get(bar.size() - 1));
        tab.onDestroy();
        host.pause().stop().destroy();
    }

    @Test
    public void deviceScreenshotIsReadForAQrLinkAndSavedToThePhone() throws Exception {
        // Registers the support provider under the MediaStore authority so that a saved screenshot
        // becomes a row in store.rows.
        CameraTestSupport.MediaStoreHost store =
                Robolectric.setupContentProvider(CameraTestSupport.MediaStoreHost.class, MediaStore.AUTHORITY);
        connect();
        String link = "http://127.0.0.1:8080/welcome";
        // The QR code is 240 by 240; m.get takes column i % 240 and row i / 240, so the pixels
        // array is filled row by row.
        BitMatrix m = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = m.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        }
        // The code is copied at x offset 40 into a white 320 by 240 image, leaving 40 white
        // columns on each side (320 - 240 - 40 = 40), so the reader must find it off-centre.
        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        screen.setPixels(pixels, 0, 240, 40, 0, 240, 240);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The device will answer a screenshot request with these PNG bytes under the name
        // screen.png.
        device.setScreenshot(png.toByteArray(), "screen.png");

        ActivityController<ScreenShortcutActivity> c = Robolectric.buildActivity(ScreenShortcutActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 15000);
        // The device must have received a command containing 3001 by the time the dialog shows.
        assertTrue(device.getCommands().toString().contains("3001"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.transmit_ask_if_direct), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // Accepting the dialog must start an ACTION_VIEW activity on the decoded link.
        ask.findViewById(R.id.positiveButton).performClick();
        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        // The right title-bar button saves the screenshot: the save toast shows and exactly one
        // non-empty file is recorded in the store.
        c.get().findViewById(R.id.st_right_btn).performClick();
        assertEquals(str(R.string.transmit_pic_save), toastText());
        assertEquals(1, store.rows.size());
        assertTrue(new File(store.rows.get(0)).length() > 0);
        c.pause().stop().destroy();
    }

    @Test
    public void aPlainTextQrAndAFullPhoneLeaveTheScreenshotScreenStanding() throws Exception {
        CameraTestSupport.MediaStoreHost store =
                Robolectric.setupContentProvider(CameraTestSupport.MediaStoreHost.class, MediaStore.AUTHORITY);
        // With the store marked full, the save below must show no save toast and add no row.
        store.full = true;
        // No app on the phone opens plain text.
        shadowOf(app).checkActivities(true);
        connect();
        BitMatrix m = new QRCodeWriter().encode("device 42 ready", BarcodeFormat.QR_CODE, 240, 240);
        // Here the code fills the whole 240 by 240 bitmap and is set pixel by pixel, with no white
        // margin.
        Bitmap screen = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 240 * 240; i++) {
            screen.setPixel(i % 240, i / 240, m.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        device.setScreenshot(png.toByteArray(), "screen.png");

        ActivityController<ScreenShortcutActivity> c = Robolectric.buildActivity(ScreenShortcutActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 15000);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.positiveButton).performClick();
        // Accepting still closes the dialog even though nothing can be opened, and no activity is
        // started.
        assertFalse(ask.isShowing());
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        c.get().findViewById(R.id.st_right_btn).performClick();
        assertFalse(str(R.string.transmit_pic_save).equals(toastText()));
        assertEquals(0, store.rows.size());
        // Neither the failed open nor the failed save may finish the screenshot screen.
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void viewfinderShadesAroundTheFramingRectAndMarksPossiblePoints() {
        ViewfinderView view = new ViewfinderView(app, null);
        Rect frame = CameraManager.get().getFramingRect();
        // The bitmap reaches 20 pixels past the framing rectangle's right and bottom edges, so
        // some masked area lies outside the frame on every side.
        Bitmap out = Bitmap.createBitmap(frame.right + 20, frame.bottom + 20, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, out.getWidth(), out.getHeight());
        // The point (60, 70) is relative to the frame; the check below reads it at frame.left +
        // 60, frame.top + 70.
        new ViewfinderResultCallback(view).foundPossibleResultPoint(new ResultPoint(60, 70));
        view.draw(new Canvas(out));
        // A pixel halfway between the origin and the frame's top-left corner lies outside the
        // frame and must carry the mask colour.
        assertEquals(app.getResources().getColor(R.color.viewfinder_mask), out.getPixel(frame.left / 2, frame.top / 2));
        // Two pixels in from the frame's corner must be pure green, the frame's own edge.
        assertEquals(Color.GREEN, out.getPixel(frame.left + 2, frame.top + 2));
        int point = out.getPixel(frame.left + 60, frame.top + 70);
        // The candidate point must look yellow: red and green above 200, blue below 60.
        assertTrue(Color.red(point) > 200 && Color.green(point) > 200 && Color.blue(point) < 60);
        // Twenty pixels above the frame's bottom at its centre nothing is drawn, so the pixel
        // stays fully transparent (0).
        assertEquals(0, out.getPixel(frame.centerX(), frame.bottom - 20));
    }
}
