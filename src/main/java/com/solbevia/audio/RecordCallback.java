/*
 * Receives each encoded audio frame from AudioRec's recording thread.
 */
package com.solbevia.audio;

public interface RecordCallback
{
	public void onRecordAudio(byte[] data);
}
