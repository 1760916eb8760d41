/*
 * Lets a settings screen see which dialog button was pressed without subclassing: the platform
 * preference handles the click first, and then the listener gets it.
 */
package com.solbevia.simomate;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

/**
 * The dialog preference of the settings screens. Every button click of its dialog (an AlertDialog)
 * is handed on with the raw "which" to the listener set by setOnClickListener.
 */
public class DialogPreference extends android.preference.DialogPreference {

	private DialogInterface.OnClickListener mOnClickListener = null;

	public DialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// With no listener set, the preference behaves like the platform one.
		if (mOnClickListener != null) {
			mOnClickListener.onClick(dialog, which);
		}
	}
}
