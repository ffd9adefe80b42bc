/*
 * Bottom popup listing three sort orders. The constructor marks the view matching sortMode as
 * selected, so its layout can style the current choice, and routes all three to onClick.
 * OnItemClickListener is declared here and also used by PlayPopupWindow; the tapped view is passed
 * on so the handler can tell the options apart by id.
 */
package com.calnefen.file.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnefen.controler.R;

/**
 * Bottom popup with the three sort choices; the current mode (0 time, 1 name, 2 size) is shown
 * selected. The click goes to the listener, which also dismisses the popup.
 */
public class SortPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private OnItemClickListener listener;

    public SortPopupWindow(Activity context, int sortMode) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.file_sort_popup, null);
        TextView timeSort = (TextView) view.findViewById(R.id.time_sort);
        TextView nameSort = (TextView) view.findViewById(R.id.file_name_sort);
        TextView sizeSort = (TextView) view.findViewById(R.id.size_sort);
        // setSelected drives each view's selected state; a sortMode outside 0..2 leaves none of
        // them selected.
        timeSort.setSelected(sortMode == 0);
        nameSort.setSelected(sortMode == 1);
        sizeSort.setSelected(sortMode == 2);
        timeSort.setOnClickListener(this);
        nameSort.setOnClickListener(this);
        sizeSort.setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener a tap only closes the popup; with one, closing is left to the listener.
        if (listener != null) {
            listener.onItemClick(v);
        } else {
            dismiss();
        }
    }
}
