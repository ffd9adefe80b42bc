/*
 * Forwards each call straight to android.util.Log with the same tag, message and throwable, so
 * output goes to logcat rather than a file. Every method first compares the inherited level
 * threshold with the call's Android priority and returns silently when the message is below it;
 * nothing is queued or buffered, so each call logs on the caller's thread.
 */
package com.calnefen.rklogger.core.iml;

import android.util.Log;

import com.calnefen.rklogger.core.Logger;

public class LogcatLogger extends Logger {

    @Override
    public void v(String tag, String msg) {
        // With level at Log.DEBUG (3), VERBOSE (2) fails this test and the call does nothing.
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg, tr);
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, tr);
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if (level <= Log.INFO) {
            Log.i(tag, msg, tr);
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        if (level <= Log.WARN) {
            Log.w(tag, msg, tr);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, tr);
        }
    }

}
