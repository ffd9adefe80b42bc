/*
 * Drives CameraActivity under Robolectric with native graphics, while the FeedingCamera shadow
 * answers each capture with the JPEG the test queued. Setup registers a back camera at id 0 and a
 * front one at id 1, then empties the shot queue and the album. It starts the activity, fires
 * surfaceCreated by hand, and waits a fixed time for background work. Each test queues a picture
 * before a capture click, then polls with waitFor for a visible result: a started PictureActivity,
 * a toast, a view's visibility, or the camera id ShadowCamera recorded.
 */
package com.calnefen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.calnefen.camera.cache.AlbumManager;
import com.calnefen.camera.cache.ImageSimilarity;
import com.calnefen.camera.media.Thumbnail;
import com.calnefen.camera.rx.bus.EventBus;
import com.calnefen.camera.view.CameraView;
import com.calnefen.controler.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The 3D camera: two shots joined into one picture, the similarity rule, switching, the level tip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTestSupport.FeedingCamera.class)
public class CameraActivityTest extends CameraTestSupport {
    /**
     * Kept so closeCamera can drive the same activity through pause, stop and destroy after each
     * test.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void openCamera() {
        // The ids matter: switching tests compare ShadowCamera.getLastOpenedCameraId with 0 for
        // the back camera and 1 for the front.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The queue is static, so a shot left over from an earlier test would otherwise be handed
        // to this test's first capture.
        FeedingCamera.shots.clear();
        // Album files from earlier tests are removed so file counts can be asserted;
        // listCameraAlbum returns an empty array when the folder is absent.
        for (File f : listCameraAlbum()) {
            f.delete();
        }
        // setup() runs create, start and resume; cameraAlbum is already set because JUnit runs the
        // superclass @Before ahead of this one.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        // The system creates the preview surface once the window shows.
        CameraView view = activity.findViewById(R.id.camera_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view))
                .getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told directly that the surface exists.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // Gives the activity a fixed 300 ms, spent inside waitFor, before any test clicks.
        settle(300);
    }

    @After
    public void closeCamera() {
        // Full teardown, so the next test's setup builds a fresh activity.
        controller.pause().stop().destroy();
    }

    /**
     * listFiles gives null when the folder is missing or is a plain file, as in the failed-save
     * test; an empty array keeps length checks simple.
     */
    private File[] listCameraAlbum() {
        File[] files = cameraAlbum.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The bytes must be queued before the click, because FeedingCamera.takePicture polls the queue
     * during the capture; an empty queue hands over null.
     */
    private void shoot(Bitmap picture) {
        FeedingCamera.shots.add(jpeg(picture));
        activity.findViewById(R.id.capture_btn).performClick();
    }

    @Test
    public void twoShotsAreJoinedIntoOnePictureShownInThePreview() throws Exception {
        AtomicReference<Thumbnail> result = new AtomicReference<>();
        // Subscribing before the first shot catches the Thumbnail posted on key 1 when the join
        // finishes; result holds the latest one.
        rx.Subscription listener = EventBus.getInstance().observe(1, Thumbnail.class).subscribe(result::set);
        shoot(scene(800, 600, 0));
        // After one shot the activity shows it and waits for a second; capture stays enabled and
        // the tip image is visible.
        waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.VISIBLE);
        assertTrue(activity.findViewById(R.id.capture_btn).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip_image_view).getVisibility());

        // Shifted 12 pixels, the second shot stays close enough to the first to pass the
        // similarity check.
        shoot(scene(800, 600, 12));
        Intent[] next = new Intent[1];
        // Polls until the activity starts something; the assignment inside the lambda keeps that
        // intent for the checks below.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PictureActivity.class.getName(), next[0].getComponent().getClassName());

