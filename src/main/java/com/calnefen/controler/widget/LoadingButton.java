/*
 * Provides a clickable compound view inflated from a layout that shows a text label, an optional
 * icon, or a progress spinner in the label's place. showLoading swaps in the spinner and blocks
 * clicks until showContent brings the label back. The setContentText methods show the label and
 * hide the spinner. A listener set through setProxyOnClickListener runs only when a network
 * connection is reported; otherwise a no-network toast is shown instead.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.controler.R;
import com.calnefen.controler.util.NetworkUtils;

public class LoadingButton extends RelativeLayout {


    private TextView contentText;
    private ImageView iconImage;
    private ProgressBar loadingBar;

    public LoadingButton(Context context) {
        // Delegating first means the layout is inflated and the child views are found before
        // clicking is enabled.
        this(context, null);
        setClickable(true);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children directly to this
        // RelativeLayout, so the lookups below search them.
        inflate(context, R.layout.loading_button_layout, this);
        contentText = (TextView) findViewById(R.id.content_view);
        iconImage = (ImageView) findViewById(R.id.icon_img);
        loadingBar = (ProgressBar) findViewById(R.id.loading_view);
    }

    /**
     * Setting text also hides the spinner but leaves the icon visibility as it was.
     */
    public void setContentText(String text) {
        contentText.setText(text);
        contentText.setVisibility(VISIBLE);
        loadingBar.setVisibility(GONE);
    }

    public void setContentText(int id) {
        contentText.setText(id);
        contentText.setVisibility(VISIBLE);
        loadingBar.setVisibility(GONE);
    }

    public void setContentImg(Drawable drawable) {
        iconImage.setImageDrawable(drawable);
        iconImage.setVisibility(VISIBLE);
    }

    public void setContentImg(int id) {
        iconImage.setImageResource(id);
        iconImage.setVisibility(VISIBLE);
    }

    public void startLoading() {
        loadingBar.setVisibility(VISIBLE);
        iconImage.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the label's layout space while the spinner is shown.
        contentText.setVisibility(INVISIBLE);
        // Once the view is not clickable, taps no longer trigger the click listener until
        // stopLoading makes it clickable again.
        setClickable(false);
    }

    public void stopLoading() {
        loadingBar.setVisibility(GONE);
        // Unlike setContentText, this also hides the icon.
        iconImage.setVisibility(GONE);
        contentText.setVisibility(VISIBLE);
        setClickable(true);
    }

    public void setProxyOnClickListener(OnClickListener listener) {
        // super is called so the stored listener is the wrapper. A later plain setOnClickListener
        // call would replace it and skip the network check.
        super.setOnClickListener(new ProxyClickListener(listener));
    }

    class ProxyClickListener implements OnClickListener {
        public OnClickListener listener;

        public ProxyClickListener(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // When offline the wrapped listener is never called. When online, a null listener is
            // simply skipped.
            if (!NetworkUtils.isNetworkConnected(v.getContext())) {
                ToastHelper.createToastWithResId(v.getContext(), R.string.no_network, Toast.LENGTH_LONG).show();
            } else if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
