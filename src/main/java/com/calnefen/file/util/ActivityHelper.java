package com.calnefen.file.util;

import android.app.Activity;
import android.view.Window;

import com.calnefen.controler.ControlerApplication;

/**
 * Screen setup shared by the activities, called before setContentView. Each screen calls one
 * window method (no title bar) and one tracking method (joins the list that
 * ControlerApplication.exitApp finishes; BaseActivity.onDestroy takes it out again).
 */
public class ActivityHelper {

    /*********** window: no title bar ***********/

    public static void setupWindow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /*********** tracking for exitApp ***********/

    public static void addActivity(Activity activity) {
        if (ControlerApplication.instance != null) {
            ControlerApplication.instance.addActivity(activity);
        }
    }
}
