/*
 * Wraps a native AMR-NB encoder held behind an int handle. The handle is created when the object
 * is built and configured once with the chosen mode. Each Encode call uses it with that same mode,
 * and close releases it. After close the handle is zero, so a second close does nothing. A
 * finalizer that finds a nonzero handle closes it and throws.
 */
package com.solbevia.audiocodec;

import java.io.IOException;

public final class AmrnbEncoder {

	static {
		System.loadLibrary("opencore-amr");
	}

	/**
	 * Field initializers run before the constructor body, so the handle already exists when
	 * GsmAmrEncoderInitialize receives it.
	 */
	private int mGae = GsmAmrEncoderNew();

	private final int mMode;

	public static final int AMRNB_MODE_DTX = 8;

	public static final int AMRNB_MODE_475 = 0;
	public static final int AMRNB_MODE_515 = 1;
	public static final int AMRNB_MODE_59 = 2;
	public static final int AMRNB_MODE_67 = 3;
	public static final int AMRNB_MODE_74 = 4;
	public static final int AMRNB_MODE_795 = 5;
	public static final int AMRNB_MODE_102 = 6;
	public static final int AMRNB_MODE_122 = 7;

	public AmrnbEncoder(int mode) {
		this.mMode = mode;
		GsmAmrEncoderInitialize(mGae, this.mMode);
	}

	/**
	 * Returns the byte size listed for a mode, for example 32 for AMRNB_MODE_122; any value
	 * without a case, including AMRNB_MODE_DTX, yields 0.
	 */
	public static int getFrameSize(int mode) {

		int size = 0;
		switch (mode) {

		case AMRNB_MODE_475:
			size = 13;
			break;
		case AMRNB_MODE_515:
			size = 14;
			break;

		case AMRNB_MODE_59:
			size = 16;
			break;

		case AMRNB_MODE_67:
			size = 18;
			break;

		case AMRNB_MODE_74:
			size = 20;
			break;

		case AMRNB_MODE_795:
			size = 21;
			break;

		case AMRNB_MODE_102:
			size = 27;
			break;

		case AMRNB_MODE_122:
			size = 32;
			break;
		}
		return size;
	}

	public int Encode(byte[] pcm, int pcmOffset, byte[] amr, int amrOffset) throws IOException {
		return GsmAmrEncoderEncode(mGae, pcm, pcmOffset, amr, amrOffset, mMode);
	}

	/**
	 * The nested finally blocks make the delete run even if cleanup throws, and zero the handle
	 * even if delete throws.
	 */
	public void close() throws IOException {
		try {
			if (mGae != 0) {
				GsmAmrEncoderCleanup(mGae);
			}
		} finally {
			try {
				if (mGae != 0) {
					GsmAmrEncoderDelete(mGae);
				}
			} finally {
					mGae = 0;
							
			}
		}
	}
	/**
	 * Neither setter passes the handle.
	 */
	public void setStreamUpGain(int gain){
		AmrStreamUpGain(gain);
	}
	
	public void setStreamEcho(int streamEcho){
		AmrStreamEcho(streamEcho);
	}
	

	@Override
	protected void finalize() throws Throwable {
		if (mGae != 0) {
			close();
			throw new IllegalStateException("someone forgot to close AmrnbEncoder");
		}
		
	}

	private native static int GsmAmrEncoderNew();

	private native static void GsmAmrEncoderInitialize(int mPtr, int opencoreMode);

	private native static int GsmAmrEncoderEncode(int mPtr, byte[] pcm, int pcmOffset, byte[] amr,
			int amrOffset, int mode) throws IOException;

	private native static void GsmAmrEncoderCleanup(int mPtr);

	private native static void GsmAmrEncoderDelete(int mPtr);

	private native static void AmrStreamUpGain(int gain);
	
	private native static void AmrStreamEcho(int streamEcho);
	

}
