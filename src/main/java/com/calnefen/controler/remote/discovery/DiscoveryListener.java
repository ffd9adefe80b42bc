/*
 * Receives discovery events as an integer code plus an optional payload object.
 */
package com.calnefen.controler.remote.discovery;

public interface DiscoveryListener {
    void onEvent(int code, Object obj);
}
