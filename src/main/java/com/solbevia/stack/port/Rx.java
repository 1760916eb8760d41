/*
 * Callback contract for receiving decoded command frames and raw audio frames.
 */
package com.solbevia.stack.port;

public abstract interface Rx
{
	public abstract void processFrame(short port, int cmd, byte[] data);

	public abstract void processAudioFrame(byte[] data);
}
