/*
 * Base for routed controllers: each one holds the shared Dispatcher and server URLs read from
 * system properties, with baseUrl starting at the release value.
 */
package com.calnefen.controler.framework;

public abstract class BaseController implements ResponseHandler {
    protected String debugUrl = System.getProperty("calnefen.debugUrl", "http://10.11.1.101:8081/");

    protected String releaseUrl = System.getProperty("calnefen.releaseUrl", "https://u.service.example:8443/");
    protected String baseUrl = releaseUrl;

    protected Dispatcher dispatcher;


    public BaseController() {
        this.dispatcher = Dispatcher.getInstance();
    }

}
