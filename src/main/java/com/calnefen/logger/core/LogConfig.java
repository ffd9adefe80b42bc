package com.calnefen.logger.core;

/**
 * The settings read from log.conf: mode (default, mute, file, rolling), level and uri.
 */
public class LogConfig {

    private String mode;
    private String level;
    private String uri;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
