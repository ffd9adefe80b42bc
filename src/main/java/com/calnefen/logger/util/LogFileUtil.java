package com.calnefen.logger.util;

import java.io.File;

/**
 * Paths of the logger: where log.conf is found on the class path, and the log directories.
 */
public class LogFileUtil {

    private static final String ASSETS_DIR = "assets";

    public static String getAssetsDir() {
        return ASSETS_DIR;
    }

    public static void makeDirs(String uri) {
        if (uri != null) {
            File dir = new File(uri);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }
}
