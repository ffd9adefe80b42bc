/*
 * All ten level methods have empty bodies and ignore the inherited threshold, so this logger drops
 * every message, with or without a throwable.
 */
package com.calnefen.logger.core.iml;

import com.calnefen.logger.core.Logger;

/**
 * no effect logger to handle logs
 */
public class MuteLogger extends Logger {
    @Override
    public void v(String tag, String msg) {
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
    }

    @Override
    public void i(String tag, String msg) {
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
    }

    @Override
    public void w(String tag, String msg) {
    }

    @Override
    public void w(String tag, String msg, Throwable e) {
    }

    @Override
    public void e(String tag, String msg) {
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
    }
}
