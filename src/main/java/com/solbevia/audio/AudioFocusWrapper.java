/*
 * Keeps one shared instance that asks the platform AudioManager for transient focus on the voice
 * call stream and later gives it back. init must run before focus or unFocus, since both use the
 * manager it stores.
 */
package com.solbevia.audio;

import android.media.AudioManager;

import com.solbevia.simomate.SimoMateService;

/**
 * Holds transient audio focus on the voice call stream while a GMate call rings or talks.
 */
public class AudioFocusWrapper {

	private static AudioFocusWrapper instance;

	private AudioManager audioManager;

	// Other players pause or duck on their own; the call itself ignores focus changes.
	private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	public static AudioFocusWrapper getInstance() {
		if (instance == null) {
			instance = new AudioFocusWrapper();
		}
		return instance;
	}

	public void init(SimoMateService aService, AudioManager aAudioManager) {
		audioManager = aAudioManager;
	}

	public void focus() {
		audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	public void unFocus() {
		// Passes the same listener object as focus, because the platform matches an abandon to its
		// request by that listener.
		audioManager.abandonAudioFocus(focusChangeListener);
	}
}
