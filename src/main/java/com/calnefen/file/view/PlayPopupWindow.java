/*
 * Bottom sheet of three video actions built on PopupWindow: the constructor inflates the layout,
 * routes all three buttons to onClick, and sizes the window to full width and to the height of its
 * content. onClick hands the tapped view to the listener, whose type is borrowed from
 * SortPopupWindow, so a single handler can tell the buttons apart by id.
 */
package com.calnefen.file.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calnefen.controler.R;

/**
 * Bottom popup with the actions on one video: play on the device, rename, delete. The click goes
 * to the listener, which also dismisses the popup.
 */
public class PlayPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Null until setOnItemClickListener is called; onClick then falls back to dismissing.
     */
    private SortPopupWindow.OnItemClickListener listener;

    public PlayPopupWindow(Activity context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.file_play_popup, null);
        view.findViewById(R.id.play_in_the_moon).setOnClickListener(this);
        view.findViewById(R.id.file_name_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable together with a background let Back or a touch outside
        // close the popup; the transparent drawable supplies that background without painting over
        // the layout.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnItemClickListener(SortPopupWindow.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v);
        } else {
            // Without a listener a tap still closes the popup; with one, closing is left to the
            // listener.
            dismiss();
        }
    }
}
