/*
 * Carries no message or cause; its type alone tells the caller that the dial was refused.
 */
package com.solbevia.stack.util;

/**
 * Thrown by PortManager.dialCall when both call slots are in use.
 */
public class CallException extends Exception {
	public CallException() {
		super();
	}
}
