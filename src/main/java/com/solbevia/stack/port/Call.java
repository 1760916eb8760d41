/*
 * Holds the state of one call slot: status, SIM, call id, contact details and log id. Once the
 * call is connected, a once-per-second Timer task counts its duration and reports it to Platform
 * every 20 ticks. A last report is sent when the timer is stopped on a non-idle call. reset()
 * returns the slot to idle, and it is the only method that clears call_time, so each call is timed
 * only once.
 */
package com.solbevia.stack.port;

import android.os.SystemClock;

import com.solbevia.stack.platform.Platform;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Call {
	public static short CALL_STATUS_IDLE = 0;
	public static short CALL_STATUS_DIALING = 1;
	public static short CALL_STATUS_RINGING = 2;
	public static short CALL_STATUS_CONNECTED = 3;
	public static short CALL_STATUS_HOLD = 4;

	public static final short DTMF_0 = 0;
	public static final short DTMF_1 = 1;
	public static final short DTMF_2 = 2;
	public static final short DTMF_3 = 3;
	public static final short DTMF_4 = 4;
	public static final short DTMF_5 = 5;
	public static final short DTMF_6 = 6;
	public static final short DTMF_7 = 7;
	public static final short DTMF_8 = 8;
	public static final short DTMF_9 = 9;
	public static final short DTMF_ASTERISK = 10;
	public static final short DTMF_SHARP = 11;
	public static short DTMF_A = 12;
	public static short DTMF_B = 13;
	public static short DTMF_C = 14;
	public static short DTMF_D = 15;

	public static int CALL_INVALID_ID = 0xffff;

	private short mStatus;
	private short mSimID;
	private int mCallID;
	private long mStartTime;
	private Platform mPlatform;
	private int durationTime = 0;
	private String[] contactinfo = null;
	private int callLogId = -1;
	Timer mTimer = new Timer();
	private Calendar mCalendar = Calendar.getInstance();
	long call_time = 0;
	private final static int UPDATE_CALLLOG_20S = 20;
	private UpdateCallLogTask mUpdateCallLogTask = null;
	private byte[] photo = null;
	private String actualNumber;
	private boolean incoming ;
	

	public Call(Platform platform) {
		mPlatform = platform;
		reset();
	}

	/**
	 * stopTimer runs before mStatus is set to idle. Its final notifyUpdateCallLog therefore still
	 * carries the call's last status and duration; if the order were swapped, that report would be
	 * skipped.
	 */
	public synchronized void reset() {
		stopTimer();
		this.mStatus = CALL_STATUS_IDLE;
		this.mCallID = CALL_INVALID_ID;
		this.mSimID = 0;
		this.mStartTime = 0;
		contactinfo = null;
		durationTime = 0;
		callLogId = -1;
		call_time = 0;
		actualNumber = "";
		incoming = false;
		photo = null;
	}

	void setStatus(short status) {
		this.mStatus = status;
		// The call_time == 0 guard means a later CONNECTED, for example after HOLD, neither
		// restarts timing nor schedules a second task.
		if(mStatus == CALL_STATUS_CONNECTED && (call_time ==0))
		{
			// mCalendar is never reset and each tick advances it by 1000 ms. Duration is therefore
			// counted in timer ticks from this calendar reading, not from fresh wall-clock reads.
			call_time = mCalendar.getTimeInMillis();
			startTimer();
		}
	}

	public short getStatus() {
		return this.mStatus;
	}

	void setSimID(short simID) {
		this.mSimID = simID;
	}

	public short getSimID() {
		return this.mSimID;
	}

	void setCallID(int callID) {
		this.mCallID = callID;
	}

	public int getCallID() {
		return this.mCallID;
	}

	void setStartTime() {
		this.mStartTime = SystemClock.elapsedRealtime();
	}

	public long getStartTime() {
		return this.mStartTime;
	}

	public int getCallLogId() {
    	
		return callLogId;
	}

	public void setCallLogId(int id) {
		callLogId = id;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public byte[] getPhoto() {
		return this.photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	/**
	 * The first read creates a four-element array of nulls, so this never returns null, even after
	 * reset().
	 */
	public String[] getContactinfo()
	{
		if(this.contactinfo == null)
		{
			contactinfo = new String[4];
		}
		return contactinfo;
	}
	
	public void setContactinfo(String[] contactinfo) {
		this.contactinfo = contactinfo;
	}
	
	public String getActualNumber() {
		return actualNumber;
	}
	
	public void setActualNumber(String actualNumber) {
		this.actualNumber = actualNumber;
	}

	public void startTimer() {
		// The null check on the task prevents a second schedule. The task runs at once (delay 0)
		// and then every 1000 ms.
		if ((mTimer != null)&&(mUpdateCallLogTask ==null)){
			mUpdateCallLogTask = new UpdateCallLogTask();
			
			mTimer.schedule(mUpdateCallLogTask, 0, 1 * 1000);
		}
	}

	public void stopTimer() {
		// The task field is cleared only when cancel() returns true, so startTimer can schedule a
		// new task only after that.
		if ((mUpdateCallLogTask !=null)&&mUpdateCallLogTask.cancel()) {
			mUpdateCallLogTask = null;

		}
		if(mStatus != CALL_STATUS_IDLE)
		{	
			mPlatform.notifyUpdateCallLog(this.callLogId,this.durationTime,
					this.mStatus,this.actualNumber,this.incoming);
		}
	}

	private class UpdateCallLogTask extends TimerTask {

		@Override
		public void run() {
			// Ticks run under the call's lock, as reset() does; a tick that reset() stopped while it
			// waited counts nothing.
			synchronized (Call.this) {
				if (mUpdateCallLogTask != this)
					return;
				mCalendar.add(Calendar.MILLISECOND, 1000);
				// The first tick runs immediately: the calendar moves 1000 ms past call_time,
				// giving 1000/1000 - 1 = 0. The second tick gives 1, and the 21st gives 20.
				durationTime = (int) ((mCalendar.getTimeInMillis() - call_time) / 1000) - 1;
				// Skipping 0 keeps the first tick from reporting, so reports go out at 20, 40, 60
				// seconds and so on.
				if (durationTime != 0 && durationTime % UPDATE_CALLLOG_20S == 0) {
					if (mPlatform!=null) {
						mPlatform.notifyUpdateCallLog(callLogId,durationTime,
								mStatus,actualNumber,incoming);

					}
				}
			}

		}

	}
}
