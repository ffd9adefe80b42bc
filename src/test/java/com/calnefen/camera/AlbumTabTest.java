package com.calnefen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.camera.cache.ImageLoader;
import com.calnefen.camera.view.ZoomImageView;
import com.calnefen.controler.DeviceListActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.widget.tab.AlbumTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The album tab: the grid, the album list, preview and zoom, selection and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTabTest extends CameraTestSupport {
    /**
     * Every state the tab reports through its callback, in order; the last entry is the current
     * state.
     */
    private final List<Integer> barStates = new ArrayList<>();
    /**
     * Paths of the three camera-album photos created before each test.
     */
    private final List<String> album = new ArrayList<>();
    private File trips;
    private ActivityController<Activity> host;
    private AlbumTab tab;
    private GridView grid;

    @Before
    public void pictures() throws Exception {
        trips = new File(pictures, "Trips");
        // Both folders are emptied first, so photos left by an earlier test cannot change the
        // counts the tests assert.
        for (File dir : new File[]{cameraAlbum, trips}) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        for (int i = 1; i <= 3; i++) {
            album.add(photo(cameraAlbum, "IMG_3D_2024010" + i + "_000000.jpg", i * 5, true));
        }
        photo(trips, "beach.jpg", 0, true);
        photo(trips, "hill.jpg", 9, true);
    }

    @After
    public void close() {
        if (host != null) {
            // The tab's own onDestroy runs before the host is destroyed, since the tab is driven
            // by hand rather than by the host.
            tab.onDestroy();
            host.pause().stop().destroy();
        }
    }

    private void openTab() {
        showTab();
        // The tab is treated as ready once it has reported state 1 and every adapter item has a
        // child view; cell and centre depend on those children.
        waitFor(() -> barStates.contains(1) && grid.getChildCount() == grid.getAdapter().getCount());
    }

    private void showTab() {
        host = Robolectric.buildActivity(Activity.class).setup();
        tab = new AlbumTab(host.get(), barStates::add);
        host.get().setContentView(tab);
        // The tab gets create and resume calls by hand, in the order a host would make them.
        tab.onCreate();
        tab.onResume();
        grid = tab.findViewById(R.id.gallery_grid_view);
    }

    private ImageView cell(int position) {
        // The grid keeps children only for visible positions, so the child index is the adapter
        // position minus the first visible position.
        return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.gallery_image);
    }

    private String hint() {
        return ((TextView) tab.findViewById(R.id.gallery_hint_text)).getText().toString();
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time. It is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private float[] centre(int position) {
        View c = grid.getChildAt(position - grid.getFirstVisiblePosition());
        // The cell's centre, in the grid's coordinates, from the child's bounds.
        return new float[]{(c.getLeft() + c.getRight()) / 2f, (c.getTop() + c.getBottom()) / 2f};
    }

    @Test
    public void gridShowsTheCameraAlbumAndTheListSwitchesToAnotherFolder() throws Exception {
        openTab();
        assertEquals("3DCamera", hint());
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(album.contains((String) grid.getAdapter().getItem(i)));
            int p = i;
            // Thumbnails load off the main thread, so each cell is awaited before the grid cache
            // is checked for its bitmap.
            waitFor(() -> cell(p).getDrawable() != null);
            assertNotNull(ImageLoader.getInstance().getGridCachedBitmap((String) grid.getAdapter().getItem(i)));
        }

        // A 3D photo taken meanwhile shows once the user comes back to the tab.
        String shot = photo(cameraAlbum, "IMG_3D_20240104_000000.jpg", 20, true);
        // Pausing and resuming makes the tab rescan, after which the new photo sits at position 0.
        tab.onPause();
        tab.onResume();
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(shot, grid.getAdapter().getItem(0));

        tab.findViewById(R.id.gallery_hint).performClick();
        waitFor(() -> tab.findViewById(R.id.album_list).getVisibility() == View.VISIBLE);
        RecyclerView list = tab.findViewById(R.id.album_list_view);
        waitFor(() -> list.getChildCount() == 2);
        View tripsRow = null;
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.album_item_info)).getText().toString();
            String count = ((TextView) row.findViewById(R.id.album_item_num)).getText().toString();
            // Once the new shot is counted, the camera album has four photos and Trips has two.
            // Only the album on show is marked selected.
            assertEquals(name.equals("Trips") ? "2" : "4", count);
            assertEquals(name.equals("3DCamera"), row.isSelected());
            if (name.equals("Trips")) {
                tripsRow = row;
            }
        }
        tripsRow.performClick();
        waitFor(() -> grid.getAdapter().getCount() == 2 && "Trips".equals(hint()));
        assertTrue(((String) grid.getAdapter().getItem(0)).startsWith(trips.getAbsolutePath()));
    }

    @Test
    public void tappingAPhotoOpensThePreviewThatPagesAndZooms() {
        openTab();
        // Tapping position 1 of three opens the preview on page 1 with all three pages.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PictureActivity> preview = Robolectric.buildActivity(PictureActivity.class, intent).setup();
        ViewPager pager = preview.get().findViewById(R.id.picture_view);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Pages are found by their position tag, so the test waits until page 2 has been created.
        waitFor(() -> pager.findViewWithTag(2) != null);
        ZoomImageView page = pager.findViewWithTag(2);
        waitFor(() -> page.getDrawable() != null && page.getWidth() > 0);
        // Idling settles the layout so that fit is the page's resting scale before any zoom.
        shadowOf(Looper.getMainLooper()).idle();
        float fit = page.getScale();

        // Each double tap moves the scale along fit, 2, 4 and back to fit. The three-second idle
        // lets the posted zoom steps finish before the scale is read.
        doubleTap(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2.0f, page.getScale(), 0.01f);
        doubleTap(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4.0f, page.getScale(), 0.01f);
        doubleTap(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(fit, page.getScale(), 0.01f);

        pinch(page, 40, 160);
        // Each finger starts 40 pixels from the centre and ends 160 from it, so their distance
        // grows fourfold; the scale must end above one and a half times fit.
        assertTrue(page.getScale() > fit * 1.5f);
        preview.pause().stop().destroy();
    }

    private static void doubleTap(View v) {
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Each row holds the down-time offset, the event-time offset and the action. The second
        // tap starts 120 ms after the first, well inside the platform's usual double-tap timeout.
        int[][] steps = {{0, 0, MotionEvent.ACTION_DOWN}, {0, 50, MotionEvent.ACTION_UP},
                {120, 120, MotionEvent.ACTION_DOWN}, {120, 170, MotionEvent.ACTION_UP}};
        for (int[] s : steps) {
            MotionEvent e = MotionEvent.obtain(t + s[0], t + s[1], s[2], x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Two fingers moving apart from the given gap to the wider one. */
    private static void pinch(View v, int fromGap, int toGap) {
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromGap));
        // The pointer index 1 is packed into the action bits, so this event puts the second finger
        // down.
        v.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx, cy, fromGap));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 16 ms apart widen the gap linearly, multiplying before the integer
            // division. From 40 to 160, move i gives 40 + 12 i, ending at 160.
            v.dispatchTouchEvent(fingers(t, t + 10 + i * 16, MotionEvent.ACTION_MOVE, 2, cx, cy,
                    fromGap + (toGap - fromGap) * i / 10));
        }
        v.dispatchTouchEvent(fingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, cx, cy, toGap));
    }

    private static MotionEvent fingers(long down, long at, int action, int count, float cx, float cy, int gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits gap pixels left of the centre and finger 1 gap pixels right, so the
            // fingers are two gaps apart.
            coords[i].x = cx + (i == 0 ? -gap : gap);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, at, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void selectedPhotosAreDeletedWithTheirMediaStoreRowsAfterConfirming() {
        openTab();
        TextView select = tab.findViewById(R.id.gallery_select_btn);
        select.performClick();
        // The select button enters state 2 with a zero count and a disabled delete button; a
        // second click returns to state 1.
        assertEquals(2, (int) barStates.get(barStates.size() - 1));
        assertEquals(str(R.string.camera_gallery_select_pre) + 0 + str(R.string.camera_gallery_select_post), hint());
        assertFalse(tab.findViewById(R.id.gallery_delete_btn).isEnabled());
        select.performClick();
        assertEquals(1, (int) barStates.get(barStates.size() - 1));

        // A long press starts selecting with that photo; a sideways swipe adds the one it crosses.
        String first = (String) grid.getAdapter().getItem(0);
        String second = (String) grid.getAdapter().getItem(1);
        String third = (String) grid.getAdapter().getItem(2);
        // The long press on position 0 starts selecting. The swipe then starts left of position
        // 1's centre and ends right of it, crossing the cell and adding it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        float[] at = centre(1);
        touch(grid, MotionEvent.ACTION_DOWN, at[0] - 10, at[1]);
        touch(grid, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 1);
        touch(grid, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 1);
        assertEquals("Selected: 2 photos", hint());
        assertTrue(tab.findViewById(R.id.gallery_delete_btn).isEnabled());

        tab.findViewById(R.id.gallery_delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The negative button dismisses the confirmation and leaves every file in place.
        confirm.findViewById(R.id.negativeButton).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(new File(first).exists());

        tab.findViewById(R.id.gallery_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> "2 deleted".equals(toastText()));
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        assertTrue(new File(third).exists());
        assertFalse(mediaStore.rows.contains(first) || mediaStore.rows.contains(second));
        assertTrue(mediaStore.rows.contains(third));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(third, grid.getAdapter().getItem(0));
        // After the delete, the tab leaves selection and the hint shows the album name again.
        assertEquals("3DCamera", hint());
    }

    @Test
    public void selectingWaitsForTheAlbumScanWithoutCrashing() {
        // The grid shows the camera album while the full MediaStore scan is still running.
        synchronized (mediaStore) {
            // While the monitor is held, the grid already shows the three camera photos, but the
            // long press returns false and the back press is handled, with no bar state reported.
            showTab();
            waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
            assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
            tab.findViewById(R.id.gallery_select_btn).performClick();
            assertTrue(tab.onBackPressed());
            assertTrue(barStates.isEmpty());
        }
        // Once the monitor is released, the scan completes and state 1 arrives. Only then does a
        // long press start selection and report state 2.
        waitFor(() -> barStates.contains(1));
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
        assertEquals(2, (int) barStates.get(barStates.size() - 1));
    }

    @Test
    public void tappingAPhotoWhileDeletingDoesNotStopTheDelete() {
        openTab();
        String first = (String) grid.getAdapter().getItem(0);
        String second = (String) grid.getAdapter().getItem(1);
        String third = (String) grid.getAdapter().getItem(2);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        float[] at = centre(1);
        // A plain tap on position 1 during selection adds it next to the long-pressed photo,
        // making two to delete.
        touch(grid, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(grid, MotionEvent.ACTION_UP, at[0], at[1]);
        tab.findViewById(R.id.gallery_delete_btn).performClick();
        // The MediaStore answers slowly: while the first photo's row is being removed, the user
        // closes the deleting dialog and taps the third photo.
        synchronized (mediaStore) {
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            waitFor(() -> !new File(first).exists() || !new File(second).exists());
            // The latest dialog is now the deleting one, cancelled while the first removal is
            // still waiting on the MediaStore.
            ShadowDialog.getLatestDialog().cancel();
            at = centre(2);
            touch(grid, MotionEvent.ACTION_DOWN, at[0], at[1]);
            touch(grid, MotionEvent.ACTION_UP, at[0], at[1]);
        }
        waitFor(() -> "2 deleted".equals(toastText()));
        assertFalse(new File(first).exists() || new File(second).exists());
        // The third photo survives and the tab ends in state 1, so the tap made during the delete
        // neither stopped it nor added the photo.
        assertTrue(new File(third).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, (int) barStates.get(barStates.size() - 1));
    }

    @Test
    @Config(qualifiers = "w1200dp-h2000dp")
    public void sendingIsLimitedToFiftyPhotosAndNeedsAConnectedDevice() throws Exception {
        // Positions 4 to 51 add 48 photos, giving 51 in the camera album. The swipe below reads
        // the centre of every cell without scrolling, so each needs a child view, which the large
        // screen qualifier provides.
        for (int i = 4; i <= 51; i++) {
            photo(cameraAlbum, "IMG_3D_2024" + (1000 + i) + "_000000.jpg", i % 7, true);
        }
        openTab();
        assertEquals(51, grid.getAdapter().getCount());
        tab.findViewById(R.id.gallery_select_btn).performClick();
        float[] at = centre(0);
        // The swipe starts left of the first cell and moves to the right of each centre in turn,
        // crossing all 51 cells.
        touch(grid, MotionEvent.ACTION_DOWN, at[0] - 10, at[1]);
        for (int i = 0; i < 51; i++) {
            at = centre(i);
            touch(grid, MotionEvent.ACTION_MOVE, at[0] + 10, at[1]);
        }
        touch(grid, MotionEvent.ACTION_UP, at[0] + 10, at[1]);
        assertEquals(str(R.string.camera_gallery_select_pre) + 51 + str(R.string.camera_gallery_select_post), hint());
        Dialog before = ShadowDialog.getLatestDialog();
        tab.findViewById(R.id.transfer_btn).performClick();
        assertEquals(str(R.string.camera_gallery_select_max), toastText());
        // Fifty-one is over the limit: the toast appears and no new dialog opens, since the latest
        // dialog is the same instance.
        assertTrue(before == ShadowDialog.getLatestDialog());

        // A tap on a selected photo drops it; fifty may go, but no device is connected.
        touch(grid, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(grid, MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals(str(R.string.camera_gallery_select_pre) + 50 + str(R.string.camera_gallery_select_post), hint());
        tab.findViewById(R.id.transfer_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.transmit_no_connection),
                ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // With no device connected, the dialog's positive button opens the device list.
        ask.findViewById(R.id.positiveButton).performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
