/*
 * Holds one slot's IDs, type, mode, signal and text fields. reset restores the no-SIM defaults and
 * runs from the constructor, so a new Sim already reads as empty.
 */
package com.solbevia.stack.port;

/**
 * State of one SIM slot, written by PortMMI and read by the screens.
 */
public class Sim {
	private short mSimID;
	private short mNetworkID;
	private short mType;
	private short mMode;
	private short mSignal;
	private String mOperator;
	private String mName;
	private String mNumber;
	private String mGmateIMSI;

	public Sim() {
		reset();
	}

	/**
	 * Type 2 is no SIM. IDs are -1 until the box reports them, so an unmapped slot matches no
	 * network ID. The operator stays empty until the box names one.
	 */
	void reset() {
		mSimID = -1;
		mNetworkID = -1;
		mType = 2;
		mMode = 0;
		mSignal = GMate.SINGAL_0;
		// Empty strings rather than null, so the text getters return no null before the box
		// reports anything.
		mOperator = "";
		mName = "";
		mNumber = "";
		mGmateIMSI = "";
	}

	/**
	 * The ID accessors and every setter are package-private, so only classes of the port package
	 * change a Sim, while screens see only the public getters.
	 */
	short getSimID() {
		return mSimID;
	}

	void setSimID(short simID) {
		mSimID = simID;
	}

	short getNetworkID() {
		return mNetworkID;
	}

	void setNetworkID(short networkID) {
		mNetworkID = networkID;
	}

	public short getType() {
		return mType;
	}

	void setType(short type) {
		mType = type;
	}

	void setMode(short mode) {
		mMode = mode;
	}

	public short getSignal() {
		return mSignal;
	}

	void setSignal(short signal) {
		mSignal = signal;
	}

	public String getOperator() {
		return mOperator;
	}

	void setOperator(String operator) {
		mOperator = operator;
	}

	public String getName() {
		return mName;
	}

	void setName(String name) {
		mName = name;
	}

	public String getNumber() {
		return mNumber;
	}

	void setNumber(String number) {
		mNumber = number;
	}

	public String getmGmateIMSI() {
		return mGmateIMSI;
	}

	void setmGmateIMSI(String IMSI) {
		mGmateIMSI = IMSI;
	}
}
