/*
 * Shows short messages to the user: a short toast, or a dialog that back or an outside tap cannot
 * dismiss and whose one button finishes the given activity.
 */
package com.dh.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DHUIHelper {

	public static void ShowToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** A dialog with the message; its button closes the activity. */
	public static void showConnectionFailed(final Activity activity, String msg) {
		new AlertDialog.Builder(activity)
				.setTitle("Connection Failed")
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishing here is the dialog's only way out, since setCancelable(false)
						// blocks back and outside taps.
						activity.finish();
					}
				})
				.show();
	}
}
