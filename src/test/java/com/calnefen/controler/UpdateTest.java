/*
 * Robolectric tests of the update flow, run both from the check button on the main screen's tab 2
 * and by calling the UpdateManager worker directly. Each test first calls release(n) from CoreHost
 * to set up the release the check will find. It then watches the dialogs, toasts, the counters on
 * `update` and the state held by Dispatcher. The install tests fake the host package manager, so
 * that the downloaded archive parses as a chosen package signed like the app. They also trap
 * System.exit, so the JVM survives the hand-over to the installer.
 */
package com.calnefen.controler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import com.calnefen.controler.framework.Dispatcher;
import com.calnefen.controler.screen.UpdateManager;
import com.calnefen.controler.screen.UpdateResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends CoreHost {

    @Test
    public void checkButtonShowsTheNoticeOfANewerVersion() throws Exception {
        // Release 2 is the first version that onlyAStrictlyNewerVersionCountsAsAnUpdate sees
        // counted as an update, so the click must bring up the notice.
        release(2);
        MainActivity main = mainOnTab(2);
        main.findViewById(R.id.check_update_btn).performClick();
        Dialog notice = waitForDialog();
        assertEquals(string(R.string.update_notice), text(notice, R.id.title));
        assertEquals("Version 2 notes", text(notice, R.id.message));
        // The Dispatcher keeps the flag after the notice is shown, so other code can still see
        // that an update is pending.
        assertTrue(Dispatcher.getInstance().needsUpdate());
    }

    @Test
    public void checkButtonSaysLatestOrThatTheRequestFailed() throws Exception {
        // Release 1 is not counted as newer, so the first click can only end in the "latest"
        // toast.
        release(1);
        MainActivity main = mainOnTab(2);
        main.findViewById(R.id.check_update_btn).performClick();
        waitFor(() -> string(R.string.app_update_lastest).equals(toast()));

        // Resetting clears the recorded toast, so the next wait can only be satisfied by a toast
        // from the second click.
        ShadowToast.reset();
        // This redirects the check to a loopback port where nothing is expected to answer, so the
        // same button must now report a failed request.
        System.setProperty("calnefen.checkLatestVersionUrl", "http://127.0.0.1:9/app/apk/checkLatestVersion");
        main.findViewById(R.id.check_update_btn).performClick();
        waitFor(() -> string(R.string.request_failed).equals(toast()));
    }

    @Test
    public void updateDownloadsTheApkChecksItAndHandsItToTheInstaller() throws Exception {
        File apk = release(2);
        MainActivity main = mainOnTab(2);
        File target = downloadTarget();
        // The package manager has to be faked before the click, because the archive is checked as
        // soon as the download ends.
        hostParses(main, target, main.getPackageName());

        main.findViewById(R.id.check_update_btn).performClick();
        // The notice's positive button starts the download.
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        // Handing over to the installer ends the app (System.exit): keep the test JVM alive.
        SecurityManager previous = System.getSecurityManager();
        // The replacement manager allows every permission check but turns any exit into a
        // SecurityException. That exception then surfaces from idle() instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        boolean exited = false;
        try {
            // The loop idles every 20 ms for at most 15 s of wall-clock time and stops once the
            // exit exception has been seen.
            for (long end = System.currentTimeMillis() + 15000; !exited && System.currentTimeMillis() < end; pause(20)) {
                try {
                    idle();
                } catch (RuntimeException e) {
                    // The looper may wrap the exception, so the text is checked both on the
                    // exception and on its cause.
                    exited = String.valueOf(e).contains("exit") || String.valueOf(e.getCause()).contains("exit");
                }
            }
        } finally {
            // Restoring in finally means later tests run under the original manager even if the
            // wait times out.
            System.setSecurityManager(previous);
        }
        assertTrue(exited);
        // The file at the download target must hold exactly the bytes of the released APK.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(target.toPath()));
        Intent install = installIntent(main);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The view intent must carry the APK MIME type and point at the downloaded file itself.
        assertEquals(target.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void anotherAppsPackageOrAFailedDownloadIsRefused() throws Exception {
        File apk = release(2);
        MainActivity main = mainOnTab(2);
        File target = downloadTarget();
        // The archive now parses as another package with the same signature. The app must refuse
        // it, delete the file and start no installer.
        hostParses(main, target, "com.example.other");
        main.findViewById(R.id.check_update_btn).performClick();
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> string(R.string.update_failed).equals(toast()));
        assertFalse(target.exists());
        assertNull(installIntent(main));

        ShadowToast.reset();
        // Dismissing leaves no old dialog showing, so waitForDialog below returns the notice from
        // the new check.
        ShadowDialog.getLatestDialog().dismiss();
        // With the APK gone, the second download cannot succeed.
        assertTrue(apk.delete());
        main.findViewById(R.id.check_update_btn).performClick();
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> string(R.string.update_failed).equals(toast()));
        // Across both attempts the download counter rose by exactly one from the baseline taken in
        // hostParses.
        assertEquals(1, update.apkDownloads() - downloadsBefore);
    }

    /**
     * This is the value of update.apkDownloads() when hostParses ran, used as a baseline.
     */
    private int downloadsBefore;

    @Test
    public void automaticCheckGoesOutOnceAWeek() throws Exception {
        release(1);
        List<Boolean> answers = listen();
        UpdateManager updates = (UpdateManager) Dispatcher.getInstance().getWorker(2);
        // The two-argument call with both flags true runs a check whose answer is recorded first.
        // The counter is read only after that answer arrives.
        updates.checkForUpdate(true, true);
        waitFor(() -> answers.size() == 1);
        int asked = update.checks();

        updates.checkForUpdate(true);
        waitFor(() -> answers.size() == 2);
        updates.checkForUpdate(true);
        pause(300);
        idle();
        // Of the two one-argument calls, only one reached the server (checks rose by one), and the
        // third call produced no answer within 300 ms.
        assertEquals(asked + 1, update.checks());

        // the check remembered as done a week ago
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000 - 1000;
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next call already sees the old time.
        Dispatcher.getInstance().getPreferences().edit().putLong("last_check_time", weekAgo).apply();
        updates.checkForUpdate(true);
        waitFor(() -> answers.size() == 3);
        // With last_check_time a week old, the automatic check goes to the server again.
        assertEquals(asked + 2, update.checks());
    }

    @Test
    public void onlyAStrictlyNewerVersionCountsAsAnUpdate() throws Exception {
        List<Boolean> answers = listen();
        UpdateManager updates = (UpdateManager) Dispatcher.getInstance().getWorker(2);
        for (int version = 0; version <= 2; version++) {
            release(version);
            updates.checkForUpdate(false, true);
            // A final copy of the count is needed because the lambda cannot capture the changing
            // loop variable.
            int n = version + 1;
            waitFor(() -> answers.size() == n);
        }
        // Versions 0 and 1 answer false and only 2 answers true, and the Dispatcher keeps 2 as the
        // new version code.
        assertEquals(List.of(false, false, true), answers);
        assertEquals(2, Dispatcher.getInstance().getNewVersionCode());
    }

    /** Records each update answer (hasNew) until the test ends. */
    private List<Boolean> listen() {
        List<Boolean> answers = new ArrayList<>();
        // The listener is never removed, so it keeps adding hasNew values in arrival order.
        Dispatcher.getInstance().addListener(new UpdateResultListener() {
            @Override
            protected void onUpdateResult(boolean hasNew, String info, String url, boolean needUserCheck) {
                answers.add(hasNew);
            }
        });
        return answers;
    }

    /** The host's package manager: the app is installed with one signature, and the archive at
     * target parses as the given package signed the same way. */
    private void hostParses(MainActivity main, File target, String packageName) {
        downloadsBefore = update.apkDownloads();
        PackageManager pm = main.getPackageManager();
        // One Signature object, built from a fixed hex string, is used for both the installed app
        // and the archive, so the two always match.
        Signature signature = new Signature("3082010a0282010100c0ffee");
        // This edits the package info the shadow already holds for the app, replacing its
        // signatures.
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{signature};
        // From here on, getPackageArchiveInfo for this exact path returns the given package and
        // signature.
        shadowOf(pm).setPackageArchiveInfo(target.getAbsolutePath(), archive);
    }

    /** Where the update manager puts the APK (its folder is fixed when the process makes it). */
    private static File downloadTarget() throws Exception {
        // The field is static, so get(null) reads it. The APK name is then appended to that
        // folder.
        java.lang.reflect.Field dir = UpdateManager.class.getDeclaredField("downloadDir");
        dir.setAccessible(true);
        return new File((String) dir.get(null), "updateapk.apk");
    }

    private static Intent installIntent(MainActivity main) {
        // nextStarted yields each started intent in turn and returns null when none are left.
        // Intents other than ACTION_VIEW are skipped and consumed.
        for (Intent i; (i = nextStarted(main)) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static Dialog waitForDialog() {
        // The latest dialog must both exist and be showing, so a dialog that has already been
        // dismissed does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
