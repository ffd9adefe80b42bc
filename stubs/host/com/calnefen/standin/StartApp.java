/*
 * The start runner: plays the host for one start of the app. It starts the cloud stand-in (with a
 * published release and a boot image) and the device stand-in, turns WiFi on with an SSID, grants
 * the permissions, then launches SplashActivity, lets the countdown run, reaches MainActivity,
 * taps the three tabs and prints what each screen shows (PNG screenshots go to
 * target/screenshots). Run with:
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The name does not end in Test, so a plain `mvn test` skips it.
 */
package com.calnefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnefen.controler.MainActivity;
import com.calnefen.controler.R;
import com.calnefen.controler.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.setProperty("calnefen.broadcast", StandInDevice.HOST);
        System.setProperty("calnefen.broadcast.port", String.valueOf(StandInDevice.DISCOVERY_PORT));
        CloudServer cloud = CloudServer.shared();
        System.setProperty("calnefen.checkLatestVersionUrl", cloud.url() + "app/apk/checkLatestVersion");
        System.setProperty("calnefen.versionMatchUrl", cloud.url() + "app/appApk/versionMatch?appId=1001");
        UpdateApi update = UpdateApi.of(cloud.url());
        update.publish(2, "新版本: 更稳定的连接", "Version 2: steadier connection", appApk());
        System.out.println("cloud stand-in at " + cloud.url());

        StandInDevice device = null;
        try {
            File folder = new File("target/standin-device");
            folder.mkdirs();
            device = new StandInDevice("Living room", folder);
            device.start();
            System.out.println("device stand-in started on " + StandInDevice.HOST);
        } catch (Exception e) {
            System.out.println("device stand-in not started: " + e);
        }

        hostOnline("HomeWiFi");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
            show("splash", splash);
            Intent next = null;
            for (int i = 0; i < 8 && next == null; i++) {
                SystemClock.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
                System.out.println("  countdown: " + text(splash.findViewById(R.id.count_down_text)));
                next = shadowOf(splash).getNextStartedActivity();
            }
            System.out.println("splash started " + (next == null ? "nothing" : next.getComponent().getClassName()));

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
            waitMs(3000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog on MainActivity: " + describe(dialog.getWindow().getDecorView()));
                shot("main-update-dialog", dialog.getWindow().getDecorView());
                dialog.dismiss();
            }
            TabLayout tabs = main.findViewById(R.id.tab_layout);
            String[] names = {"device", "photo", "mine"};
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                waitMs(1500);
                FrameLayout container = main.findViewById(R.id.frame_container);
                View shown = null;
                for (int c = 0; c < container.getChildCount(); c++) {
                    if (container.getChildAt(c).getVisibility() == View.VISIBLE) {
                        shown = container.getChildAt(c);
                    }
                }
                System.out.println("tab " + names[i] + " (" + text(tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_string))
                        + ") shows " + (shown == null ? "nothing" : shown.getClass().getSimpleName() + ": " + describe(shown)));
                show("main-" + names[i], main);
            }
            Intent started;
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                System.out.println("MainActivity started " + started);
            }
        } finally {
            if (device != null) {
                device.stop();
            }
        }
    }

    /** The host's part: WiFi on with an SSID, and the permissions the app asks for granted. */
    private static void hostOnline(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The app's own resource package, built from this tree, served as the released APK. */
    private static File appApk() throws Exception {
        Properties p = new Properties();
        p.load(new java.io.InputStreamReader(StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties"),
                StandardCharsets.UTF_8));
        File built = new File(p.getProperty("android_resource_apk"));
        File dir = new File("target/standin-releases");
        dir.mkdirs();
        File apk = new File(dir, "controler-2.apk");
        java.nio.file.Files.copy(built.toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    private static void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void show(String name, Activity activity) {
        System.out.println(name + ": " + describe(activity.getWindow().getDecorView()));
        shot(name, activity.getWindow().getDecorView());
    }

    /** The texts a person would read on this view, in layout order. */
    private static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.length() == 0 ? "(no text)" : sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    private static String text(View v) {
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    }

    private static void shot(String name, View root) {
        try {
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screenshots");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            System.out.println("no screenshot of " + name + ": " + e);
        }
    }
}
