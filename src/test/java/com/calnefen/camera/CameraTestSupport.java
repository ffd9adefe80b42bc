/*
 * Supplies the host pieces the camera tests rely on. Its @Before runs ahead of any subclass
 * @Before. It grants storage and camera permissions, fixes the Pictures folder and its 3DCamera
 * album, installs an empty MediaStoreHost under the MediaStore authority and warms the native
 * decoder. Static helpers paint test scenes, compress them to JPEG, write album files, poll
 * conditions and read toasts. FeedingCamera replaces Camera.takePicture so each capture returns
 * bytes a test queued.
 */
package com.calnefen.camera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calnefen.controler.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.calnefen.controler.CoreHost;

/** The host's part for the camera-area tests: storage, the MediaStore, the camera and pictures. */
abstract class CameraTestSupport {
    // Each test gets fresh storage, so these are looked up per test.
    File pictures;
    File cameraAlbum;
    /**
     * Static so the static photo() can add rows; a new provider replaces it on every host() call.
     */
    static MediaStoreHost mediaStore;

    @Before
    public void host() {
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        cameraAlbum = new File(pictures, "3DCamera");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Registered under the MediaStore authority, so the app's queries there reach these rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        mediaStore.rows.clear();
        // Runs here on the main thread, before any activity code can decode on a worker.
        warmGraphics();
    }

    /**
     * The native graphics runtime must first decode a file on the main thread; a first decode on
     * a worker thread aborts the JVM (JniConstants cannot find its classes there).
     */
    static void warmGraphics() {
        try {
            File warm = File.createTempFile("warm", ".jpg");
            try (FileOutputStream out = new FileOutputStream(warm)) {
                // An 8 by 8 scene is enough, since only the first file decode matters.
                out.write(jpeg(scene(8, 8, 0)));
            }
            BitmapFactory.decodeFile(warm.getPath());
            warm.delete();
        } catch (java.io.IOException e) {
            // The checked failure becomes an AssertionError, failing the test during setup.
            throw new AssertionError(e);
        }
    }

    /** A scene with a dark block and a dark disc on white, moved shift pixels to the right. */
    static Bitmap scene(int w, int h, int shift) {
        // Example: 800 by 600 with shift 12 gives a block from x 112 to 412 and y 100 to 300, and
        // a disc centred at 612, 400 with radius 120.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.rgb(30, 60, 90));
        c.drawRect(w / 8 + shift, h / 6, w / 2 + shift, h / 2, p);
        c.drawCircle(w * 3 / 4f + shift, h * 2 / 3f, h / 5f, p);
        return b;
    }

    /** Another scene: a low sun over dark water under an orange sky. */
    static Bitmap sunset(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Example at 800 by 600: the sun is centred at 400, 360 with radius 100, and the water
        // from y 390 down covers its lower part.
        c.drawColor(Color.rgb(240, 140, 50));
        Paint p = new Paint();
        p.setColor(Color.rgb(255, 230, 120));
        c.drawCircle(w / 2f, h * 0.6f, h / 6f, p);
        p.setColor(Color.rgb(20, 30, 70));
        c.drawRect(0, h * 0.65f, w, h, p);
        return b;
    }

    static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90, giving the compressed bytes a camera's JPEG callback receives.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes a picture file and, when indexed, its MediaStore row. */
    static String photo(File dir, String name, int shift, boolean indexed) throws Exception {
        // mkdirs first, since photo may be the first to use the album folder.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(scene(640, 480, shift)));
        }
        if (indexed) {
            // Rows hold the absolute path, the same form query returns in the DATA column.
            mediaStore.rows.add(f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    static void waitFor(BooleanSupplier condition) {
        CoreHost.waitFor(condition);
    }

    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The time passes inside waitFor rather than a sleep, so whatever waitFor does while
        // polling keeps going.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static String toastText() {
        // With no toast yet the result is null, which a string's equals simply rejects inside a
        // waitFor condition.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // The text is read from the toast's own view by R.id.message, so this only works for
        // toasts built with a view holding that id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The phone's MediaStore: one row per indexed picture, with its DATA path. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * A row's index is its id: insert returns it in the URI, and query and openFile read it
         * back from the last path segment.
         */
        final List<String> rows = new ArrayList<>();
        /** A full phone: inserts give no row. */
        boolean full;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (int i = 0; i < rows.size(); i++) {
                // The collection URI returns every row; any other URI returns the row whose index
                // matches its last segment, so .../3 gives rows.get(3).
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals("" + i)) {
                    cursor.addRow(new Object[]{rows.get(i)});
                }
            }
            return cursor;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the stored path in the requested mode; an id past the end of the list throws.
            return ParcelFileDescriptor.open(new File(rows.get(Integer.parseInt(uri.getLastPathSegment()))),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Matches by the path in args[0], not by the URI; returns 1 when a row was removed and
            // 0 when none matched.
            return rows.remove(args[0]) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Null is what insert gives when the phone is full, so the caller gets no Uri to write
            // to.
            if (full) {
                return null;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            // The path is DISPLAY_NAME plus .jpg in the public Pictures folder; with two rows
            // already present, the returned URI ends in 2.
            rows.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg").getPath());
            return Uri.withAppendedPath(uri, String.valueOf(rows.size() - 1));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report no rows.
            return 0;
        }
    }

    /** The phone's camera: each shot hands over the next picture the test queued. */
    @Implements(Camera.class)
    public static class FeedingCamera extends ShadowCamera {
        /**
         * Shared by the tests and every shadow instance; openCamera clears it before each test.
         */
        static final Deque<byte[]> shots = new ArrayDeque<>();
        @RealObject
        Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The JPEG callback runs synchronously inside takePicture with the next queued bytes;
            // the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(shots.poll(), real);
        }
    }
}
