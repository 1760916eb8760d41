package com.solbevia.stack.platform;

/**
 * The most interface in stack to implement is here.
 * 
 */
public interface Platform 
{
	/**
	 * iServer内部MTK收到了MT模块的初始化结束指示, S→M./Native→App
	 */
	public void notifyGmateInitEnd();

	/**
	 * The hot-plug status arrives as a raw short code.
	 */
	public void notifySimHotPluged(short simHotPlugedStatus);

	/**
	 * 获取iServer electric quantity status, Native→App
	 */
	public void notifyBattery(short percents);
	
	/**
	 * 充电状态.
	 * @param chargeStatus true 充电中
	 *          false 未充電
	 */
	public void notifyCharging(boolean chargeStatus);
	
	/**
	 * 电池已经充满
	 */
	public void notifyFullBattery();
	
	/**
	 * 低电量提示
	 */
	public void notifyChargeRequest();
	
	/**
	 * If the battery is too hot, cold, dead or something else.
	 * @param error Please refer to the code for error type.
	 */
	public void notifyBatteryException(short error);

	/**
	 * 获取iServer的signal level通知包, Native→M/App
	 */
	public void notifySignal(short signalLevels);

	/**
	 * Notify the phone bind module to enter the binding state, M→M/App
	 */
	public void recBindState();

	/**
	 * Notify the phone bind module the details of the state achieved after binding, M→M/App
	 */
	public void recDissolveState(short connState, long gmateID);

	/**
	 * Notify activate state of the bind phone.
	 */
	public void recvActivateState(short state);
	
	/**
	 * 该函数用于更新電話卡姓名和號碼信息
	 * @param name
	 * @param number
	 */
	public void notifySimNameAndNumber(String name, String number);
	
	/**
	 * Outgoing and incoming call logs share one shape: call id, number, dial time as a long, and
	 * duration as an int.
	 */
	public void notifyOutgoingCallLog(int callId, String number, long dialTime, int duration);
	
	public void notifyFirmwareReboot();
	public void notifyFirmwareReportVersion();
	
	public void notifyBluetoothName(String name);
	
	public void notifyBluetoothPIN(String pin);
	
	/**
	 * Interface members are implicitly public, so methods without the modifier are as visible as
	 * the ones marked public.
	 */
	void notifyVibratorSetting();
	
	void notifyVibratorModule();

	
	public void notifyIncomingCallLog(int callId, String number, long dialTime, int duration);
	
	/**
	 * The USSD text comes with its reply code as a separate short.
	 */
	public void recvUSSD(short reply, String text);
	
	
	void setSpeakerphoneOn(boolean on);
	
	/**
	 * 获取当前使用的SIM卡的运营商信息, Native→App.
	 */
	void notifySimOperator(String simOperator);	
	
	/**
	 * Whether iServer is connected or not.
	 */
	boolean isGMateConnected();

	void mute(boolean isMute);

	void notifyPINVerificate(short timesLeft);

	void notifyPUKVerificate(short timesLeft);

	void notifyNewContact(String name, String num);

	/**
	 * Handler received IP packet from iServer, M/App←M
	 */
	void notifyIpFromGmate(byte[] packet);

	// Inform iServer to receive audio data, M→M/App
	void notifyCallAudioStart();

	void notifyCallAudioEnd();

	/**
	 * Call audio arrives as a raw byte array, the same form as notifyIpFromGmate packets.
	 */
	void notifyCallAudioData(byte[] data);

	/**
	 * Remote hold and resume identify the call by the same int id as the local hold, resume and
	 * hang-up callbacks.
	 */
	void notifyRemoteCallHold(int id);

	void notifyRemoteCallResume(int id);

	void notifyUpdateCallLog(int callLogid, int duration, short status,
			String calledNumber, boolean incoming);

	void notifyCallHold(int id);

	/**
	 * Resume call, M→M/App
	 * 
	 * @param id
	 */
	void notifyCallResume(int id);

	/**
	 * Hang up call, M→M/App
	 */
	void notifyCallHandup(int id);

	/**
	 * Inform iServer dialing failed, M→M/App
	 */
	void notifyCallDialingError(short code);

	/**
	 * Inform iServer callee waiting, M→M/App
	 */
	void notifyCallDialing(int id);

	/**
	 * Inform iServer the line is ringing, M→M/App
	 */
	void notifyCallRinging(int id, String numberFrom);

	/**
	 * The call is connected, M→M/App
	 */
	void notifyCallConnected(int id);

	/******************************* Updates want data from iServer. ************************/
	/**
	 * Acknowledgement of the firmware update start.
	 */
	void notifyFirmwareStartUpdateAck();

	/**
	 * Process the data for firmware update.
	 * 
	 * @param offset
	 */
	void notifyFirmwareUpdateDataAck(long offset);

	// 长度不够
	/**
	 * CMD_GPRS_UPDATE_DATA_SYN_NOT_ENOUGH
	 */
	void notifyFirmwareUpdateException();

	/**
	 * Firmware update completed, M←M/App
	 * 
	 * @param code
	 */
	void notifyFirmwareCompleteUpdate(short code);

	/**
	 * The sent and received byte counts are longs, like the offset in notifyFirmwareUpdateDataAck.
	 */
	void notifyGetDataStc(long sent, long received);

	/********************************** SMS ***************************************/
	/**
	 * Looks up the contact for a phone number.
	 * 
	 * @param phoneNumber
	 * @return null if it is failed.
	 */
	String[] getContactByNumber(String phoneNumber);

	/**
	 * The receive time is a long, like the dial times of the call log callbacks.
	 */
	void addInboxSms(String from, String message, long when);

	/**
	 * 发送短信失败
	 * 
	 * @param address
	 * @param reason
	 */
	void notifyFailedSms(String address, Short reason);

	/********************************** ~ SMS ***************************************/
	void checkSnFromService();

	/************************************* SIM Contacts ******************************/

	/**
	 * Send SIM contact to handler, M→M/App
	 */
	void getNumOfSIMContacts(int count);

	/************************************* Select/Set APN ******************************/
	/**
	 * get the virtual APN setting.
	 */
	void notifyRequestAPN();

	/**
	 * Android needs to ask failed reason from platform.
	 */
	void notifyAckOfSetApnParas(int reason);

	/**
	 * Dialing IP finished with the given DNS and IP.
	 * 
	 * @param ip
	 * @param dns
	 */
	void notifyFinishDialIp(String ip, String dns);
	
	/**
	 * Notify for all kind of exceptions.
	 * @param channelID
	 * @param reason
	 */
	void notifyChannelExcption(short channelID, int reason);

	/************************************* GPRS Module ******************************/
	/**
	 * Process the IP tunnels lost.
	 */
	void notifyIpTunnelLost();

	/************************************* Cell Info ******************************/
	void queryNeighboringCellInfo();

	
	void sendBrand();
	
	/**
	 * simID and progressPercent are short codes, while progressValue is an int.
	 */
	void recvProgressReport(short simID, short progressPercent, int progressValue);
}
