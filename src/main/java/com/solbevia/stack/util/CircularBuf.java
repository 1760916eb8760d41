/*
 * Stores a byte stream in a fixed array. WriteData appends at the end of the unread run, and
 * AdvanceReadPos consumes from its start. Reads either copy the run out or use RawData and ReadPos
 * directly.
 */
package com.solbevia.stack.util;

/**
 * The receive ring of StackRxTx. Unread bytes start at ReadPos() in RawData() and may wrap past
 * its end (isReadTwoRegion), in which case ReadData() gives them in one piece. The caller
 * synchronizes.
 */
public class CircularBuf {
	private byte[] mBuf;
	private int mReadPos = 0;
	private int mLength = 0;

	public CircularBuf(int capacity) {
		mBuf = new byte[capacity];
	}

	public void Reset() {
		mReadPos = 0;
		mLength = 0;
	}

	/**
	 * Appends data. When the ring is full the oldest unread bytes give way, so the stream can
	 * get back in step.
	 */
	public void WriteData(byte[] data) {
		// Only the last capacity bytes of an oversized write are kept. With capacity 8, 7 bytes
		// unread and 3 new bytes, the 2 oldest are dropped first.
		int len = Math.min(data.length, mBuf.length);
		int src = data.length - len;
		if (mLength + len > mBuf.length) {
			AdvanceReadPos(mLength + len - mBuf.length);
		}
		int writePos = (mReadPos + mLength) % mBuf.length;
		int first = Math.min(len, mBuf.length - writePos);
		System.arraycopy(data, src, mBuf, writePos, first);
		System.arraycopy(data, src + first, mBuf, 0, len - first);
		mLength += len;
	}

	public boolean isReadTwoRegion() {
		// With capacity 8, position 6 and 4 bytes unread, 6 plus 4 is 10, which is past 8, so the
		// run wraps to the start of the array.
		return mReadPos + mLength > mBuf.length;
	}

	/**
	 * A copy of the unread bytes, from index 0. Nothing is consumed.
	 */
	public byte[] ReadData() {
		byte[] data = new byte[mLength];
		int first = Math.min(mLength, mBuf.length - mReadPos);
		System.arraycopy(mBuf, mReadPos, data, 0, first);
		System.arraycopy(mBuf, 0, data, first, mLength - first);
		return data;
	}

	public byte[] RawData() {
		return mBuf;
	}

	public int ReadPos() {
		return mReadPos;
	}

	public int Length() {
		return mLength;
	}

	public void AdvanceReadPos(int len) {
		mReadPos = (mReadPos + len) % mBuf.length;
		mLength -= len;
	}
}
