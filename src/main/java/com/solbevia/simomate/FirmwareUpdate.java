/*
 * Drives a packet-by-packet firmware transfer to the device over mPortManager.mPortFirmware,
 * reading the image from the app-private file FILE_NAME and reporting progress by broadcasts. It
 * runs as a handshake: startUpdate or testLocalCanUpdate sends the file's version block, the
 * version reply arrives in notifyFirmwareReportVersion, the start ack sends packet 0, and each
 * data ack sends the next packet until completeUpdate ends the session. The open stream mFile, the
 * two flags and the packet counters are shared across these callbacks, so they must arrive in that
 * order.
 */
package com.solbevia.simomate;

import android.content.Intent;

import com.solbevia.stack.port.PortManager;

import java.io.BufferedInputStream;
import java.io.IOException;

public class FirmwareUpdate {
	
	public static final String ACTION_FM_UPDATE_START = "com.solbevia.fm.action.START";
	public static final String ACTION_FM_UPDATE_INCREMENT = "com.solbevia.fm.action.INCREMENT";
	public static final String ACTION_FM_UPDATE_EXCEPTION = "com.solbevia.fm.action.EXCEPTION";
	public static final String ACTION_FM_UPDATE_END = "com.solbevia.fm.action.END";
	public static final String ACTION_FM_UPDATE_TEST = "com.solbevia.fm.action.TEST";

	public static final String FILE_NAME = "gmates";

	public static final short NORMAL_COMPLETE = 0;
	public static final short EXCEPTION_COMPLETE = 1;

	/**
	 * The file begins with a VERSION_LENGTH-byte version block, and image data goes out in chunks
	 * of at most PACKET_MAX_LEN bytes.
	 */
	private static final int VERSION_LENGTH = 100;
	private static final int PACKET_MAX_LEN = 200;
	
	private BufferedInputStream mFile = null;
	private SimoMateService mService = null;
	private PortManager mPortManager = null;
	
	/**
	 * mVersion is sent with both the query and the start command; mBuffer is reused for every
	 * full-size packet, so each send overwrites it.
	 */
	private byte[] mVersion = new byte[VERSION_LENGTH];
	private byte[] mBuffer = new byte[PACKET_MAX_LEN];
	
	boolean mIsUpdating = false;
	boolean mIsTesting = false;

	private int mFirmwareSize = 0;
	private int mTransferredSize = 0;
	
	/**
	 * mPacketCount is the packet total, set on the start ack; mPacketSequence is the zero-based
	 * index of the next packet to send.
	 */
	private int mPacketCount = 0;
	private int mPacketSequence = 0;
	
	public FirmwareUpdate(SimoMateService service) {
		mService = service;
		mPortManager = mService.getPortManager();
	}
	
	// broadcast
	private void sendBcUpdateStart(int size) {
		Intent intent = new Intent(ACTION_FM_UPDATE_START);
		intent.putExtra("size", size);
		mService.sendBroadcast(intent);
	}
	
	private void sendBcUpdateData(int size) {
		Intent intent = new Intent(ACTION_FM_UPDATE_INCREMENT);
		intent.putExtra("size", size);
		mService.sendBroadcast(intent);
	}
	
	private void sendBcUpdateEnd(short state) {
		Intent intent = new Intent(ACTION_FM_UPDATE_END);
		intent.putExtra("state", state);
		mService.sendBroadcast(intent);
	}
	
	private void sendBcUpdateException(String reason) {
		Intent intent = new Intent(ACTION_FM_UPDATE_EXCEPTION);
		intent.putExtra("reason", reason);
		mService.sendBroadcast(intent);
	}
	
	private void sendBcTestLocalCanUpdate(boolean iscan) {
		Intent intent = new Intent(ACTION_FM_UPDATE_TEST);
		intent.putExtra("iscan", iscan);
		mService.sendBroadcast(intent);
	}
	
