/*
 * Works with StackInteger to walk a frame field by field: the retOff of each call becomes the off
 * of the next.
 */
package com.solbevia.stack.util;

/**
 * Reads unsigned big-endian fields. Each read starts at off and leaves off plus the field width
 * in retOff.
 */
public final class StackReader {

	public static short ReadUint8(byte[] data, int off, StackInteger retOff) {
		retOff.setValue(off + 1);
		// Returned in the range 0 to 255, so byte -16 reads as 240.
		return (short) (data[off] & 0xff);
	}

	public static int ReadUint16(byte[] data, int off, StackInteger retOff) {
		retOff.setValue(off + 2);
		return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
	}

	public static long ReadUint32(byte[] data, int off, StackInteger retOff) {
		// The second read sets retOff last, so off 4 ends at 8. A long keeps values of 2^31 and
		// above positive.
		return ((long) ReadUint16(data, off, retOff) << 16) | ReadUint16(data, off + 2, retOff);
	}

	/**
	 * Returns a copy of len bytes.
	 */
	public static byte[] ReadByteArray(byte[] data, int off, int len, StackInteger retOff) {
		byte[] ret = new byte[len];
		System.arraycopy(data, off, ret, 0, len);
		retOff.setValue(off + len);
		return ret;
	}
}
