package com.calnefen.support;

import android.content.Context;

import com.calnefen.controler.browser.BrowserActivity;

/**
 * The customer-support chat page. It runs in its own ":web" process (see the manifest), the one
 * ControlerApplication leaves without app setup.
 */
public class SupportBrowser extends BrowserActivity {

    public static void openUrl(Context context, String url) {
        open(context, url, SupportBrowser.class);
    }
}
