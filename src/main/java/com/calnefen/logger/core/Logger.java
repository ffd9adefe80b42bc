package com.calnefen.logger.core;

import android.util.Log;

/**
 * Base of the loggers. level is the lowest android.util.Log priority (2 verbose .. 6 error) that
 * gets written; uri is the file a file logger writes to.
 */
public abstract class Logger {

    protected int level = Log.VERBOSE;
    protected String uri;
    private int pid;
    private String appName;

    public Logger() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Takes the level as written in log.conf: a priority number (2..6) or its letter or name
     * (v/d/i/w/e, verbose/debug/info/warn/error). A null level keeps the current one.
     */
    public void setLevel(String level) {
        if (level == null || level.trim().isEmpty()) {
            return;
        }
        String value = level.trim().toUpperCase();
        if (Character.isDigit(value.charAt(0))) {
            this.level = Integer.parseInt(value);
            return;
        }
        switch (value.charAt(0)) {
            case 'V':
                this.level = Log.VERBOSE;
                break;
            case 'D':
                this.level = Log.DEBUG;
                break;
            case 'I':
                this.level = Log.INFO;
                break;
            case 'W':
                this.level = Log.WARN;
                break;
            case 'E':
                this.level = Log.ERROR;
                break;
            default:
                throw new IllegalArgumentException("Unknown log level " + level);
        }
    }

    public abstract void v(String tag, String msg);

    public abstract void v(String tag, String msg, Throwable e);

    public abstract void d(String tag, String msg);

    public abstract void d(String tag, String msg, Throwable e);

    public abstract void i(String tag, String msg);

    public abstract void i(String tag, String msg, Throwable e);

    public abstract void w(String tag, String msg);

    public abstract void w(String tag, String msg, Throwable e);

    public abstract void e(String tag, String msg);

    public abstract void e(String tag, String msg, Throwable e);
}
