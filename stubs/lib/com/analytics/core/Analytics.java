/*
 * Stand-in for the analytics SDK, which no registry serves. Every analytics name in the app
 * points here. It sends nothing anywhere: events and pages only go to logcat when debug mode is on.
 */
package com.analytics.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Analytics {

    private static final String TAG = "Analytics";
    private static volatile boolean debugMode;

    private Analytics() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Uploading is never done by this stand-in, whatever is asked. */
    public static void setUploadEnabled(boolean enabled) {
    }

    public static void onEvent(Context context, String event) {
        record(event, null);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        record(event, params);
    }

    public static void onEvent(Context context, String event, String value) {
        record(event, value);
    }

    private static void record(String event, Object detail) {
        if (debugMode) {
            Log.d(TAG, "event " + event + (detail == null ? "" : " " + detail));
        }
    }

    public static void onPageStart(String page) {
        if (debugMode) {
            Log.d(TAG, "page start " + page);
        }
    }

    public static void onPageEnd(String page) {
        if (debugMode) {
            Log.d(TAG, "page end " + page);
        }
    }

    public static void onExit(Context context) {
    }
}
