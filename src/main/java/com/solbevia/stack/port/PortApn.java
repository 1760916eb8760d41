/*
 * Connects one port of the stack to the platform layer for the device's mobile data link. Incoming
 * frames are sorted by command code, their byte payloads are decoded, and the results become
 * platform notifications. Public methods go the other way: they encode outgoing commands and send
 * them through the port manager's reliable frame sender. Incoming handlers read the payload with
 * StackReader and pass along a StackInteger offset that each read moves forward. The APN parameter
 * buffer is sized before any write, so the writes fill it exactly.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

public class PortApn extends Port {

	/**
	 * Bytes of the APN frame that do not depend on input lengths: eight one-byte length, flag or
	 * count fields plus the two-byte proxy port.
	 */
	private static final int APN_FIXED_LEN = 10;

	public PortApn(short port, short service, PortManager portManager) {
		super(port, service, portManager);
	}

	@Override
	public void Init() {
	}
	
	@Override
	public void processFrame(short port,int cmd, byte[] data) {
		// The base class gets every frame, unsupported commands included, before this switch
		// decodes by cmd.
		super.processFrame(port, cmd, data);
		switch (cmd) {
		case 1550:// Gmate请求APN参数
			recvApnRequestFromGmate();			
			break;
			
		case 1555:// Gmate拨号上网成功，获取IP地址
			getIpTunnelReadyInfo(data);
			break;
		case 1554:// Gmate是否收到APN参数的ACK
			recvAckOfSetApnParas(data);
			break;
		case 1556://Gmate通知ip通道已断开
			revIpTunnelLost();
			break;
		case 1558:
			revSendAndRevData(data);
			break;
		case 1549:// 接收ip数据(发送到手机中的)
			revIpPackFromGMate(data);
			break;
		default:
			Log.print("not supported cmd.");
			break;

		}
	}
	
	
	private void revIpTunnelLost() {
		mPortManager.mPlatform.notifyIpTunnelLost();
	}

	private void revSendAndRevData(byte[] msg) {
		// The payload holds two unsigned 32-bit counters, sent and then received, so anything
		// under 8 bytes is dropped.
		if (msg == null || msg.length < 8) {
			Log.print("invalid data statistics frame.");
			return;
		}
		StackInteger retOff = new StackInteger(0);
		long senddata = StackReader.ReadUint32(msg, retOff.getValue(), retOff);
		
		// The first read moved retOff to 4, so this read takes bytes 4 to 7.
		long revdata = StackReader.ReadUint32(msg, retOff.getValue(), retOff);
		mPortManager.mPlatform.notifyGetDataStc(senddata, revdata);
	}

	private void getIpTunnelReadyInfo(byte[] msg) {
		
		if (msg == null || msg.length < 1) {
			Log.print("invalid ip tunnel frame.");
			return;
		}
		StackInteger retOff = new StackInteger(0);
		// Frame layout is an ip length byte, the ip bytes, a dns length byte and then the dns
		// bytes, read in that order.
		short len_ip = StackReader.ReadUint8(msg, retOff.getValue(),
				retOff);
		// len_ip bytes of ip followed by one byte of dns length
		if (len_ip <= 0 || retOff.getValue() + len_ip + 1 > msg.length) {
			Log.print("invalid ip length in ip tunnel frame.");
			return;
		}
		// parase ip
		byte[] ipBytes = StackReader.ReadByteArray(msg, retOff.getValue(),
				len_ip, retOff);
		// parase dns
		short len_dns = StackReader.ReadUint8(msg, retOff.getValue(),
				retOff);
		// A dns length of zero is allowed; then no dns bytes are read and dnsAddress stays empty.
		if (len_dns < 0 || retOff.getValue() + len_dns > msg.length) {
			Log.print("invalid dns length in ip tunnel frame.");
			return;
		}
		byte[] dnsBytes = null;
		if (len_dns > 0) {
			dnsBytes = StackReader.ReadByteArray(msg, retOff.getValue(),
					len_dns, retOff);
		}
		
		String dnsAddress = "";
		String dnsAddressFoce = "";
		String ipAddDotFoce = "";
		int ipValue;
		int dnsValue;
		for(int i = 0;i < len_ip;i++){
			ipValue = ipBytes[i] >= 0 ? ipBytes[i] : ipBytes[i] + 256;
			ipAddDotFoce += String.valueOf(ipValue) + ".";
		}
		// len_ip was checked to be positive, so there is always a trailing dot to strip.
		String ipAddDot = ipAddDotFoce.substring(0, ipAddDotFoce.length()-1);
		if(len_dns > 0){
			for(int i = 0;i < len_dns;i++){
				 dnsValue = dnsBytes[i] >= 0 ? dnsBytes[i] : dnsBytes[i] + 256;
				 dnsAddressFoce += String.valueOf(dnsValue)	+ ".";
			}
			dnsAddress = dnsAddressFoce.substring(0, dnsAddressFoce.length()-1);
		}
		
		System.out.println("dailed ip address:" + ipAddDot+ "  dns from gmate:"+ dnsAddress);
		mPortManager.mPlatform.notifyFinishDialIp(ipAddDot, dnsAddress);
	}

	private void revIpPackFromGMate(byte[] apiContent) {
		mPortManager.mPlatform.notifyIpFromGmate(apiContent);
	}

	private void recvAckOfSetApnParas(byte[] msg) {
		if (msg == null || msg.length < 1) {
			Log.print("invalid apn ack frame.");
			return;
		}
		StackInteger retOff = new StackInteger(0);
		short result = StackReader
				.ReadUint8(msg, retOff.getValue(), retOff);
		mPortManager.mPlatform.notifyAckOfSetApnParas(result);
	}


	
	/**
	 * 启动Gmate
	 */
	public void startConnectGMateNet(){
		mPortManager.mRxTx.sendReliableFrame(mPort,1547,null,false);
	}

	/**
	 * 发送ip数据到Gmate
	 */
	public void sendIpPackToGMate(byte[] ipPack){
		// The packet is copied into a new buffer of the same length. Outbound packets use the same
		// code 1549 as inbound IP data.
		byte[] msg = new byte[ipPack.length];
		int off = 0;
		StackWriter.WriteByteArray(msg, off, ipPack);
		mPortManager.mRxTx.sendReliableFrame(mPort, 1549, msg, false);
	}

	/**
	 * 终止Gmate联网
	 */
	public void stopGMateNet(){
		mPortManager.mRxTx.sendReliableFrame(mPort, 1548,null,false);
	}
	
	public void sendAPNDatasToGmate(byte[] vpnname, String dnss,
			byte[] username, byte[] password, int isAuth,String proxyIpStr,int port,boolean isResetPara) {
		// dnss must be comma-separated decimal numbers, each written as one byte. "8,8,4,4" gives
		// a count of 4 followed by 8, 8, 4, 4. An empty string splits into one empty token, and
		// Integer.valueOf then throws NumberFormatException.
		String[] dnses = dnss.split(",");
		String[] proxyIp = null;
		
		
		int len_vpnname = vpnname.length;
		int len_username = username.length;
		int len_password = password.length;
		int proxy_ip_len = 0;
	
		int[] dnsvaluse = new int[dnses.length];
		for (int i = 0; i < dnses.length; i++) {
			dnsvaluse[i] = Integer.valueOf(dnses[i]);
			
		}
		
		//proxyIp格式"xxx,xxx,xxx,xxx"，为空时是""或者",,,"
		if("".equals(proxyIpStr) || ",,,".equals(proxyIpStr)){
			
		}else{
			// A proxy string other than "" or ",,," is split like dns, one byte per token.
			proxyIp = proxyIpStr.split(",");
			proxy_ip_len = proxyIp.length;
		}
		// Example with vpnname 5 bytes, username 3, password 4, dns "8,8,8,8" and no proxy: 5 + 10
		// + 3 + 4 + 4 + 3 + 4 + 0 = 33, which is exactly what the writes below fill.
		int len = len_vpnname + APN_FIXED_LEN + len_username + len_password
				+ dnses.length+len_username+len_password+proxy_ip_len; // name+name_len+username_len+password_len+dns_len
		byte[] msg = new byte[len];
		int off = 0;
		// vpn name
		off = StackWriter.WriteUint8(msg, off, len_vpnname);
		off = StackWriter.WriteByteArray(msg, off, vpnname);
		// 是否需要验证
		off = StackWriter.WriteUint8(msg, off, isAuth);
		// user name
		off = StackWriter.WriteUint8(msg, off, len_username);
		off = StackWriter.WriteByteArray(msg, off, username);
		// password
		off = StackWriter.WriteUint8(msg, off, len_password);
		off = StackWriter.WriteByteArray(msg, off, password);
		// dns
		off = StackWriter.WriteUint8(msg, off, dnses.length);
		for (int i = 0; i < dnsvaluse.length; i++) {
			off = StackWriter.WriteUint8(msg, off, dnsvaluse[i]);
		}
		//proxy  Server port
		off = StackWriter.WriteUint16(msg, off, port);
		//proxy Server ip length
		if(!"".equals(proxyIpStr) && !",,,".equals(proxyIpStr)){
			off = StackWriter.WriteUint8(msg, off, proxy_ip_len);
			int[] proxyInts = new int[proxy_ip_len];
			for(int j = 0;j < proxy_ip_len;j++){
				proxyInts[j] = Integer.valueOf(proxyIp[j]);
			}
			for(int j = 0; j < proxyInts.length;j++){
				off = StackWriter.WriteUint8(msg, off, proxyInts[j]);
			}
		}else{//proxyIp"lenth"=0,传输长度为0
			off = StackWriter.WriteUint8(msg, off, proxy_ip_len);
		}
		// user name
		off = StackWriter.WriteUint8(msg, off, len_username);
		off = StackWriter.WriteByteArray(msg, off, username);
		// password
		off = StackWriter.WriteUint8(msg, off, len_password);
		off = StackWriter.WriteByteArray(msg, off, password);
		// isResetPara false sends command 1553 and true sends 1551, both with the same payload.
		if(!isResetPara){
			mPortManager.mRxTx.sendReliableFrame(mPort,1553,msg,false);
		}else{
			mPortManager.mRxTx.sendReliableFrame(mPort, 1551, msg, false);
		}
	}
	
	private void recvApnRequestFromGmate(){
		mPortManager.mPlatform.notifyRequestAPN();
	}

}
