/*
 * Static front for app logging: every call asks LoggerFactory for the current logger. When none
 * comes back, the same tag, message and throwable go to android.util.Log at the matching priority.
 * Because the lookup is repeated on each call, a setup that starts working later is picked up
 * without a restart.
 */
package com.calnefen.rklogger.core;

import com.calnefen.logger.core.Logger;
import com.calnefen.logger.core.LoggerFactory;

/**
 * The app's log calls. Each one goes to the logger that log.conf chooses (logcat, mute, file or
 * rolling files, see com.calnefen.logger). While no logger can be made (no mode in log.conf, or
 * the setup fails; it is tried again on the next call) lines go to logcat.
 */
public final class Log {

    /**
     * Set once the first setup failure has been reported, so later failures in the same process do
     * not repeat the warning.
     */
    private static volatile boolean warned;

    private Log() {
    }

    private static Logger logger() {
        try {
            return LoggerFactory.getLogger();
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                android.util.Log.w("rklogger", "logger setup failed, writing to logcat", e);
            }
            return null;
        }
    }

    /**
     * Loggers always receive a string: a null message is written as the text null.
     */
    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        Logger l = logger();
        // Every method below follows this pattern: one lookup, then either the chosen logger or
        // logcat at the same priority.
        if (l != null) l.v(tag, text(msg)); else android.util.Log.v(tag, text(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        Logger l = logger();
        if (l != null) l.v(tag, text(msg), tr); else android.util.Log.v(tag, text(msg), tr);
    }

    public static void d(String tag, String msg) {
        Logger l = logger();
        if (l != null) l.d(tag, text(msg)); else android.util.Log.d(tag, text(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Logger l = logger();
        if (l != null) l.d(tag, text(msg), tr); else android.util.Log.d(tag, text(msg), tr);
    }

    public static void i(String tag, String msg) {
        Logger l = logger();
        if (l != null) l.i(tag, text(msg)); else android.util.Log.i(tag, text(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Logger l = logger();
        if (l != null) l.i(tag, text(msg), tr); else android.util.Log.i(tag, text(msg), tr);
    }

    public static void w(String tag, String msg) {
        Logger l = logger();
        if (l != null) l.w(tag, text(msg)); else android.util.Log.w(tag, text(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Logger l = logger();
        if (l != null) l.w(tag, text(msg), tr); else android.util.Log.w(tag, text(msg), tr);
    }

    public static void e(String tag, String msg) {
        Logger l = logger();
        if (l != null) l.e(tag, text(msg)); else android.util.Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Logger l = logger();
        if (l != null) l.e(tag, text(msg), tr); else android.util.Log.e(tag, text(msg), tr);
    }
}
