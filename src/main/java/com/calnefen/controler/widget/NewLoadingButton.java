/*
 * Provides a clickable compound view inflated from new_loading_btn_layout, holding a text label,
 * an icon and a progress view. The setters show the label or icon, and setting text also hides the
 * progress view; nothing in this class makes the progress view visible. A listener set through
 * setProxyOnClickListener is wrapped so it runs only when a network connection is reported, with a
 * no-network toast shown otherwise.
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

public class NewLoadingButton extends RelativeLayout {


    private TextView contentText;
    private ImageView iconImage;
    private ProgressBar loadingBar;

    public NewLoadingButton(Context context) {
        // The two-argument constructor inflates the layout first, so the children exist before
        // clicking is enabled.
        this(context, null);
        setClickable(true);
    }

    public NewLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root adds the inflated children directly to this layout, which is
        // what the lookups below rely on.
        inflate(context, R.layout.new_loading_btn_layout, this);
        contentText = (TextView) findViewById(R.id.content_view);
        iconImage = (ImageView) findViewById(R.id.icon_img);
        loadingBar = (ProgressBar) findViewById(R.id.loading_view);
    }

    public void setContentText(String text) {
        contentText.setText(text);
        contentText.setVisibility(VISIBLE);
        loadingBar.setVisibility(GONE);
    }

    /**
     * Takes a string resource id, not a literal number; like the String version, it also hides the
     * progress view.
     */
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

    public void setProxyOnClickListener(OnClickListener listener) {
        // Uses super so the wrapper is what the view stores; calling setOnClickListener directly
        // later would drop the network check.
        super.setOnClickListener(new ProxyClickListener(listener));
    }

    class ProxyClickListener implements OnClickListener {
        public OnClickListener listener;

        public ProxyClickListener(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // With no connection only the toast appears. When connected, a null listener does
            // nothing.
            if (!NetworkUtils.isNetworkConnected(v.getContext())) {
                ToastHelper.createToastWithResId(v.getContext(), R.string.no_network, Toast.LENGTH_LONG).show();
            } else if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
