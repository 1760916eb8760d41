/*
 * Shows a long, centred toast from a string or a string resource, keeping the last toast in a
 * static field.
 */
package com.solbevia.simomate;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastFactory {
	private static Context context = null;
	/**
	 * Replaced on each call and never cancelled here, so earlier toasts still show.
	 */
	private static Toast toast = null;
	
	public static void showToastById(Context context, int sourceId) {
		showToastByStr(context, context.getString(sourceId));
	}
	
	public static void showToastByStr(Context context, String str){
        toast = Toast
                .makeText(context, str, Toast.LENGTH_LONG);
        // Centres the toast both ways, with an x offset of 1.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 1, 0);
        toast.show();

	}

}
