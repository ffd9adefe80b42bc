/*
 * Mutable holder for one int mode value, exposed both as a public field and through accessors.
 */
package com.calnefen.camera.model;

public class SelectionMode {

    public int getMode() {
        return value;
    }

    public void setMode(int value) {
        this.value = value;
    }

    public int value;

    public SelectionMode(int value) {
        this.value = value;
    }
}
