/*
 * Gathers the version test and the fixed audio and Bluetooth choices that differ by platform in
 * one place.
 */
package com.solbevia.stack.util;

import android.media.AudioManager;
import android.os.Build;

/**
 * What differs between Android versions and devices.
 */
public class Compatibility {

	public static boolean isCompatible(int apiLevel) {
		// True when the running version is at or above apiLevel; on API 28, a check for P (28)
		// passes.
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * The stream call audio plays on (AudioPlay), held solo during a call.
	 */
	public static int getInCallStream() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	/**
	 * Whether the AMR encoder's echo mode is on in calls. Call audio is recorded from the plain
	 * microphone source, which gets no echo canceller from the platform, so it is on everywhere.
	 */
	public static boolean shouldUseEchoMode() {
		return true;
	}

	/**
	 * Whether a box other than the last one connected is reached through the SPP service record
	 * first, before the reflective insecure channel. From Android 9 the platform restricts such
	 * hidden methods, so there the public service-record socket goes first.
	 */
	public static boolean shouldChangeConnectForBluetooth() {
		return isCompatible(Build.VERSION_CODES.P);
	}
}
