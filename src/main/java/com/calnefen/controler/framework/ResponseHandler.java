/*
 * A callback pair: Router.route calls onSuccess, and network requests call onFinish.
 */
package com.calnefen.controler.framework;

public interface ResponseHandler {
    void onSuccess(DataBridge data);

    void onFinish(DataBridge data);
}
