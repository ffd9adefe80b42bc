/*
 * Tests the launch path: SplashActivity counts down three seconds before starting MainActivity,
 * asks for storage permission when it is missing and goes on whether it is granted or refused, and
 * opens nothing if left early. MainActivity shows three tabs, and only one of their views is
 * visible at a time in the shared container. CoreHost grants storage before each test, so the
 * permission tests first deny it.
 */
package com.calnefen.controler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnefen.controler.widget.tab.AccountTab;
import com.calnefen.controler.widget.tab.AlbumTab;
import com.calnefen.controler.widget.tab.ControlTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends CoreHost {

    @Test
    public void splashCountsDownToMainWhoseTabsShowTheirScreens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Skip 3", ((TextView) splash.findViewById(R.id.count_down_text)).getText().toString());
        // After two seconds nothing has started; after the third second, MainActivity has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_string)).getText().toString();
        }
        assertArrayEquals(new String[]{"Device", "Photos", "Me"}, titles);
        FrameLayout container = main.findViewById(R.id.frame_container);
        // All tab views live in one container; shown() finds the single visible one.
        assertEquals(ControlTab.class, shown(container).getClass());
        tabs.getTabAt(1).select();
        assertEquals(AlbumTab.class, shown(container).getClass());
        tabs.getTabAt(2).select();
        assertEquals(AccountTab.class, shown(container).getClass());
        tabs.getTabAt(0).select();
        assertEquals(ControlTab.class, shown(container).getClass());
    }

    @Test
    public void splashAsksForStorageBeforeGoingOn() {
        // Storage is denied before the splash is created so that the splash has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Drains every intent started during five seconds; each must be the permission request,
        // proving MainActivity waited.
        for (Intent i; (i = nextStarted(splash)) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Granting goes on to MainActivity at once, without any further looper time.
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashGoesOnWhenStorageIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = nextStarted(splash);
        // Permission-request intents are skipped to reach what started after the refusal.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = nextStarted(splash);
        }
        // A missing start yields null, so the check fails with a clear message instead of a
        // NullPointerException.
        assertEquals(MainActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void splashLeftDuringTheCountdownOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // After back and destroy, five more seconds of looper time must not let the pending
        // countdown start anything.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(controller.get()));
    }

    /** The one tab view the container shows. */
    private static View shown(FrameLayout container) {
        View shown = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // A second visible child fails the test; returns null if no child is visible.
                assertNull("two tabs shown", shown);
                shown = child;
            }
        }
        return shown;
    }
}
