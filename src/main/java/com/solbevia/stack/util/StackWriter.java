/*
 * Builds frames by chaining offsets: the value each write returns is where the next field starts.
 */
package com.solbevia.stack.util;

/**
 * Writes big-endian fields. Each write starts at off and returns off plus the field width.
 */
public final class StackWriter {

	public static int WriteUint8(byte[] buf, int off, int value) {
		// Keeps only the low 8 bits, so 300 is written as 44.
		buf[off] = (byte) value;
		return off + 1;
	}

	public static int WriteUint16(byte[] buf, int off, int value) {
		buf[off] = (byte) (value >> 8);
		buf[off + 1] = (byte) value;
		return off + 2;
	}

	public static int WriteUint32(byte[] buf, int off, int value) {
		WriteUint16(buf, off, value >> 16);
		// Each half keeps its low 16 bits, so the sign of value makes no difference to the bytes
		// written.
		WriteUint16(buf, off + 2, value);
		return off + 4;
	}

	public static int WriteByteArray(byte[] buf, int off, byte[] src) {
		System.arraycopy(src, 0, buf, off, src.length);
		return off + src.length;
	}

	/**
	 * Fills a len-byte field with the big-endian number in src (as BigInteger.toByteArray gives
	 * it), right-aligned: shorter numbers are padded with leading zeros, and leading bytes beyond
	 * len (the sign byte) are dropped.
	 */
	public static int WriteBigIntegerToByte(byte[] buf, int off, int len, byte[] src) {
		for (int i = 1; i <= len; i++) {
			// Index i counts from the end. With len 4 and a five-byte src, the first byte of src
			// is dropped; with a two-byte src, the first two bytes of the field are 0.
			buf[off + len - i] = i <= src.length ? src[src.length - i] : 0;
		}
		return off + len;
	}
}
