/*
 * Builds the ringing screen's overlay around a SlidingTab that it creates and pins, full width, to
 * its bottom. setActivity then lets the screen show over the keyguard and connects the bar's
 * trigger to the caller's listener.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The incoming-call overlay of the ringing screen. It holds the slide-to-answer bar, which it
 * makes itself at its bottom, so the layout only places the overlay.
 */
public class ScreenLocker extends FrameLayout {

	public SlidingTab slidingTab;

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		slidingTab = new SlidingTab(context);
		addView(slidingTab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * The ringing screen shows over the lock screen, and the bar reports its handles to listener.
	 */
	public void setActivity(Activity activity, SlidingTab.OnTriggerListener listener) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Until this runs the bar has no listener, so a trigger only leaves the handle dropped and
		// reports nothing.
		slidingTab.setOnTriggerListener(listener);
	}
}
