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

    public static void setup(Activity activity) {
        setupWindow(activity);
    }

    public static void init(Activity activity) {
        setupWindow(activity);
    }

    public static void initWindow(Activity activity) {
        setupWindow(activity);
    }

    public static void applyWindowStyle(Activity activity) {
        setupWindow(activity);
    }

    /*********** tracking for exitApp ***********/

    public static void addActivity(Activity activity) {
        if (ControlerApplication.instance != null) {
            ControlerApplication.instance.addActivity(activity);
        }
    }

    public static void setupActivity(Activity activity) {
        addActivity(activity);
    }

    public static void attach(Activity activity) {
        addActivity(activity);
    }

    public static void register(Activity activity) {
        addActivity(activity);
    }

    public static void setupTitleBar(Activity activity) {
        addActivity(activity);
    }

    public static void initLayout(Activity activity) {
        addActivity(activity);
    }

    public static void applyStatusBarColor(Activity activity) {
        addActivity(activity);
    }
}
