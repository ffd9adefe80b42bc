package com.calnefen.logger.core;

/**
 * description: Constant
 */
public class ConstantUtil {
    /**
     * spacer
     * */
    public static final String SPACE = " ";
    /**
     * slash
     * */
    public static final String SLASH = "/";
    /**
     * dash
     * */
    public static final String DASH = "-";
    /**
     * colon
     * */
    public static final String COLON = ":";
    /**
     * log suffix
     * */
    public static final String LOG_POSTFIX = ".log";
}
