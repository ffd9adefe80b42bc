/*
 * Base for the tab pages: a FrameLayout that takes the dispatcher singleton on construction and
 * offers empty lifecycle hooks, called by the host and overridden by subclasses. The result
 * callback is set only by the two-argument constructor and stays null otherwise.
 */
package com.calnefen.controler.widget.tab;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

public abstract class BaseTab extends FrameLayout implements TabListener {

    /**
     * Dispatcher singleton that subclasses use for workers, listeners and state flags.
     */
    protected com.calnefen.controler.framework.Dispatcher framework;
    protected ResultCallback listener;

    public BaseTab(Context context) {
        super(context);
        framework = com.calnefen.controler.framework.Dispatcher.getInstance();
    }
    public BaseTab(Context context, ResultCallback listener) {
        super(context);
        this.listener = listener;
        framework = com.calnefen.controler.framework.Dispatcher.getInstance();
    }

    public void onCreate(){
    }
    public void onResume(){
    }
    public void onShow(){
    }
    public void onHide(){
    }
    public void onPause(){
    }
    public void onDestroy(){
    }
    /**
     * Called on back; true lets the host go back as usual. Default answer is always true.
     */
    public boolean onBackPressed(){
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
