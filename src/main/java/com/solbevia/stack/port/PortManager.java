/*
 * Central hub of the stack. It owns the StackRxTx link, the GMate state model, the Platform
 * callbacks, a fixed table of Port handlers and the channel-ID-to-SocketThread map that
 * PortChannel maintains. Incoming frames reach processFrame, which hands each one to the first
 * bound Port with a matching number; audio skips the ports and goes to the platform. The public
 * methods are the app-facing API: they turn dialing, call control, SMS, PIN and APN requests into
 * Port sends, updating GMate and the platform where needed. init resets everything through close
 * and then sends the hello.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.platform.Platform;
import com.solbevia.stack.platform.Tx;
import com.solbevia.stack.rxtx.StackRxTx;
import com.solbevia.stack.util.CallException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PortManager implements Rx {
	public static final short PORT_DEFAULT = 0;
	public static final short PORT_STACK = (short) 255;

	public static final short SERVICE_DEFAULT = 0;
	public static final short SERVICE_STACK = (short) -1;
	public static final short SERVICE_MMI = 1;
	public static final short SERVICE_SMS = 2;
	public static final short SERVICE_CALL = 3;
	public static final short SERVICE_UPDATE_FIREWARE = 9;
	/**
	 * Port 6 (PortChannel) uses this service, while port 5 (PortApn) uses SERVICE_SOCKET_CHANNEL2.
	 */
	public static final short SERVICE_SOCKET_CHANNEL1 = 5; //网络1
	public static final short SERVICE_SOCKET_CHANNEL2 = 7; //网络2
	
	public StackRxTx mRxTx;
	public GMate mGMate;
	public Platform mPlatform;

	public PortDefault mPortDefault = null;
	public PortStack mPortStack = null;
	public PortSms mPortSms = null;
	public PortMMI mPortMMI = null;
	public PortCall mPortCall = null;
	public PortFirmware mPortFirmware = null;
	public PortApn mPortApn = null;
	public PortChannel mPortChannel = null;
	/**
	 * Each element also assigns its named field, so the fields and the array refer to the same
	 * objects. Field initialisers run in textual order, so the = null lines above run before these
	 * assignments. processFrame scans this array in order, so the first bound port with a given
	 * number wins.
	 */
	public Port[] mPorts = { 
		mPortDefault = new PortDefault(PORT_DEFAULT, SERVICE_DEFAULT, this),
		mPortStack = new PortStack(PORT_STACK, SERVICE_STACK, this),
		mPortMMI = new PortMMI((short) 1, SERVICE_MMI, this),
		mPortSms = new PortSms((short) 2, SERVICE_SMS, this),
		mPortCall = new PortCall((short) 3, SERVICE_CALL, this),
		mPortFirmware= new PortFirmware((short) 4, SERVICE_UPDATE_FIREWARE, this),
		mPortApn= new PortApn((short) 5, SERVICE_SOCKET_CHANNEL2, this),
		mPortChannel = new PortChannel((short) 6, SERVICE_SOCKET_CHANNEL1, this) };
	
	/**
	 * Keyed by the one-byte channel ID from PortChannel frames; PortChannel adds and removes the
	 * entries.
	 */
	public Map<Integer, SocketThread> mSocketThread= new HashMap<Integer, SocketThread>();

	public PortManager(Platform platform, Tx tx) {
		mPlatform = platform;
		// StackRxTx gets this manager as its Rx side, along with the outbound Tx.
		mRxTx =new StackRxTx(this,tx);
		mGMate = new GMate(mPlatform);		
	}

	public void init() {
		// close resets the link, the model and every port, so init also works as a restart; the
		// hello goes out only after the reset.
		close();
		mPortStack.sendHello();// 相互通信
	}

	public void close() {
		mRxTx.init();
		mGMate.init();
		for (int i = 0; i < mPorts.length; i++) {
			mPorts[i].reset();
		}
	}

	public void processFrame(short port, int cmd, byte[] data) {
		int i = 0;
		// Ports whose mBinded is false are skipped even if the number matches. i reaching
		// mPorts.length means that no port took the frame.
		for (i = 0; i < mPorts.length; i++) {
			if (mPorts[i].mPort == port && mPorts[i].mBinded) {
				mPorts[i].processFrame(port, cmd, data);
				break;
			}
		}
		if (i == mPorts.length){
			Log.logf("processFrame:not found port=%d", port);
		}
	}

	public void processAudioFrame(byte[] audio) {
		mPlatform.notifyCallAudioData(audio);
	}

	public void recvStackData(byte[] data) {
		mRxTx.recvStackData(data);

	}

	public void sendAudioFrame(byte[] audio) {
		mRxTx.sendAudioFrame(audio);
	}

	public void setSimNameAndNumber(String name, String number) {
		try {
			// The values are sent in UTF-16BE for SIM 0 only. The local SIM record and the
			// platform are updated after the send, and are skipped if encoding throws.
			mPortMMI.sendSetSimNameAndNumber((short) 0,
					name.getBytes("utf-16be"), number.getBytes("utf-16be"));
			this.mGMate.mSims[0].setName(name);
			this.mGMate.mSims[0].setNumber(number);
			mPlatform.notifySimNameAndNumber(name, number);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setBluetoothName(String name) {
		try {
			mPortMMI.sendSetBluetoothName(name.getBytes("utf-16be"));
			this.mGMate.setBluetoothName(name);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setBluetoothPIN(String pin) {
		try {
			// The PIN is encoded as US-ASCII, while names elsewhere use UTF-16BE.
			mPortMMI.sendSetBluetoothPIN(pin.getBytes("us-ascii"));
			this.mGMate.setBluetoothPIN(pin);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 呼叫
	public int dialCall(String number) throws CallException {
		int callID = 0;
		String realNumber =null;
		
		// The number sent on the link keeps any pause (p) or wait (w) suffix. The number stored on
		// the call and used for contact lookup is cut at the first p or w, so 5551234p99w1 becomes
		// 5551234.
		if(number.indexOf("p")!=-1){
			if(number.indexOf("w")!=-1){
					if (number.indexOf("w") - number.indexOf("p") > 0)
						realNumber = number.substring(0, number.indexOf("p"));
					else 
						realNumber = number.substring(0,number.indexOf("w"));
			}else{
				realNumber = number.substring(0,number.indexOf("p"));
			}
		}else{
			if(number.indexOf("w") != -1 ){
				realNumber = number.substring(0, number.indexOf("w"));
			}else{
				realNumber = number;
			}
		}
	
		// Slot 0 is tried first, then slot 1, and the returned callID is the slot index. With both
		// slots busy, a CallException is thrown before anything is changed or sent.
		if (mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_IDLE) {
			try {
				mGMate.mCalls[0].reset();
				mGMate.mCalls[0].setStatus(Call.CALL_STATUS_DIALING);
				mGMate.mCalls[0].setContactinfo(getContactByNumber(realNumber));
				mGMate.mCalls[0].setActualNumber(realNumber);
				// The slot is marked DIALING and the platform is notified before the dial frame
				// goes out.
				mPlatform.notifyCallDialing(0);
				mPortCall.sendCallDial((short) 0, number.getBytes("us-ascii"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_IDLE) {
			callID = 1;
			try {
				mGMate.mCalls[1].reset();
				mGMate.mCalls[1].setStatus(Call.CALL_STATUS_DIALING);
				mGMate.mCalls[1].setContactinfo(getContactByNumber(realNumber));
				mGMate.mCalls[1].setActualNumber(realNumber);
				mPlatform.notifyCallDialing(1);
				mPortCall.sendCallDial((short) 1, number.getBytes("us-ascii"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			throw new CallException();
		}

		return callID;
	}

	// 接听
	public void answerCall(int callID) {
		// Only a ringing call is answered. callID is the slot index, while the frame carries the
		// call's own SIM ID and call ID.
		if (mGMate.mCalls[callID].getStatus() == Call.CALL_STATUS_RINGING) {
			mPortCall.sendCallAnswer(mGMate.mCalls[callID].getSimID(),
					mGMate.mCalls[callID].getCallID());
		}
	}

	// 结束呼叫
	public void handupCall(int callID) {
		// A slot whose call ID is still CALL_INVALID_ID is ended with the general hang-up-dialing
		// frame; otherwise any non-idle call is hung up by its IDs.
		if (mGMate.mCalls[callID].getCallID() == Call.CALL_INVALID_ID) {
			mPortCall.sendCallHandupDialing();
		} else {
			if (mGMate.mCalls[callID].getStatus() != Call.CALL_STATUS_IDLE) {// 非空闲
				mPortCall.sendCallHandup(mGMate.mCalls[callID].getSimID(),
						mGMate.mCalls[callID].getCallID());
			}
		}
	}

	// 挂断所有的call
	public void handupAllCall() {
		mPortCall.sendCallHandupAll();
	}

	// 保留
	public void holdCall(int callID) {
		if (mGMate.mCalls[callID].getStatus() == Call.CALL_STATUS_CONNECTED) {
			mPortCall.sendCallHold(mGMate.mCalls[callID].getSimID(),
					mGMate.mCalls[callID].getCallID());
		}
	}

	// 恢复
	public void resumeCall(int callID) {
		// -1, the no-call value from getCurrentCallID, is accepted and does nothing.
		if (callID != -1) {
			if (mGMate.mCalls[callID].getStatus() == Call.CALL_STATUS_HOLD) {
				mPortCall.sendCallResume(mGMate.mCalls[callID].getSimID(),
						mGMate.mCalls[callID].getCallID());
			}
		}
	}

	// 转换
	public void swapCall() {
		// A swap needs one connected call and one held call. The frame lists the connected call's
		// ID first and the held one second, always with slot 0's SIM ID.
		if (mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED
				&& mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_HOLD) {
			mPortCall.sendCallSwap(mGMate.mCalls[0].getSimID(),
					mGMate.mCalls[0].getCallID(), mGMate.mCalls[1].getCallID());
		} else if (mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_CONNECTED
				&& mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_HOLD) {
			mPortCall.sendCallSwap(mGMate.mCalls[0].getSimID(),
					mGMate.mCalls[1].getCallID(), mGMate.mCalls[0].getCallID());
		}
	}

	// 发送dtmf
	public void sendDTMF(short dtmf) {
		short simID;
		int callID;

		// DTMF goes to slot 0 if it is connected, otherwise to slot 1 whatever its state.
		if (mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED) {
			simID = mGMate.mCalls[0].getSimID();
			callID = mGMate.mCalls[0].getCallID();
		} else {
			simID = mGMate.mCalls[1].getSimID();
			callID = mGMate.mCalls[1].getCallID();
		}
		mPortCall.sendCallDTMF(simID, callID, dtmf);
	}

	// 发送短信
	public void sendSms(String number, String text) {
		try {
			// SMS always uses SIM 0, with the number in US-ASCII and the text in UTF-16BE.
			mPortSms.sendSms((short) 0, number.getBytes("US-ASCII"),
					text.getBytes("UTF-16BE"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 根据电话号吗查找联系人
	public String[] getContactByNumber(String number) {
		return mPlatform.getContactByNumber(number);
	}

	public boolean isGMateConnected() {
		return mPlatform.isGMateConnected();
	}

	// 静音
	public void mute(boolean on) {
		mPlatform.mute(on);
		mGMate.mute(on);
	}

	public boolean isMute() {
		return mGMate.isMute();
	}

	/**
	 * 扬声器开关
	 */
	public void setSpeakerphoneOn(boolean on) {
		mGMate.setSpeakerOn(on);
		mPlatform.setSpeakerphoneOn(on);
	}

	public boolean isSpeakerOn() {
		return this.mGMate.isSpeakerOn();
	}

	// 获取当前的呼叫个数
	public int getCurrentCallsCount() {
		int count = 0;
		if (mGMate.mCalls[0].getStatus() != Call.CALL_STATUS_IDLE)
			count++;
		if (mGMate.mCalls[1].getStatus() != Call.CALL_STATUS_IDLE)
			count++;
		return count;
	}

	// 获取当前呼叫id
	public int getCurrentCallID() {
		int id = -1;
		// With one active call, that slot is returned. With two, slot 0 wins if it is connected,
		// otherwise slot 1. With none, the result is -1.
		if (getCurrentCallsCount() == 1) {
			if (mGMate.mCalls[0].getStatus() != Call.CALL_STATUS_IDLE) {
				id = 0;
			} else {
				id = 1;
			}
		} else if (getCurrentCallsCount() == 2) {
			if (mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED) {
				id = 0;
			} else {
				id = 1;
			}
		}
		return id;
	}

	// send 查询sim卡联系人
	public void querySIMContactsNum() {
		mPortCall.sendQuerySIMContactsNum();
	}

	// 根据index前查询联系人
	public void querySIMContactDedailByIndex(int index) {
		mPortCall.sendQuerySIMContactDedail(index);
	}

	// send puk pin
	public void sendPINorPUK(String puk, String pin) {
		System.out.println("sendPINorPUK");
		byte[] pins = null;
		byte[] puks = null;
		try {
			// A null or empty PUK is passed on as null; the PIN is always encoded, so it must not
			// be null.
			if(puk!=null&&!"".equals(puk))puks = puk.getBytes("US-ASCII");
			pins = pin.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mPortMMI.sendPINorPUK(puks, pins);
	}
	
	/**
	 * 设置APN data
	 */
	public void sendAPNDatas(String datas,boolean isAnswer){
		System.out.println("set datas");
		try {
			String [] strs=null ;
			// Expects at least 13 comma-separated fields: APN name, four DNS parts, four proxy
			// parts, port, user name, password and auth flag.
			if(datas!=null&&!"".equals(datas))strs = datas.split(",");
			byte[] vpnnames = strs[0].getBytes("ASCII");
			String dnss="0,0,0,0";
			// DNS falls back to 0,0,0,0 and the proxy to ,,, unless all four of their parts are
			// non-empty.
			if(!"".equals(strs[1])&&!"".equals(strs[2])&&!"".equals(strs[3])&&!"".equals(strs[4])){
				dnss = strs[1]+","+strs[2]+","+strs[3]+","+strs[4];
			}else{
				dnss = "0,0,0,0";
			}
			String proxy_ip="";
			if(!"".equals(strs[5])&&!"".equals(strs[6])&&!"".equals(strs[7])&&!"".equals(strs[8])){
				proxy_ip = strs[5]+","+strs[6]+","+strs[7]+","+strs[8];
			}else{
				proxy_ip = ",,,";
			}
			// The port and the auth flag must be decimal integers; otherwise Integer.valueOf
			// throws NumberFormatException, which this catch does not handle.
			int port = Integer.valueOf(strs[9]);
			byte[] usernames = strs[10].getBytes("ASCII");
			byte[] passwords = strs[11].getBytes("ASCII");
			int isAuth = Integer.valueOf(strs[12]);
			mPortApn.sendAPNDatasToGmate(vpnnames, dnss, usernames, passwords, isAuth,proxy_ip, port, isAnswer);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
