package com.calnefen.file;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnefen.controler.R;
import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.remote.RemoteTestBase;
import com.calnefen.controler.remote.management.RemoteManagementClient;
import com.calnefen.file.view.FileListAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.calnefen.controler.remote.management.FileTransportClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The file manager against the stand-in device: a folder with two storages (internal_sd: alpha
 * 300 KB, oldest; beta 500 KB, newest; gamma 100 KB; usb: trip), found and connected the way the
 * app does, then FileManageActivity opened with its first list loaded.
 */
public abstract class FileTestBase extends RemoteTestBase {
    /**
     * One day in milliseconds (86,400,000), used to age the test files.
     */
    static final long DAY = 24L * 3600 * 1000;
    protected File internal;
    protected File external;
    protected ActivityController<FileManageActivity> controller;
    protected FileManageActivity activity;
    /**
     * Read by the ticker thread on each turn and cleared in closeActivity; it is volatile so that
     * thread sees the change.
     */
    private volatile boolean ticking;

    @Before
    public void makeStorages() throws Exception {
        File root = new File(temp.getRoot(), "device");
        internal = new File(root, "internal_sd");
        external = new File(root, "usb");
        long now = System.currentTimeMillis();
        // The sizes and ages are picked so that name, time and size order each give a different
        // sequence.
        write(internal, "alpha.mp4", 300_000, now - 3 * DAY);
        write(internal, "beta.mkv", 500_000, now - DAY);
        write(internal, "gamma.avi", 100_000, now - 2 * DAY);
        write(external, "trip.mp4", 200_000, now);
        FileManageActivity.sortMode = 1; // a new process starts with the name order
        // The clock runs on with real time, as on a device: the pull-to-refresh header animates
        // by re-posting itself until its scroller's time is up.
        ticking = true;
        // The ticker runs beside the test and adds 5 ms of clock for each 5 ms of real time.
        Thread ticker = new Thread(() -> {
            while (ticking) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // The ticker is a daemon, so if it is left running it cannot keep the JVM alive.
        ticker.setDaemon(true);
        ticker.start();
        // a new process starts with no requests waiting for replies
        Field pending = FileTransportClient.TransportConnection.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
        connect();
    }

    @After
    public void closeActivity() {
        // controller stays null when a test never called open().
        if (controller != null) controller.pause().stop().destroy();
        ticking = false;
    }

    /**
     * Makes a zero-filled file of the given length through setLength, then sets its age.
     */
    static File write(File dir, String name, int size, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        // The time is set after the file is closed, because resizing the file changes its
        // modification time.
        f.setLastModified(time);
        return f;
    }

    protected FileManageActivity open() throws Exception {
        controller = Robolectric.buildActivity(FileManageActivity.class).setup();
        activity = controller.get();
        // The first list is in once it has a row for each entry of the internal folder and polling
        // has delivered a server info.
        await(() -> names().size() == internal.list().length && management().getServerInfo() != null);
        // until the refresh header is back (the layout ignores refreshes before that)
        await(() -> text(activity.getWindow().getDecorView(), R.id.refresh_header_text)
                .equals(activity.getString(R.string.files_refresh_pull)));
        return activity;
    }

    /** Like RemoteTestBase.waitFor, but moves the clock faster (polling, heartbeats). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The wait is ten seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before any idling, so a state already reached returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each round moves the clock 100 ms for 20 ms of sleep, five times real time, on top
            // of the ticker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected static RemoteManagementClient management() {
        return (RemoteManagementClient) Dispatcher.getInstance().getWorker(3);
    }

    protected RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.file_list_view);
        // The list is measured and laid out at 1080 by 1920 on every call, so holders exist for
        // the current adapter contents.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    protected FileListAdapter adapter() {
        return (FileListAdapter) list().getAdapter();
    }

    /** The names the list shows, top down. */
    protected List<String> names() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows below the 1920 px height have no holder and are left out.
            if (holder != null) names.add(text(holder.itemView, R.id.file_item_name));
        }
        return names;
    }

    protected View row(int position) {
        // This throws a NullPointerException for a position that was not laid out.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an item of the popup shown last (sort or video actions). */
    protected void clickPopup(int id) {
        // Uses the popup the application shadow recorded last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        // The app's toasts carry a custom view whose text sits in R.id.message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    protected String bannerState() {
        View banner = activity.findViewById(R.id.video_playing_banner);
        // Returns an empty string when the banner is hidden; otherwise the name and state joined
        // by one space, as in "beta.mkv Playing".
        return banner.getVisibility() == View.VISIBLE
                ? text(banner, R.id.video_detail_name) + " " + text(banner, R.id.video_detail_state) : "";
    }
}
