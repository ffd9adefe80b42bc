/*
 * Declares ResultCallback, through which a tab reports an integer state to its host.
 */
package com.calnefen.controler.widget.tab;

public interface TabListener {
    public interface ResultCallback{
        public void onResult(int state);
    }
}
