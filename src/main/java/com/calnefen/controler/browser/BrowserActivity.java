/*
 * Shows the page named in the "url" extra in an ExtendWebView. open builds the intent for this
 * screen or a subclass, and adds the new-task flag when the context is not an Activity. The
 * WebViewClient loads followed links in the same view and copies each finished page's title into
 * the title bar. Back steps through the page history before leaving.
 */
package com.calnefen.controler.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;
import com.calnefen.controler.widget.BaseActivity;
import com.calnefen.controler.widget.ExtendWebView;

/**
 * Shows a web page (shop, manuals, agreements) in an ExtendWebView with its progress bar; links
 * stay inside the page, back goes back in the page history first.
 */
public class BrowserActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";

    protected ExtendWebView webView;
    private TextView titleView;

    public static void openUrl(Context context, String url) {
        open(context, url, BrowserActivity.class);
    }

    protected static void open(Context context, String url, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
            // an Activity, such as a service or the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setStatusBar(this, true, R.color.white);
        setContentView(R.layout.browser_activity);
        titleView = (TextView) findViewById(R.id.titlebar_title);
        ((ImageView) findViewById(R.id.titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (ExtendWebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this view
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title bar stays as the layout set it until the first page finishes loading.
                titleView.setText(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }
}
