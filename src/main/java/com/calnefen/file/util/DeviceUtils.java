package com.calnefen.file.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Navigation bar facts for the screen an activity is shown on.
 */
public class DeviceUtils {
    private final Activity activity;

    public DeviceUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the real display is larger than the area given to the app, which is the space the
     * soft navigation bar takes.
     */
    public boolean hasNavigationBar() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics shown = new DisplayMetrics();
        display.getMetrics(shown);
        return real.heightPixels > shown.heightPixels || real.widthPixels > shown.widthPixels;
    }

    public int getNavigationBarHeight() {
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
