package com.calnefen.controler.widget;

import android.app.Activity;
import android.os.Bundle;

import com.calnefen.controler.ControlerApplication;
import com.calnefen.controler.framework.Dispatcher;

/**
 * Base of every screen: gives access to the dispatcher (under the names the screens use) and
 * keeps ControlerApplication.currentActivity pointing at the screen in front.
 */
public class BaseActivity extends Activity {

    protected Dispatcher appManager = Dispatcher.getInstance();
    protected Dispatcher accountProvider = appManager;
    protected Dispatcher services = appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ControlerApplication.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlerApplication.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ControlerApplication.currentActivity == this) {
            ControlerApplication.currentActivity = null;
        }
        if (ControlerApplication.instance != null) {
            ControlerApplication.instance.removeActivity(this);
        }
    }
}
