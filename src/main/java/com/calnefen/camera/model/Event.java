/*
 * Pairs an int type tag with any payload object; the event bus routes on both, and the no-argument
 * form leaves type 0 and payload null.
 */
package com.calnefen.camera.model;

public class Event {
    private int type;
    private Object payload;

    public Event() {
    }

    public Event(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
