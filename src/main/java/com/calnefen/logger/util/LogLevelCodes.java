package com.calnefen.logger.util;

import android.util.Log;

/**
 * The letter written in a log line for an android.util.Log priority.
 */
public class LogLevelCodes {

    public static char levelChar(int level) {
        switch (level) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            default:
                return 'A';
        }
    }
}
