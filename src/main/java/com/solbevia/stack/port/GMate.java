/*
 * Holds the device's state: two Sim slots and two Call slots, plus battery, Bluetooth, version,
 * activation, binding and vibrator settings. The slot objects are created once in the constructor.
 * init() restores default values and resets each slot in place, so code holding references to
 * mSims or mCalls keeps valid objects. Values reported by the hardware are set through
 * package-private setters, and two helpers translate between network ids and SIM ids.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Platform;

public class GMate {
	public static final short SIM1 = 0;
	public static final short SIM2 = 1;
	public static final short MAX_SIM = 2;
	private boolean mCharging = false;
	private short mBattery = 0;

	public static final short BATTERY_0 = 0;
	public static final short BATTERY_1 = 20;
	public static final short BATTERY_2 = 100;

	public static final short SINGAL_0 = 0;
	public static final short SINGAL_1 = 25;
	public static final short SINGAL_2 = 50;
	public static final short SINGAL_3 = 75;
	public static final short SINGAL_4 = 100;

	public static final short CALL1 = 0;
	public static final short CALL2 = 1;
	public static final short MAX_CALL = 2;
	public static final short SMS_CODEC_ASCII = 1;
	public static final short SMS_CODEC_UNICODE = 2;
	public static final short BREAKUP_5 = 5;
	
	private boolean mIsMute;
	private boolean mIsSpeakerOn;

	private String mBluetoothAddress;
	private String mBluetoothName;
	private String mBluetoothPIN;
	private String mSN;
	private String mSoftVersion;
	private String mModel;

	/**
	 * Both arrays are public and fixed at two entries, indexed by SIM1/SIM2 and CALL1/CALL2.
	 */
	public Sim mSims[] = new Sim[MAX_SIM];
	public Call mCalls[];
	private short mActivateState;
	private int gmateVersion;
	private int mBindState;
	
	
	private boolean mVibratorModule;
	private boolean mVibratorCall;
	private boolean mVibratorSMS;
	private boolean mVibratorConnection;
	private boolean mVibratorDisconnection;
	private boolean mVibratorStatus;

	public GMate(Platform platform) {
		int i = 0;
		for (i = 0; i < MAX_SIM; i++) {
			mSims[i] = new Sim();
		}

		mCalls = new Call[MAX_CALL];
		for (i = 0; i < MAX_CALL; i++) {
			// Every Call gets the same Platform, and sends its call-log duration reports there.
			mCalls[i] = new Call(platform);
		}

		// init() must run after both arrays are filled, because it calls reset() on each element
		// and would throw NullPointerException on an empty slot.
		init();
	}

	public void init() {
		mCharging = false;
		mBattery = 0;
		mIsMute = false;
		mIsSpeakerOn = false;
		mBluetoothAddress = "";
		mBluetoothName = "";
		mBluetoothPIN = "";
		mSoftVersion = "";
		mModel = "";
		// Unlike the other strings, which start empty, the serial number starts null, so getmSN()
		// can return null.
		mSN = null;
		// Activation state starts at 1 and bind state at -1, not 0.
		mActivateState = 1;
		gmateVersion = 0;
		mBindState = -1;

		mVibratorModule = false;
		mVibratorCall = false;
		mVibratorSMS = false;
		mVibratorConnection = false;
		mVibratorDisconnection = false;
		mVibratorStatus = false;
		
		int i = 0;
		for (i = 0; i < MAX_SIM; i++) {
			mSims[i].reset();
		}

		for (i = 0; i < MAX_CALL; i++) {
			mCalls[i].reset();
		}
	}

	void setCharging(boolean charging) {
		this.mCharging = charging;
	}

	public boolean getCharging() {
		return this.mCharging;
	}

	void setBattery(short battery) {
		this.mBattery = battery;
	}

	public short getBattery() {
		return this.mBattery;
	}

	void setBluetoothName(String name) {
		this.mBluetoothName = name;
	}

	public String getBluetoothName() {
		return this.mBluetoothName;
	}

	void setBluetoothPIN(String pin) {
		this.mBluetoothPIN = pin;
	}

	public String getBluetoothPIN() {
		return this.mBluetoothPIN;
	}

	void setSoftVersionOld(String softVersion) {
		this.mSoftVersion = softVersion;
	}

	public String getmSN() {
		return mSN;
	}

	public void setmSN(String mSN) {
		this.mSN = mSN;
	}

	// Keeps at most the first three dot-separated parts of the version.
	void setSoftVersion(String softVersion) {
		this.mSoftVersion = "";
		 String[] ver = softVersion.split("\\.");   
		 for(int i = 0;i<ver.length;i++)
		 {
			 this.mSoftVersion = this.mSoftVersion + ver[i];
			 // The loop breaks before adding a dot, so the result never ends with a separator.
			 if(i==2 || i==ver.length-1)
				 break;
			 this.mSoftVersion = this.mSoftVersion + ".";
		 }
	}

	public String getSoftVersion() {
		return this.mSoftVersion;
	}

	public void setModel(String aModel) {
		mModel = aModel;
	}

	public String getModel() {
		return this.mModel;
	}

	void setBluetoothAddress(String address) {
		this.mBluetoothAddress = address;
	}

	public String getBluetoothAddress() {
		return this.mBluetoothAddress;
	}

	public void mute(boolean on) {
		this.mIsMute = on;
	}

	public boolean isMute() {
		return this.mIsMute;
	}

	public void setSpeakerOn(boolean on) {
		this.mIsSpeakerOn = on;
	}

	public boolean isSpeakerOn() {
		return this.mIsSpeakerOn;
	}

	public short getmActivateState() {
		return mActivateState;
	}

	public void setmActivateState(short mActivateState) {
		this.mActivateState = mActivateState;
	}

	public int getGmateVersion() {
		return gmateVersion;
	}

	public void setGmateVersion(int gmateVersion) {
		this.gmateVersion = gmateVersion;
	}

	public boolean ismVibratorModule() {
		return mVibratorModule;
	}

	public void setmVibratorModule(boolean mVibratorModule) {
		this.mVibratorModule = mVibratorModule;
	}

	public boolean ismVibratorCall() {
		return mVibratorCall;
	}

	public void setmVibratorCall(boolean mVibratorCall) {
		this.mVibratorCall = mVibratorCall;
	}

	public boolean ismVibratorSMS() {
		return mVibratorSMS;
	}

	public void setmVibratorSMS(boolean mVibratorSMS) {
		this.mVibratorSMS = mVibratorSMS;
	}

	public boolean ismVibratorConnection() {
		return mVibratorConnection;
	}

	public void setmVibratorConnection(boolean mVibratorConnection) {
		this.mVibratorConnection = mVibratorConnection;
	}

	public boolean ismVibratorDisconnection() {
		return mVibratorDisconnection;
	}

	public void setmVibratorDisconnection(boolean mVibratorDisconnection) {
		this.mVibratorDisconnection = mVibratorDisconnection;
	}

	public boolean ismVibratorStatus() {
		return mVibratorStatus;
	}

	public void setmVibratorStatus(boolean mVibratorStatus) {
		this.mVibratorStatus = mVibratorStatus;
	}

	public int getmBindState() {
		return mBindState;
	}

	public void setmBindState(int mBindState) {
		this.mBindState = mBindState;
	}
	
	/**
	 * Returns the SIM id of the first slot whose network id matches. When none matches it returns
	 * 0, the same value as SIM1, so a miss cannot be told apart from SIM1.
	 */
	short getSimIDByNetworkID(short networkID) {
		for (short i = 0; i < mSims.length; i++) {
			if (mSims[i].getNetworkID() == networkID) {
				return mSims[i].getSimID();
			}
		}
		return 0;
	}

	/**
	 * The loop amounts to a bounds check: simID 0 or 1 reads that slot, and any other value
	 * returns 0.
	 */
	short getNetworkIDBySimID(short simID) {
		for (short i = 0; i < mSims.length; i++) {
			if (i == simID)
				return mSims[i].getNetworkID();
		}
		return 0;
	}


}
