/*
 * Builds, but does not show, a spinner-style progress dialog for long steps of the app.
 */
package com.solbevia.simomate;

import android.app.ProgressDialog;
import android.content.Context;

public class SimoProgressDialogFactory {

	/**
	 * Builds an indeterminate progress dialog; the caller sets cancelable and shows it. The title
	 * may be null.
	 */
	public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Indeterminate means no percentage is ever set; the dialog only shows that work is going
		// on.
		dialog.setIndeterminate(true);
		return dialog;
	}

}
