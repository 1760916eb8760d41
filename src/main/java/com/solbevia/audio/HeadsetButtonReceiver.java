/*
 * Forwards headset hook and play/pause key presses to the service registered through setService.
 * When the service reports that it handled the press, the broadcast is stopped from going any
 * further.
 */
package com.solbevia.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.solbevia.simomate.SimoMateService;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "HeadsetButtonReceiver";

	/**
	 * Shared by every receiver instance; while it is null, every broadcast is ignored.
	 */
	private static SimoMateService sService = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (sService != null) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) {
					// Only key-down counts, so one press is handled once rather than for both down
					// and up.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							if (sService.handleHeadsetButtonPressed()) {
								abortBroadcast();
							}
							break;
						}
					}
				}
			}
		}
	}

	public static void setService(SimoMateService s) {
		sService = s;
	}
}
