/*
 * Creates one controller per class on first use and caches it in a concurrent map. route passes
 * the bridge to the controller's onSuccess, and routeFinish passes it to onFinish. A null class or
 * null data throws before any lookup.
 */
package com.calnefen.controler.framework;

import com.calnefen.rklogger.core.Log;

import java.util.concurrent.ConcurrentHashMap;

public class Router {
    private ConcurrentHashMap<Class, BaseController> handlers = new ConcurrentHashMap<>(10);

    public void route(Class clazz, DataBridge data) {
        if (clazz == null || data == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseController handler = handlers.get(clazz);
        if (handler == null) {
            try {
                // newInstance needs a public no-argument constructor. That failure, or a class
                // that is not a BaseController, is logged and rethrown as IllegalStateException.
                handler = (BaseController) clazz.newInstance();
                handlers.put(clazz, handler);
            } catch (Exception e) {
                Log.e("ServletController", e.getMessage());
                throw new IllegalStateException("can't create " + clazz.getName(), e);
            }
        }
        handler.onSuccess(data);
    }

    public void routeFinish(Class clazz, DataBridge data) {
        if (clazz == null || data == null) {
            throw new RuntimeException("clazz and data can not be null!");
        }
        BaseController handler = handlers.get(clazz);
        if (handler == null) {
            try {
                handler = (BaseController) clazz.newInstance();
                handlers.put(clazz, handler);
            } catch (Exception e) {
                Log.e("ServletController", e.getMessage());
                throw new IllegalStateException("can't create " + clazz.getName(), e);
            }
        }
        handler.onFinish(data);

    }
}
