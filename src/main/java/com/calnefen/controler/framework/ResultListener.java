/*
 * Receives only dispatched results whose request code matches its own.
 */
package com.calnefen.controler.framework;

public interface ResultListener {
    int getRequestCode();

    void onEvent(DataBridge data);
}
