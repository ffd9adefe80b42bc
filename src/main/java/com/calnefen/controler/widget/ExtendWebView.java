/*
 * Overlays a thin horizontal progress bar on a WebView and shows page-load progress in it, hiding
 * the bar once loading reaches 100. The two-argument constructor builds the bar, adds it as a
 * child and installs the chrome client that drives it. onScrollChanged moves the bar with the
 * scroll offset so it stays at the top of the visible area. The one-argument constructor goes
 * through it, so every instance has the bar, the client and JavaScript.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.calnefen.controler.R;

public class ExtendWebView extends WebView {
    private static final String TAG = ExtendWebView.class.getSimpleName();

    private ProgressBar progressBar;

    public ExtendWebView(Context context) {
        this(context, null);
    }

    public ExtendWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar =new ProgressBar(context,null, android.R.attr.progressBarStyleHorizontal);
        // The bar spans the full width, is 6 pixels tall and starts at (0,0). AbsoluteLayout
        // params are used because WebView places its children by absolute x/y position.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, 6, 0, 0);
        progressBar.setLayoutParams(params);
        Drawable drawable = getResources().getDrawable(R.drawable.webview_progress);
        progressBar.setProgressDrawable(drawable);
        addView(progressBar);
        setWebChromeClient(new ProgressChromeClient());

        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar
                .getLayoutParams();
        // Children of a WebView are positioned in content coordinates, so copying the scroll
        // offset into x/y keeps the bar at the visible top-left while the page scrolls.
        lp.x = l;
        lp.y = t;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value makes it visible again if it was hidden,
            // so a later page load shows the bar once more.
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE)
                    progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
