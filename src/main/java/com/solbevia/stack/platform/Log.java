/*
 * Sends every message to the platform log: log and logf at debug level, print and printf at info
 * level, and log16 builds a hex dump on top of log.
 */
package com.solbevia.stack.platform;

/**
 * The stack's log, on the platform log under the tag "Stack". The f variants take String.format
 * patterns. It keeps no state, so any thread may call it.
 */
public class Log {
	private static final String TAG = "Stack";

	public static void log(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void logf(String format, Object... args) {
		log(String.format(format, args));
	}

	public static void print(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void printf(String format, Object... args) {
		print(String.format(format, args));
	}

	/**
	 * The prefix, then every byte of data in hex.
	 */
	public static void log16(String prefix, byte[] data) {
		StringBuilder str = new StringBuilder(prefix);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff keeps negative bytes to two digits: prefix "rx " with bytes 1 and
			// -1 gives "rx 01 ff ", with a trailing space.
			str.append(String.format("%02x ", data[i] & 0xff));
		}
		log(str.toString());
	}
}