        // Exactly one file: the joined picture, not the two separate shots.
        File[] saved = listCameraAlbum();
        assertEquals(1, saved.length);
        String path = next[0].getStringExtra("path");
        assertEquals(saved[0].getAbsolutePath(), path);
        // Eight digits then six, a date and time stamp in the name.
        assertTrue(saved[0].getName().matches("IMG_3D_\\d{8}_\\d{6}\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // Only the header is decoded. The size does not follow the inputs: two 800 by 600 shots
        // give a 1960 by 1080 file.
        assertEquals(1960, o.outWidth);
        assertEquals(1080, o.outHeight);
        assertEquals("calnefen_3d", new ExifInterface(path).getAttribute(ExifInterface.TAG_MODEL));
        assertTrue(next[0].getBundleExtra("album").getStringArrayList("album_list").contains(path));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked; it asks the media scanner to index the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        // After saving, the first shot's preview is hidden, ready for the next pair.
        assertEquals(View.GONE, activity.findViewById(R.id.first_picture_view).getVisibility());
        // The joined picture handed to the listeners can still be drawn.
        listener.unsubscribe();
        // Unsubscribing first stops any later post from replacing the value being checked.
        assertEquals(path, result.get().getName());
        assertFalse(result.get().getBitmap().isRecycled());
        assertEquals(1960, result.get().getBitmap().getWidth());
    }

    @Test
    public void aJoinThatCannotBeSavedIsReportedAsFailed() throws Exception {
        // A file where the album folder belongs keeps the folder from being made.
        cameraAlbum.getParentFile().mkdirs();
        // createNewFile returns false if something already sits at that path, which would leave
        // the test's premise unchecked.
        assertTrue(cameraAlbum.createNewFile());
        try {
            shoot(scene(800, 600, 0));
            waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.VISIBLE);
            shoot(scene(800, 600, 12));
            waitFor(() -> str(R.string.camera_emerge_fail).equals(toastText()));
            waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.GONE);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.findViewById(R.id.capture_btn).isEnabled());
        } finally {
            // Removes the blocking file so the album folder can be made again.
            cameraAlbum.delete();
        }
    }

    @Test
    public void theGalleryButtonTakesTheNewestPicture() throws Exception {
        String[] album = new String[4];
        for (int i = 0; i < album.length; i++) {
            // Four files named for consecutive days, none given a MediaStore row, all set to one
            // time so neither name nor listing order can decide.
            album[i] = photo(cameraAlbum, "IMG_3D_2024010" + (i + 1) + "_000000.jpg", i, false);
            new File(album[i]).setLastModified(1700000000000L);
        }
        // Each picture in turn becomes the newest, whatever order the folder lists them in.
        for (int i = 0; i < album.length; i++) {
            // Example: at i = 2, files 0, 1 and 2 are one, two and three minutes past the base and
            // file 3 is at the base, so file 2 is newest.
            new File(album[i]).setLastModified(1700000000000L + (i + 1) * 60000L);
            assertEquals(album[i], AlbumManager.getLatestImagePath());
        }
    }

    @Test
    public void aSwitchToAMissingFrontCameraKeepsTheScreenAndTheNextSwitchReopensTheBack() {
        // Only a back camera remains, so the first switch aims at a front camera that is absent.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Capture coming back enabled shows the activity recovered with a usable camera.
        activity.findViewById(R.id.reverse_camera_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.capture_btn).isEnabled());
        activity.findViewById(R.id.reverse_camera_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.capture_btn).isEnabled());
        // After the second switch the back camera, id 0, was the last opened and its parameters
        // can be read.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(((CameraView) activity.findViewById(R.id.camera_view)).getCameraParameters());
    }

    @Test
    public void aSecondShotOfAnotherSceneIsRejected() {
        shoot(scene(800, 600, 0));
        waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.VISIBLE);
        // The sunset shares no shapes or colours with the scene, so it fails the similarity check.
        shoot(sunset(800, 600));
        waitFor(() -> str(R.string.camera_emerge_fail).equals(toastText()));
        waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.GONE);
        // Nothing was saved and no picture screen opened; capture is enabled again for a new pair.
        assertEquals(0, listCameraAlbum().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.capture_btn).isEnabled());
    }

    @Test
    public void similarityRuleSeparatesTheSameSceneFromAnother() {
        Bitmap a = scene(400, 300, 0);
        // Freshly created and never drawn on, like a shot taken with the lens covered.
        Bitmap covered = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The thresholds: the same scene shifted 20 of 400 pixels scores above 0.6, a different or
        // blank picture below 0.3, and a picture against itself exactly 1.
        assertTrue(ImageSimilarity.PerceptualHasher.similarity(a, scene(400, 300, 20)) > 0.6);
        assertTrue(ImageSimilarity.PerceptualHasher.similarity(a, sunset(400, 300)) < 0.3);
        assertTrue(ImageSimilarity.PerceptualHasher.similarity(a, covered) < 0.3);
        assertEquals(1.0, ImageSimilarity.PerceptualHasher.similarity(a, a), 1e-9);
    }

    @Test
    public void retryDropsTheFirstShotAndSwitchingUsesTheOtherCamera() {
        shoot(scene(800, 600, 0));
        waitFor(() -> activity.findViewById(R.id.first_picture_view).getVisibility() == View.VISIBLE);
        // Retry hides the first shot at once, with no wait; the camera then comes back enabled.
        activity.findViewById(R.id.retry_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.first_picture_view).getVisibility());
        waitFor(() -> activity.findViewById(R.id.capture_btn).isEnabled());

        activity.findViewById(R.id.reverse_camera_btn).performClick();
        // Switching disables capture at once and enables it again once the front camera, id 1, is
        // open.
        assertFalse(activity.findViewById(R.id.capture_btn).isEnabled());
        waitFor(() -> activity.findViewById(R.id.capture_btn).isEnabled());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tiltingThePhoneShowsTheLevelTip() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added only after setup; cycling the lifecycle gives the activity's
        // restart and resume the chance to register for it.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        controller.pause().stop().restart().resume();
        // Gravity lies mostly along the y axis, 9.5 against 1 on z, which is the phone held
        // upright; this reading must bring up the level tip.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[]{0f, 9.5f, 1f}).setTimestamp(1).build());
        waitFor(() -> activity.findViewById(R.id.position_tip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTapFocusesTheCameraWhereTheFingerIs() {
        CameraView view = activity.findViewById(R.id.camera_view);
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        int x = m.widthPixels * 3 / 4;
        int y = m.heightPixels / 4;
        // One ACTION_DOWN at that point is the whole tap; no ACTION_UP follows.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(tap);
        // 3/4 across and 1/4 down map to 250 and -250 in the camera's space; the area is 200 wide.
        Rect area = view.getCameraParameters().getFocusAreas().get(0).rect;
        // left is 250 minus half of 200, and top is -250 minus 100; the tolerance of 2 allows for
        // rounding in the mapping.
        assertEquals(150, area.left, 2);
        assertEquals(-350, area.top, 2);
        assertEquals(200, area.width());
    }
}
