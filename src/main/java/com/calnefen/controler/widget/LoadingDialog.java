/*
 * Shows a dialog of only its own layout on a fully transparent window, because ColorDrawable(0)
 * has zero alpha. Touches outside do not close it, and setMessage returns the dialog so calls can
 * be chained, as in setMessage(text).show().
 */
package com.calnefen.controler.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.calnefen.controler.R;

public class LoadingDialog extends Dialog {

	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.loading_dialog_layout);

		messageView = (TextView) this.findViewById(R.id.tv_text);

		setCanceledOnTouchOutside(false);
	}

	public LoadingDialog setMessage(String msg) {
		messageView.setText(msg);
		return this;
	}
}
