/*
 * Discards every log call: all ten overrides have empty bodies, so no level check runs and nothing
 * is written anywhere, throwables included.
 */
package com.calnefen.rklogger.core.iml;

import com.calnefen.rklogger.core.Logger;

public class MuteLogger extends Logger {

    /**
     * Swapping this class in for another Logger silences output without changing the calling code.
     */
    @Override
    public void v(String tag, String msg) {

    }

    @Override
    public void v(String tag, String msg, Throwable tr) {

    }

    @Override
    public void d(String tag, String msg) {

    }

    @Override
    public void d(String tag, String msg, Throwable tr) {

    }

    @Override
    public void i(String tag, String msg) {

    }

    @Override
    public void i(String tag, String msg, Throwable tr) {

    }

    @Override
    public void w(String tag, String msg) {

    }

    @Override
    public void w(String tag, String msg, Throwable tr) {

    }

    @Override
    public void e(String tag, String msg) {

    }

    @Override
    public void e(String tag, String msg, Throwable tr) {

    }

}
