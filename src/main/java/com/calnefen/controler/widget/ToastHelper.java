/*
 * Builds toasts that use custom_toast_layout, with the message TextView filled from either a
 * String or a string resource id. Both makeText overloads and makeTextRes only forward to the two
 * builders. A null context returns null instead of a toast, so callers that chain .show() must
 * pass a real context.
 */
package com.calnefen.controler.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.controler.R;

public class ToastHelper {

	public static Toast createToastWithResId(Context context, int resId, int duration){
		if (null == context) {
			return null;
		}
		// Uses the Toast constructor plus setView instead of Toast.makeText, so the toast shows
		// the custom layout and not the platform default.
		Toast retToast = new Toast(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.custom_toast_layout, null);
		TextView mTextView = (TextView) view.findViewById(R.id.message);
		// setText(int) resolves the id as a string resource, so resId must name a string.
		mTextView.setText(resId);
		retToast.setView(view);
		retToast.setDuration(duration);
		
		return retToast;
	}
	
	
	public static Toast createToastWithText(Context context, String msg, int duration){
		if (null == context) {
			return null;
		}
		Toast retToast = new Toast(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.custom_toast_layout, null);
		TextView mTextView = (TextView) view.findViewById(R.id.message);
		mTextView.setText(msg);
		retToast.setView(view);
		retToast.setDuration(duration);
		
		return retToast;
	}

	public static Toast makeText(Context context, String msg, int duration){
		return createToastWithText(context, msg, duration);
	}

	public static Toast makeText(Context context, int resId, int duration){
		return createToastWithResId(context, resId, duration);
	}

	/**
	 * Same result as makeText(Context, int, int).
	 */
	public static Toast makeTextRes(Context context, int resId, int duration){
		return createToastWithResId(context, resId, duration);
	}
}
