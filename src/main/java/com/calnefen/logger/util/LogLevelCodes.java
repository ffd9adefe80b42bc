package com.calnefen.logger.util;

/**
 * The letter written in a log line for an android.util.Log priority.
 */
public class LogLevelCodes {

    public static char levelChar(int level) {
        switch (level) {
            case 2:
                return 'V';
            case 3:
                return 'D';
            case 4:
                return 'I';
            case 5:
                return 'W';
            case 6:
                return 'E';
            default:
                return 'A';
        }
    }
}
