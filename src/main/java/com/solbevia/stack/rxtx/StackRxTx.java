/*
 * Implements a framed link over the given Tx and Rx: outgoing data is wrapped in typed frames with
 * a one-byte XOR header check, and incoming bytes are buffered, split into frames and passed to
 * Rx. Reliable and encrypted frames go through a 50-slot circular queue and are sent
 * stop-and-wait, with only the head frame on the wire. A timer resends that frame every 3000 ms,
 * and a matching ack frees its slot and sends the next one. Unreliable, ack and audio frames are
 * written directly. Queue, sequence and buffer state is shared with the timer thread under this
 * object's monitor, and init resets it.
 */
package com.solbevia.stack.rxtx;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.platform.Tx;
import com.solbevia.stack.port.Rx;
import com.solbevia.stack.util.CircularBuf;
import com.solbevia.stack.util.DesUtil;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class StackRxTx {

	public static final byte STACK_VERSION = 1;

	public static final byte STACK_FRAME_TYPE_RELEIABLE = 1;
	public static final byte STACK_FRAME_TYPE_UNRELEIABLE = 2;
	public static final byte STACK_FRAME_TYPE_ACK = 3;
	public static final byte STACK_FRAME_TYPE_AUDIO = 4;
	public static final byte STACK_FRAME_TYPE_ENCRYTION = 5;


	/**
	 * This is the first byte of every frame on the wire. recvStackData dispatches on it and drops
	 * any other byte one at a time.
	 */
	public static final byte STACK_FRAME_RELEIABLE = 0x11;
	public static final byte STACK_FRAME_UNRELEIABLE = 0x12;
	public static final byte STACK_FRAME_ACK = 0x13;
	public static final byte STACK_FRAME_AUDIO = 0x14;
	public static final byte STACK_FRAME_ENCRYTION = 0x15;

	/**
	 * Header lengths include the trailing XOR check byte. Reliable and encrypted frames are type,
	 * port, cmd or key id (2), length (2), sequence (2), check; unreliable frames drop the
	 * sequence; an ack is type, sequence (2), check; audio is type, length (2), check.
	 */
	public static final int STACK_FRAME_HEADER_LEN_RELEIABLE = 9;
	public static final int STACK_FRAME_HEADER_LEN_UNRELEIABLE = 7;
	public static final int STACK_FRAME_HEADER_LEN_ACK = 4;
	public static final int STACK_FRAME_HEADER_LEN_AUDIO = 4;

	/**
	 * At most 50 reliable frames can be pending, and a 51st is dropped with a log line. The
	 * timeout is both the first resend delay and the resend period, in milliseconds.
	 */
	private static final int STACK_TX_FRAME_MAX_COUNT = 50;
	private static final int STACK_TX_FRAME_TIMEOUT = 3000;

	/**
	 * Capacity of the receive ring buffer in bytes; a partial frame stays here between calls.
	 */
	private static final int STACK_RX_BUFFER_LENGEH = 3000;

	private Rx mRx = null;
	private Tx mTx = null;

	/**
	 * Next sequence to stamp on a queued frame; it wraps as a short.
	 */
	private short mTxFrameSequence = 0;
	/**
	 * Queue head: the slot whose frame is being sent or is waiting for its ack. Later slots, in
	 * ring order, hold frames waiting their turn.
	 */
	private int mTxFramesIndex = 0;
	/**
	 * True while the head frame is on the wire. It keeps sendNextFrame from sending another frame,
	 * and it must be set for an ack carrying mTxWaitAckSequence to release the head.
	 */
	private boolean mTxWaitAck = false;
	private short mTxWaitAckSequence = 0;
	/**
	 * Sequence of the last reliable or encrypted frame handed to Rx, used to drop a repeat whose
	 * ack was lost.
	 */
	private short mRxLastSequence = 0;

	// audio 
	private byte[] mAudioFrameTemp = null;

	private CircularBuf mDataBuf = null;
	private ReliableFrame[] mTxFrames = new ReliableFrame[STACK_TX_FRAME_MAX_COUNT];

	/**
	 * mTimerTask is non-null exactly while a resend schedule is active, so startTimer never
	 * schedules twice.
	 */
	private Timer mTimer = null;
	private ResendTask mTimerTask = null;
	
	// DES keys by key id
	public Map<Integer, byte[]> mDesKey = new HashMap<Integer, byte[]>();
	
	private RSAPublicKey recoveryRSAPubKey;
	
	private RSAPrivateKey recoveryRSAPriKey;
	


	// resends the frame still waiting for its ack
	class ResendTask extends TimerTask {
		@Override
		public void run() {
			// Takes the same monitor as the send and receive paths so the head slot cannot change
			// mid-resend, and rebuilds the bytes from the queued frame each time.
			synchronized (StackRxTx.this) {
				if (mTxWaitAck && mTxFrames[mTxFramesIndex] != null) {
					Log.logf("tx: resend frame=%d, seq=0x%x.", mTxFramesIndex, mTxFrames[mTxFramesIndex].mSequence);
					mTx.write(mTxFrames[mTxFramesIndex].toByteArray());
				}
			}
		}
	}

	/**
	 * The audio header is built once here: type, length 14 and check byte, leaving 14 payload
	 * bytes in the 18-byte buffer that sendAudioFrame overwrites on each call.
	 */
	public StackRxTx(Rx rx, Tx tx) {
		mRx = rx;
		mTx = tx;
		// audio frame header: type, length, crc
		mAudioFrameTemp = new byte[18];
		int off = 0;
		off = StackWriter.WriteUint8(mAudioFrameTemp, off, STACK_FRAME_AUDIO);
		off = StackWriter.WriteUint16(mAudioFrameTemp, off, 14);
		byte crc = (byte) (mAudioFrameTemp[0] ^ mAudioFrameTemp[1] ^ mAudioFrameTemp[2]);
		off = StackWriter.WriteUint8(mAudioFrameTemp, off, crc);

		mDataBuf = new CircularBuf(STACK_RX_BUFFER_LENGEH);

		// Named timer thread that runs only the resend task.
		mTimer = new Timer("RxTx-Timer");
	}

	/**
	 * Returns the link to its starting state: resend stopped, sequences zeroed, unread bytes
	 * dropped, keys forgotten and queued frames discarded without being sent.
	 */
	public void init() {
		stopTimer();

		mTxFrameSequence = 0;
		mTxFramesIndex = 0;
		mTxWaitAck = false;
		mTxWaitAckSequence = 0;
		mRxLastSequence = 0;
		mDataBuf.Reset();

		mDesKey.clear();
		recoveryRSAPubKey = null;
		recoveryRSAPriKey = null;

		for (int i = 0; i < STACK_TX_FRAME_MAX_COUNT; i++) {
			mTxFrames[i] = null;
		}
	}

	/**
	 * Queues an already encrypted payload with cmd 0 and the two key-id bytes from desID. Nothing
	 * is queued when Tx reports it cannot send.
	 */
	public void sendEncryptionFrame(short port, byte[] desID, byte[] data) {
		if (mTx.canSend()) {
			synchronized (this) {
				// find a free slot in the send queue
				int i;
				for (i = 0; i < STACK_TX_FRAME_MAX_COUNT; i++) {
					// The search starts at the head, so the first free slot after it in ring order
					// is taken. With the head at 48, the order is 48, 49, 0, 1 and so on.
					int realIndex = (mTxFramesIndex + i) % STACK_TX_FRAME_MAX_COUNT;

					if (mTxFrames[realIndex] != null) {
						// slot in use
					} else {
						mTxFrames[realIndex] = new ReliableFrame();
						mTxFrames[realIndex].mPort = port;
						mTxFrames[realIndex].mCmd = 0;
						mTxFrames[realIndex].mDesID = desID;
						if (data != null) {
							mTxFrames[realIndex].mMsgLen = data.length;
							mTxFrames[realIndex].mMsg = data.clone();
						} else {
							mTxFrames[realIndex].mMsgLen = 0;
							mTxFrames[realIndex].mMsg = null;
						}
						// A sequence is taken only when a slot is found, so dropped frames leave
						// no gaps. sendNextFrame sends at once only if no ack is pending.
						mTxFrames[realIndex].mSequence = mTxFrameSequence++;
						sendNextFrame();
						break;
					}
				}

				// i reaches the limit only when every slot was occupied; the data is then
				// discarded.
				if (i == STACK_TX_FRAME_MAX_COUNT) {
					Log.log("txrx: over max send farmes buffer.");
				}
			}
		}
	}

	
	/**
	 * With encrypt set and at least one key stored, the frame goes through desEcryptFrame and then
	 * sendEncryptionFrame. Otherwise it is queued in clear in the same way.
	 */
	public void sendReliableFrame(short port, int cmd, byte[] data, boolean encrypt) {
		// encrypt when requested and keys are available
		if (encrypt && this.mDesKey.size() != 0) {
			desEcryptFrame(port, cmd, data);

		} else {

			if (mTx.canSend()) {
				synchronized (this) {
					// find a free slot in the send queue
					int i;
					for (i = 0; i < STACK_TX_FRAME_MAX_COUNT; i++) {
						int realIndex = (mTxFramesIndex + i) % STACK_TX_FRAME_MAX_COUNT;

						if (mTxFrames[realIndex] != null) {
							// slot in use
						} else {
							mTxFrames[realIndex] = new ReliableFrame();
							mTxFrames[realIndex].mPort = port;
							mTxFrames[realIndex].mCmd = cmd;
							mTxFrames[realIndex].mDesID = null;
							if (data != null) {
								mTxFrames[realIndex].mMsgLen = data.length;
								mTxFrames[realIndex].mMsg = data.clone();
							} else {
								mTxFrames[realIndex].mMsgLen = 0;
								mTxFrames[realIndex].mMsg = null;
							}
							mTxFrames[realIndex].mSequence = mTxFrameSequence++;
							sendNextFrame();
							break;
						}
					}
					if (i == STACK_TX_FRAME_MAX_COUNT) {
						Log.log("txrx: over max send farmes buffer.");
					}
				}
			}
		}
	}

	
	/**
	 * Written at once with no sequence, queue or ack, so a lost frame is never resent.
	 */
	public void sendUnreliableFrame(short port, int cmd, byte[] data) {
		if (mTx.canSend()) {
			Log.logf("->port=%d cmd=0x%x len=%d", port, cmd, data == null ? 0 : data.length);
			int len = data == null ? 0 : data.length;
			byte[] frame = new byte[STACK_FRAME_HEADER_LEN_UNRELEIABLE + len];
			// header: type, port, cmd, length, crc
			int off = 0;
			off = StackWriter.WriteUint8(frame, off, STACK_FRAME_UNRELEIABLE);
			off = StackWriter.WriteUint8(frame, off, port);
			off = StackWriter.WriteUint16(frame, off, cmd);
			if (data != null) {
				off = StackWriter.WriteUint16(frame, off, data.length);
			} else {
				off = StackWriter.WriteUint16(frame, off, 0);
			}
			// The check byte is the XOR of the six header bytes, and the payload is not covered.
			// For example, type 0x12, port 1, cmd 0x0002 and length 0 give
			// 0x12^0x01^0x00^0x02^0x00^0x00 = 0x11.
			byte crc = (byte) (frame[0] ^ frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5]);
			off = StackWriter.WriteUint8(frame, off, crc);
			if (data != null) {
				System.arraycopy(data, 0, frame, off, data.length);
			}
			mTx.write(frame);
		}
	}

	/**
	 * Acks are neither queued nor acked themselves; a lost ack is covered by the peer resending
	 * its frame.
	 */
	private void sendAckFrame(short sequence) {
		if (mTx.canSend()) {
			byte[] frame = new byte[STACK_FRAME_HEADER_LEN_ACK];
			int off = 0;
			off = StackWriter.WriteUint8(frame, off, STACK_FRAME_ACK);
			off = StackWriter.WriteUint16(frame, off, sequence);
			frame[3] = (byte) (frame[0] ^ frame[1] ^ frame[2]);
			Log.logf("->ack seq=0x%x", sequence);
			mTx.write(frame);
		}
	}

	public void sendAudioFrame(byte[] data) {
		if (mTx.canSend()) {
			synchronized (mAudioFrameTemp) {
				// data must be at most 14 bytes, the space after the fixed 4-byte header. All 18
				// bytes are always written.
				System.arraycopy(data, 0, mAudioFrameTemp, STACK_FRAME_HEADER_LEN_AUDIO, data.length);
			}
			mTx.write(mAudioFrameTemp);
		}
	}

	// sends the frame at the queue head unless an ack is pending
	private void sendNextFrame() {
		// Decides and marks under the lock, then logs and writes, so each queued frame goes out
		// here once per ack cycle; repeats come only from ResendTask.
		byte[] frame = null;

		synchronized (this) {
			if (!mTxWaitAck) {
				if (mTxFrames[mTxFramesIndex] != null) {
					mTxWaitAck = true;
					frame = mTxFrames[mTxFramesIndex].toByteArray();
					mTxWaitAckSequence = mTxFrames[mTxFramesIndex].mSequence;
				}
			}
		}

		if (frame != null) {
			StringBuffer str = new StringBuffer();
			str.append("->");
			for (int i = 0; i < frame.length; i++) {
				int temp = (frame[i] & 0xff);
				str.append(Integer.toHexString(temp));
				str.append(" ");
			}
			Log.print(str.toString());
			Log.logf("->port=%d cmd=0x%x len=%d seq=0x%x", mTxFrames[mTxFramesIndex].mPort, mTxFrames[mTxFramesIndex].mCmd,
					mTxFrames[mTxFramesIndex].mMsgLen, mTxWaitAckSequence);
			mTx.write(frame);

			// Starts a resend schedule only if none is active; the ack handler stops the old one
			// before calling back here.
			startTimer();
		}
	}

	/**
	 * Accepts raw bytes in any chunking, appends them to the ring buffer and parses every complete
	 * frame in order. The buffer read position advances together with off, so an incomplete frame
	 * at the end stays buffered for the next call.
	 */
	public void recvStackData(byte[] btdata) {

		synchronized (this) {
			if (btdata == null || btdata.length == 0)
				return;

			mDataBuf.WriteData(btdata);

			byte[] data = null;
			int off = 0;
			// When unread bytes wrap around the ring, ReadData supplies them in one array parsed
			// from index 0. Otherwise the backing array is parsed in place from the read position.
			if (mDataBuf.isReadTwoRegion()) {
				data = mDataBuf.ReadData();
			} else {
				data = mDataBuf.RawData();
				off = mDataBuf.ReadPos();
			}

			int end = off + mDataBuf.Length();

			// parse frames
			StackInteger retOff = new StackInteger(0);
			while (off < end) {
				if (data[off] == STACK_FRAME_RELEIABLE) {
					// Too few bytes for a header, so they are left for the next call.
					if ((end - off) < STACK_FRAME_HEADER_LEN_RELEIABLE)
						return;

					// On a bad check byte only the nine header bytes are skipped, and parsing
					// stops until the next call.
					if (data[off + 8] != (data[off + 0] ^ data[off + 1] ^ data[off + 2] ^ data[off + 3] ^ data[off + 4] ^ data[off + 5] ^ data[off + 6] ^ data[off + 7])) {
						Log.log("recvFrame: crc error.");
						off += STACK_FRAME_HEADER_LEN_RELEIABLE;
						mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_RELEIABLE);
						return;
					}

					short port = StackReader.ReadUint8(data, off + 1, retOff);
					int cmd = StackReader.ReadUint16(data, off + 2, retOff);
					int payloadLen = StackReader.ReadUint16(data, off + 4, retOff);
					short frameSequence = (short) StackReader.ReadUint16(data, off + 6, retOff);
					if (payloadLen < 0)
						return;

					// wait for the whole frame
					if ((end - off) < (STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen))
						return;

					StringBuffer str = new StringBuffer();
					str.append("<-");
					for (int i = off; i < (off + STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen); i++) {
						int temp = (data[i] & 0xff);
						str.append(Integer.toHexString(temp));
						str.append(" ");
					}
					Log.print(str.toString());

					// The ack is sent before the repeat test, so a frame resent because its first
					// ack was lost is still acknowledged. For example, if frame 5 arrives twice,
					// both copies are acked but Rx sees it once.
					sendAckFrame(frameSequence);

					// skip repeated frames
					if (mRxLastSequence != frameSequence || mRxLastSequence == 0) {
						mRxLastSequence = frameSequence;
						byte[] payload = new byte[payloadLen];
						System.arraycopy(data, off + STACK_FRAME_HEADER_LEN_RELEIABLE, payload, 0, payloadLen);
						mRx.processFrame(port, cmd, payload);
					}
					off += STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen;
					mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen);

				} else if (data[off] == STACK_FRAME_UNRELEIABLE) {
					// Same steps as the reliable case with a seven-byte header, but with no ack
					// and no repeat test.
					if ((end - off) < STACK_FRAME_HEADER_LEN_UNRELEIABLE)
						return;

					if (data[off + 6] != (data[off + 0] ^ data[off + 1] ^ data[off + 2] ^ data[off + 3] ^ data[off + 4] ^ data[off + 5])) {
						Log.log("recvFrame: crc error.");
						off += STACK_FRAME_HEADER_LEN_UNRELEIABLE;
						mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_UNRELEIABLE);
						return;
					}

					short port = StackReader.ReadUint8(data, off + 1, retOff);
					int cmd = StackReader.ReadUint16(data, off + 2, retOff);
					int payloadLen = StackReader.ReadUint16(data, off + 4, retOff);
					if (payloadLen < 0)
						return;

					if ((end - off) < (STACK_FRAME_HEADER_LEN_UNRELEIABLE + payloadLen))
						return;

					StringBuffer str = new StringBuffer();
					str.append("<-");
					for (int i = off; i < (off + STACK_FRAME_HEADER_LEN_UNRELEIABLE + payloadLen); i++) {
						int temp = (data[i] & 0xff);
						str.append(Integer.toHexString(temp));
						str.append(" ");
					}
					Log.print(str.toString());

					byte[] payload = new byte[payloadLen];
					System.arraycopy(data, off + STACK_FRAME_HEADER_LEN_UNRELEIABLE, payload, 0, payloadLen);
					mRx.processFrame(port, cmd, payload);
					off += STACK_FRAME_HEADER_LEN_UNRELEIABLE + payloadLen;
					mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_UNRELEIABLE + payloadLen);

				} else if (data[off] == STACK_FRAME_ACK) {
					if ((end - off) < STACK_FRAME_HEADER_LEN_ACK)
						return;

					if (data[off + (STACK_FRAME_HEADER_LEN_ACK - 1)] != (data[off + 0] ^ data[off + 1] ^ data[off + 2])) {
						Log.log("recvFrame: crc error.");
						off += STACK_FRAME_HEADER_LEN_ACK;
						mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_ACK);
						return;
					}

					StringBuffer str = new StringBuffer();
					str.append("<-");
					for (int i = off; i < (off + STACK_FRAME_HEADER_LEN_ACK); i++) {
						int temp = (data[i] & 0xff);
						str.append(Integer.toHexString(temp));
						str.append(" ");
					}
					Log.print(str.toString());

					// An ack counts only when a frame is waiting and its sequence matches. Stale
					// or unexpected acks are logged, and their bytes are still consumed.
					short sequence = (short) StackReader.ReadUint16(data, off + 1, retOff);
					if (!mTxWaitAck) {
						Log.logf("recvFrame: not wait ack seq=%d.", sequence);
					} else if (mTxWaitAckSequence != sequence) {
						Log.logf("recvFrame: ack waitSeq=%d recvSeq=%d error.", mTxWaitAckSequence, sequence);
					} else {
						stopTimer();

						// release the acknowledged frame and send the next one
						mTxWaitAck = false;
						// Freeing the head slot and moving the head one step, wrapping from 49 to
						// 0, makes the next queued frame eligible; sendNextFrame then sends it and
						// restarts the timer.
						mTxFrames[mTxFramesIndex] = null;
						mTxFramesIndex = (mTxFramesIndex + 1) % STACK_TX_FRAME_MAX_COUNT;

						sendNextFrame();
					}

					off += STACK_FRAME_HEADER_LEN_ACK;
					mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_ACK);

				} else if (data[off] == STACK_FRAME_AUDIO) {
					// Audio frames are not acked or hex-logged, and a bad check skips the header
					// without a log line.
					if ((end - off) < STACK_FRAME_HEADER_LEN_AUDIO)
						return;

					if (data[off + (STACK_FRAME_HEADER_LEN_AUDIO - 1)] != (data[off + 0] ^ data[off + 1] ^ data[off + 2])) {
						off += STACK_FRAME_HEADER_LEN_AUDIO;
						mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_AUDIO);
						return;
					}

					short payloadLen = (short) StackReader.ReadUint16(data, off + 1, retOff);
					if (payloadLen < 0)
						return;

					if ((end - off) < (STACK_FRAME_HEADER_LEN_AUDIO + payloadLen))
						return;

					byte[] payload = new byte[payloadLen];
					System.arraycopy(data, off + STACK_FRAME_HEADER_LEN_AUDIO, payload, 0, payloadLen);
					mRx.processAudioFrame(payload);
					off += STACK_FRAME_HEADER_LEN_AUDIO + payloadLen;
					mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_AUDIO + payloadLen);

				} else if (data[off] == STACK_FRAME_ENCRYTION) {
					// Encrypted frames share the reliable header layout, with the key id in the
					// cmd position, and follow the same ack and repeat rules.
					if ((end - off) < STACK_FRAME_HEADER_LEN_RELEIABLE)
						return;

					if (data[off + 8] != (data[off + 0] ^ data[off + 1] ^ data[off + 2] ^ data[off + 3] ^ data[off + 4] ^ data[off + 5] ^ data[off + 6] ^ data[off + 7])) {
						Log.log("recvFrame: crc error.");
						off += STACK_FRAME_HEADER_LEN_RELEIABLE;
						mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_RELEIABLE);
						return;
					}

					short port = StackReader.ReadUint8(data, off + 1, retOff);
					int desID = StackReader.ReadUint16(data, off + 2, retOff);
					int payloadLen = StackReader.ReadUint16(data, off + 4, retOff);
					short frameSequence = (short) StackReader.ReadUint16(data, off + 6, retOff);
					if (payloadLen < 0)
						return;

					if ((end - off) < (STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen))
						return;
					
					StringBuffer str = new StringBuffer();
					str.append("<-");
					for (int i = off; i < (off + STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen); i++) {
						int temp = (data[i] & 0xff);
						if (temp <= 15)
							str.append("0");
						str.append(Integer.toHexString(temp));
						str.append(" ");
					}
					Log.print(str.toString());

					sendAckFrame(frameSequence);

					if (mRxLastSequence != frameSequence || mRxLastSequence == 0) {
						mRxLastSequence = frameSequence;
						byte[] payload = new byte[payloadLen];
						System.arraycopy(data, off + STACK_FRAME_HEADER_LEN_RELEIABLE, payload, 0, payloadLen);
						byte[] decrypted = desDecryptFrame(desID, payload);

						// decrypted layout: cmd, body length, body, checksum
						StackInteger decryptedOff = new StackInteger(0);
						// After decryption the layout is cmd (2), body length (2), body, checksum.
						// A valid frame therefore has frameLen equal to the decrypted length minus
						// 5; a 3-byte body arrives as 8 bytes.
						int cmd = StackReader.ReadUint16(decrypted, 0, decryptedOff);
						int frameLen = StackReader.ReadUint16(decrypted, 2, decryptedOff);
						byte calibration = decrypted[decrypted.length - 1];

						// a frame failing either check is skipped like a repeated one
						if (calibration == checkCode(decrypted,true) && frameLen == decrypted.length - 5) {
							byte[] body = new byte[frameLen];
							System.arraycopy(decrypted, 4, body, 0, frameLen);
							mRx.processFrame(port, cmd, body);
						}
					}
					off += STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen;
					mDataBuf.AdvanceReadPos(STACK_FRAME_HEADER_LEN_RELEIABLE + payloadLen);
				} else {
					// A byte that is not a known frame type is dropped, one at a time, until a
					// type byte is found.
					off++;
					mDataBuf.AdvanceReadPos(1);
				}
			}
		}
	}

	private synchronized void startTimer() {
		if (mTimer != null && mTimerTask == null) {
			mTimerTask = new ResendTask();
			// The first run comes after 3000 ms, then runs repeat every 3000 ms until stopTimer
			// cancels the task.
			mTimer.schedule(mTimerTask, STACK_TX_FRAME_TIMEOUT, STACK_TX_FRAME_TIMEOUT);
		}
	}

	private synchronized void stopTimer( ) {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}			
	};

	public RSAPublicKey getRecoveryRSAPubKey() {
		return recoveryRSAPubKey;
	}

	public void setRecoveryRSAPubKey(RSAPublicKey recoveryRSAPubKey) {
		this.recoveryRSAPubKey = recoveryRSAPubKey;
	}

	public RSAPrivateKey getRecoveryRSAPriKey() {
		return recoveryRSAPriKey;
	}

	public void setRecoveryRSAPriKey(RSAPrivateKey recoveryRSAPriKey) {
		this.recoveryRSAPriKey = recoveryRSAPriKey;
	}

			/**
			 * With no keys stored, the payload is returned as received. Otherwise desID selects
			 * the key from mDesKey.
			 */
			public byte[] desDecryptFrame(int desID,byte[]data){
				if(mDesKey.size()==0){
					return data;
				}else{
					byte[] desKey = this.mDesKey.get(desID);
					data = DesUtil.createDecryptor(desKey,data);
					return data;
				}
			}
			// builds cmd, body length, body and checksum, encrypts with a randomly chosen key and sends it
			public void desEcryptFrame(short port,int	cmd,byte[] data){
				if(data!=null){
				byte[] msg = new byte[data.length+5];
				int off = 0;
				off = StackWriter.WriteUint16(msg, off, cmd);
				off = StackWriter.WriteUint16(msg, off, data.length);
				off = StackWriter.WriteByteArray(msg, off, data);
				// The last byte is still zero here, so summing every byte equals summing all but
				// the last, which is what the receiver computes with skipLast set.
				byte calibration = checkCode(msg,false);
				off = StackWriter.WriteUint8(msg, off, calibration);

				Random random = new Random();
				// The index is drawn from 0 to size minus 1 and used as the map key, so keys must
				// be stored under ids 0 through size minus 1. The same index becomes the two
				// key-id bytes the receiver passes to desDecryptFrame.
				int keyIndex = random.nextInt(this.mDesKey.size());
				byte[] desKey = this.mDesKey.get(keyIndex);
				byte[] desID = new byte[2];
				StackWriter.WriteUint16(desID, 0, keyIndex);
				msg = DesUtil.createEncryptor(desKey, msg);
			sendEncryptionFrame(port, desID, msg);
			}
			else{
				// With no data the plaintext is five bytes: cmd, a zero length and the check byte.
				byte[] msg = new byte[5];
				int off = 0;
				off = StackWriter.WriteUint16(msg, off, cmd);
				off = StackWriter.WriteUint16(msg, off, 0);
				byte calibration = checkCode(msg,false);
				off = StackWriter.WriteUint8(msg, off, calibration);

				Random random = new Random();
				int keyIndex = random.nextInt(this.mDesKey.size());
				byte[] desKey = this.mDesKey.get(keyIndex);
				byte[] desID = new byte[2];
				StackWriter.WriteUint16(desID, 0, keyIndex);
				msg = DesUtil.createEncryptor(desKey, msg);
				sendEncryptionFrame(port, desID, msg);

			}
			}
			// byte sum; with skipLast set the last byte is left out
		public byte checkCode(byte[] data,boolean skipLast){	
			// Signed bytes are summed and truncated to the low eight bits. For example, 0x01, 0x02
			// and 0xFF sum to 1 + 2 - 1 = 2.
			int sum = 0;
			for (int i = 0; i < data.length; i++) {
				if(skipLast){
					if(i!=(data.length-1)){
						sum += data[i];
					}
				}
				else{
				sum += data[i];
				}
		}
			return (byte)sum;
	}
}
