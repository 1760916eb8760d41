/*
 * A mutable int that a method can fill in for its caller; setValue is package-private, so only the
 * util package moves it.
 */
package com.solbevia.stack.util;

/**
 * A running offset. StackReader leaves in it the offset just past the field it read.
 */
public class StackInteger {
	private int mValue;

	public StackInteger(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	void setValue(int value) {
		mValue = value;
	}
}
