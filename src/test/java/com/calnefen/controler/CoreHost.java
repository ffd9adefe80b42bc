/*
 * Base for the core Robolectric tests. Before each test it points broadcast discovery and the
 * version-check address at local servers through system properties, fakes a connected WiFi network
 * with an SSID, and grants storage and camera permissions. After each test it dismisses the latest
 * dialog and withdraws any published release. The static helpers drive the main looper: idle runs
 * queued work, and waitFor polls until a condition holds or 15 seconds pass. cloud and update are
 * static, so the helpers can use them; they are assigned again before every test.
 */
package com.calnefen.controler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.standin.CloudServer;
import com.calnefen.standin.StandInDevice;
import com.calnefen.standin.UpdateApi;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The host's part for the core tests: the cloud stand-in, WiFi with an SSID, granted permissions. */
public abstract class CoreHost {
    static CloudServer cloud;
    static UpdateApi update;

    @Before
    public void hostOnline() throws Exception {
        // Clears the activity left by an earlier test so the app does not start from it.
        ControlerApplication.currentActivity = null;
        // the device list on the first tab searches at once: only on loopback
        System.setProperty("calnefen.broadcast", StandInDevice.HOST);
        // Discovery must use the same port the device listens on.
        System.setProperty("calnefen.broadcast.port", String.valueOf(StandInDevice.DISCOVERY_PORT));
        cloud = CloudServer.shared();
        // The app reads its version-check address from this property, so update checks reach the
        // local server.
        System.setProperty("calnefen.checkLatestVersionUrl", cloud.url() + "app/apk/checkLatestVersion");
        update = UpdateApi.of(cloud.url());
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of WiFi type is what the app's online checks find.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadowed info gets SSID "HomeWiFi" and is set back on the manager, so later
        // getConnectionInfo calls return that SSID.
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID("HomeWiFi");
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void closeDialogAndWithdrawRelease() {
        // Only the most recent dialog is dismissed; older ones stay as they are.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) {
            d.dismiss();
        }
        // update stays null if hostOnline failed before assigning it.
        if (update != null) {
            update.withdraw();
        }
    }

    /** Publishes a release whose APK is the app's own resource package built from this tree. */
    static File release(int versionCode) throws Exception {
        // The Android Gradle plugin's test config names the built resource APK under
        // android_resource_apk; that file is copied to stand as the release.
        Properties p = new Properties();
        p.load(new InputStreamReader(CoreHost.class.getResourceAsStream("/com/android/tools/test_config.properties"),
                StandardCharsets.UTF_8));
        // Each call uses a fresh temporary folder; version 5 gives controler-5.apk.
        File apk = new File(Files.createTempDirectory("release").toFile(), "controler-" + versionCode + ".apk");
        Files.copy(new File(p.getProperty("android_resource_apk")).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Publishes a Chinese title ("版本 5" for version 5) and English notes ("Version 5 notes").
        update.publish(versionCode, "版本 " + versionCode, "Version " + versionCode + " notes", apk);
        return apk;
    }

    /** MainActivity as the splash starts it, showing the given tab. */
    static MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Runs what the tab switch posted so the new tab's view is in place before returning.
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers come from network threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Each round idles the looper first so answers posted by network threads are delivered,
        // then tests the condition, then sleeps 20 ms. fail throws, which ends the loop after 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an AssertionError so callers need no checked exception and the
            // test fails.
            throw new AssertionError(e);
        }
    }

    /** Text of the latest toast (the app's toasts use a custom view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has shown; otherwise it reads the message TextView inside the
        // toast's custom view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent nextStarted(Activity a) {
        // Each call removes the intent it returns, so repeated calls walk the queue in order.
        return shadowOf(a).getNextStartedActivity();
    }
}