	// firmware update is start
	public void startUpdate() {
		// A second call is ignored while an update or test runs, so mFile is never reopened under
		// a live transfer.
		if (mIsUpdating || mIsTesting) {
			return;
		}
		
		mIsUpdating = true;
		mFirmwareSize = 0;
		mTransferredSize = 0;
		mPacketCount = 0;
		mPacketSequence = 0;
		// open file and send version
		try {
			// Reads the version block, skips a fixed 36 bytes, and takes what remains as the image
			// size: a 10136-byte file gives 10136 - 100 - 36 = 10000.
			mFile = new BufferedInputStream(mService.openFileInput(FILE_NAME));
			mFile.read(mVersion);
			mFile.skip(36);
			mFirmwareSize = mFile.available();
			mPortManager.mPortFirmware.sendQueryVersion(mVersion);  // query gmate version
		} catch (Exception e) {
			// exception handle
			mIsUpdating = false;
			e.printStackTrace();
			//return to activity
			sendBcUpdateException(e.toString());
			//close
			try {
				if (mFile != null) {
					mFile.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			completeUpdate(EXCEPTION_COMPLETE);// complete update
		}
	}
	
	/**
	 * The device answered the version query. After a test, this closes the file that was opened
	 * only for the version and reports success; during an update, it announces the size and asks
	 * the device to start.
	 */
	public void notifyFirmwareReportVersion() {
		if (mIsTesting) {
			mIsTesting = false;// clear flag
			try {
				mFile.close(); // the test read only the version
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendBcTestLocalCanUpdate(true); // test success
		} else {
			sendBcUpdateStart(mFirmwareSize);			
			
			mPortManager.mPortFirmware.sendStartUpdate(mVersion, mFirmwareSize); // send start update to g-mate
		}
	}

	/**
	 * Ceiling division: 10050 bytes gives 50 full packets plus one of 50 bytes, 51 in all, then
	 * packet 0 is sent.
	 */
	public void notifyFirmwareStartUpdateAck() {	
		int size = mFirmwareSize;
		mPacketCount = size / PACKET_MAX_LEN;
		if (size % PACKET_MAX_LEN > 0) {
			mPacketCount += 1;
		}
		
		updatingData();
	}
	
	public void notifyFirmwareUpdateDataAck(long sequence) {
		updatingData(); // send
	}
	
	/**
	 * The device ended the session: during a test this means the update cannot go ahead; otherwise
	 * the state is relayed in the END broadcast.
	 */
	public void notifyFirmwareCompleteUpdate(short state) {
		if (mIsTesting) {
			mIsTesting = false;// clear flag
			sendBcTestLocalCanUpdate(false); // test failed
		} else {
			mIsUpdating = false;
			sendBcUpdateEnd(state);
		}
		try {
			if (mFile != null) {
				mFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears both flags, reports a check error and deletes the stored image, so later start or
	 * test calls fail to open it.
	 */
	public void notifyFirmwareUpdateException() {
		mIsUpdating = false;
		mIsTesting = false;// clear flag
		sendBcUpdateException(mService.getString(R.string.firmware_update_check_error));
		if (mFile != null) {
			try {
				mFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mService.deleteFile(FILE_NAME);
	}
	
	public void notifyFirmwareReboot() {
		sendBcUpdateEnd(NORMAL_COMPLETE);
	}
	
	/**
	 * Sends one packet per call, or finishes once mPacketSequence reaches mPacketCount. With 10050
	 * bytes, sequences 0 to 49 send 200 bytes from mBuffer, 50 sends a 50-byte array, and the next
	 * ack completes with NORMAL_COMPLETE.
	 */
	public void updatingData() {
		if (mIsUpdating) {
			if (mPacketSequence == mPacketCount) {
				completeUpdate(NORMAL_COMPLETE);// complete update
			} else if (mPacketSequence == mPacketCount - 1) {
				int packetSize = mFirmwareSize % PACKET_MAX_LEN;
				// A zero remainder means the last packet is a full PACKET_MAX_LEN, so it takes the
				// full-buffer path.
				if (packetSize == 0) {
					try {
						mFile.read(mBuffer);
						mPortManager.mPortFirmware.sendUpdatingData(mPacketCount, PACKET_MAX_LEN, mPacketSequence++, mBuffer); // send
						mTransferredSize += PACKET_MAX_LEN;
						sendBcUpdateData(PACKET_MAX_LEN);
					} catch (Exception e) {
						// exception handle
						e.printStackTrace();
						//return to activity
						sendBcUpdateException(e.toString());
						completeUpdate(EXCEPTION_COMPLETE);// complete update
					}
				} else {
					byte[] lastPacket = new byte[packetSize];
					try {
						mFile.read(lastPacket);
						mPortManager.mPortFirmware.sendUpdatingData(mPacketCount, PACKET_MAX_LEN, mPacketSequence++, lastPacket); // send
						mTransferredSize += packetSize;
						sendBcUpdateData(packetSize);
					} catch (Exception e) {
						// exception handle
						e.printStackTrace();
						//return to activity
						sendBcUpdateException(e.toString());
						completeUpdate(EXCEPTION_COMPLETE);// complete update
					}
				}
			} else {
				try {
					mFile.read(mBuffer);
					mPortManager.mPortFirmware.sendUpdatingData(mPacketCount, PACKET_MAX_LEN, mPacketSequence++, mBuffer); // send
					mTransferredSize += PACKET_MAX_LEN;
					sendBcUpdateData(PACKET_MAX_LEN);
				} catch (Exception e) {
					// exception handle
					e.printStackTrace();
					//return to activity
					sendBcUpdateException(e.toString());
					completeUpdate(EXCEPTION_COMPLETE);// complete update
				}
			}
		}
	}
	
	/**
	 * Abort: tells the device the session failed and resets local state but sends no END broadcast
	 * itself.
	 */
	public void stopUpdate() {
		try {
			mPortManager.mPortFirmware.sendCompleteUpdate(EXCEPTION_COMPLETE);// complete update
			mIsUpdating = false;
			mIsTesting = false;// clear flag
			if (mFile != null) {
				mFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//complete update
	private void completeUpdate(short state) {
		try {
			mPortManager.mPortFirmware.sendCompleteUpdate(state);// complete update
			mIsUpdating = false;
			mIsTesting = false;// clear flag
			if (mFile != null) {
				mFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// get if is updating
	public boolean isUpdating() {
		return mIsUpdating;
	}
	
	// view
	public int getFirmwareSize() {
		return mFirmwareSize;
	}

	// view
	public int getTransferredSize() {
		return mTransferredSize;
	}
	
	/**
	 * Dry run of startUpdate that sends only the version query with mIsTesting set. The reply
	 * closes the file and broadcasts true; a failure to open or send broadcasts false at once.
	 */
	public void testLocalCanUpdate() {
		if (mIsUpdating || mIsTesting) {
			return;
		}

		mIsTesting = true;
		try {
			mFile = new BufferedInputStream(mService.openFileInput(FILE_NAME));
			mFile.read(mVersion);
			mPortManager.mPortFirmware.sendQueryVersion(mVersion);  // query gmate version
		} catch (Exception e) {
			mIsTesting = false;// clear flag
			// return to activity
			sendBcTestLocalCanUpdate(false); // test failed
			// close file
			try {
				if (mFile != null) {
					mFile.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}			
		}
	}


}
