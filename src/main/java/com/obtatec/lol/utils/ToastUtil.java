/*
 * Shows error and info messages. On API levels up to KITKAT_WATCH (20) it uses one shared Toast at
 * the top of the screen, red for errors and gray for info. On later levels it uses one shared
 * Snackbar in the activity's contentFragment view, anchored to bottomImage1. The toast keeps the
 * duration, gravity and text size from its first creation, and later calls change only its color
 * and text. So if the first message was an error, later info messages also show for the short
 * duration.
 */
package com.obtatec.lol.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec_itraining_juguang.lol.R;
import com.google.android.material.snackbar.Snackbar;

public class ToastUtil {
	private static Toast toast;
	private static Snackbar snackbar;

	public static void showErrorToast(String cause, Context context) {
		// KITKAT_WATCH is API level 20.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), cause,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, toast.getXOffset(),
						toast.getYOffset());
				toast.getView().setPadding(10, 10, 10, 10);
				toast.getView().setBackgroundColor(Color.RED);
				TextView view;
				// The default toast view is a ViewGroup whose first child is the message TextView.
				view = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
				
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources().getDimensionPixelSize(
								R.dimen.normal_text));
				} else {
					toast.getView().setBackgroundColor(Color.RED);
					toast.setText(cause);
					}
				toast.show();
			} else {
				showSnackbar(cause,context);
				}
		}

	private static void showSnackbar(String message, Context context){
		// A snackbar made in another activity would show in that one's views.
		if (snackbar == null || snackbar.getContext() != context){
			// The context must be an Activity whose layout has contentFragment and bottomImage1.
			// The snackbar shows for the long duration.
			snackbar=Snackbar.make(((Activity)context).findViewById(R.id.contentFragment),message,Snackbar.LENGTH_LONG);
			snackbar.setAnchorView(R.id.bottomImage1);
			} else {
				snackbar.setText(message);
				}
		// The action is set again on every call. Pressing it dismisses and clears the shared
		// snackbar, so the next message builds a new one.
		snackbar.setAction(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snackbar.dismiss();
				snackbar=null;
				}
			});
		snackbar.setActionTextColor(Color.parseColor(""));
		snackbar.setBackgroundTint(Color.parseColor(""));
		snackbar.setTextColor(Color.BLACK);
		snackbar.show();
		}

	public static void showInfoToast(String cause, Context context) {
		// Unlike showErrorToast, any exception here is caught and printed, so a missing view or
		// wrong context does not propagate.
		try {
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH){
				if (toast == null) {
					toast = Toast.makeText(context.getApplicationContext(), cause,Toast.LENGTH_LONG);
					toast.getView().setPadding(10, 10, 10, 10);
					toast.getView().setBackgroundColor(Color.GRAY);
					toast.setGravity(Gravity.TOP, toast.getXOffset(), toast.getYOffset());
					TextView view;
					view = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
					view.setTextColor(Color.WHITE);
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.small_text));
				} else {
					toast.getView().setBackgroundColor(Color.GRAY);
					toast.setText(cause);
				}
				toast.show();
			} else {
				showSnackbar(cause,context);
				}
			} catch (Exception e) {
				e.printStackTrace();
				}
		}
}
