/*
 * Sends each message straight to the Android system log through the matching android.util.Log
 * call, on the calling thread, with the same tag, message and throwable. Each method first checks
 * the inherited threshold, so a message is passed on only when level is at or below that method's
 * priority.
 */
package com.calnefen.logger.core.iml;

import android.util.Log;

import com.calnefen.logger.core.Logger;

public class LogcatLogger extends Logger {
    @Override
    public void v(String tag, String msg) {
        // With level at Log.WARN (5), v, d and i return without logging while w and e reach Log;
        // every method below follows the same check.
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg, e);
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, e);
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        if (level <= Log.INFO) {
            Log.i(tag, msg, e);
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
        if (level <= Log.WARN) {
            Log.w(tag, msg, e);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, e);
        }
    }
}
