/*
 * Plays keypad tones on the music stream only while the system dial-pad tone setting is on and the
 * ringer is in normal mode. init() builds an instance whose constructor tries once to create the
 * ToneGenerator. startTone() asks playTone() whether these conditions hold and whether a generator
 * exists. mToneGeneratorLock guards creation and the null check.
 */
package com.solbevia.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

public class PlayKeypadTone {
	private Context mContext;
	private ContentResolver mContentResolver;
	private AudioManager audioManager = null;
	private ToneGenerator mToneGenerator;
	private Object mToneGeneratorLock = new Object();

	private PlayKeypadTone(Context activity) {
		mContext = activity;
		mContentResolver = mContext.getContentResolver();
		mToneGenerator = createToneGenerator(AudioManager.STREAM_MUSIC);
	}

	public static PlayKeypadTone init(Context activity) {
		return new PlayKeypadTone(activity);
	}

	public boolean playTone() {
		if (!isDTMFToneOn()) {
			return false;
		}
		// see if mute (also vibrate mode) mode is in effect.
		if (audioManager == null) {
			audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		int ringerMode = audioManager.getRingerMode();
		// Both silent and vibrate modes suppress the tone.
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return false;
		}
		// play tone if it exists.
		boolean playTone = false;
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
			} else {
				playTone = true;
			}
		}
		return playTone;
	}

	public void startTone(int toneType, int durationMs) {
		if (playTone()) {
			mToneGenerator.startTone(toneType, durationMs);
		}
	}

	public ToneGenerator createToneGenerator(int streamType) {
		synchronized (mToneGeneratorLock) {
			// An existing generator is reused whatever streamType is passed.
			if (mToneGenerator == null) {
				try {
					// Volume 80 on ToneGenerator's 0–100 scale; if creation fails, the field stays
					// null and playTone() always returns false.
					mToneGenerator = new ToneGenerator(streamType, 80);
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}
		return mToneGenerator;
	}

	private boolean isDTMFToneOn() {
		// The default of 1 treats a missing setting as on.
		return Settings.System.getInt(mContentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
	}
}
