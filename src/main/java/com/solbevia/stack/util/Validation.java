/*
 * Holds a format check for dialled strings.
 */
package com.solbevia.stack.util;

public class Validation {

	/**
	 * A USSD code such as *100# or *130*1#: starts with * or #, then digits, * and #, and ends
	 * with #.
	 */
	public static boolean isUSSD(String number) {
		// The pattern needs at least two characters, so a lone # fails, and number must not be
		// null.
		return number.matches("[*#][0-9*#]*#");
	}
}
