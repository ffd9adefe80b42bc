/*
 * Base for worker modules; the constructor rejects a null Dispatcher, so every module can reach
 * it.
 */
package com.calnefen.controler.framework;

public abstract class BaseModule {
    protected Dispatcher dispatcher;

    public BaseModule(Dispatcher dispatcher) {
        if (dispatcher == null) {
            throw new RuntimeException("The context can not be null!1");
        }
        this.dispatcher = dispatcher;
    }
}
