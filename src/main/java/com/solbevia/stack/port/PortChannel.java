/*
 * Bridges network channels between the far end of the framed link and local sockets. Incoming
 * 0x0601 frames open a SocketThread and store it in the manager's shared mSocketThread map under
 * its channel ID. 0x0604 frames write their payload into that socket, and 0x0603 frames cancel it
 * and remove it. The outgoing methods build the reverse frames (0x0602 success, 0x0603 close,
 * 0x0604 data, 0x022F cell info) and send them through the manager's reliable RxTx sender.
 * createChannel is the only place that adds map entries; both disconnect paths remove them.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

public class PortChannel extends Port {

	public PortChannel(short port, short service, PortManager portManager) {
		super(port, service, portManager);
	}

	@Override
	public void Init() {
		super.Init();
	}
	
	/**
	 * The base class sees every frame first. Command codes not listed here are only logged.
	 */
	public void processFrame(short port, int cmd, byte[] data) {
		// Let the base Port handle the frame first; unless that call throws, the switch below
		// still runs for every frame.
		super.processFrame(port, cmd, data);
	
		switch (cmd) {
		case 0x0601://创建通道
			createChannel(data);
			break;
		case 0x0603://通道关闭
			recvChannelDisconnect(data);
			break;
		case 0x0604://网络数据发送
			recvChannelTransmissionLoad(data);
			break;
		case 0x022E://查询基站信息
			queryNeighboringCellInfo();
			break;
		default:
			Log.print("not supported cmd.");
			break;
		}
	}

	// 创建通道
	public void createChannel(byte[] msg) {
		// Payload: channel ID byte, mode byte, then either (mode 0) a URL field and a 16-bit port,
		// or (mode 1) IP version, connect type, a 16-byte address and a 16-bit port. retOff
		// carries the running read offset from one StackReader call to the next.
		StackInteger retOff = new StackInteger(0);
		short channelID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short mode = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

		String url = null;
		int port = 0;
		String ip = "";
		short connectType = -1;
		if (mode == 0) {// 字符URL
			// Starting at offset 2 and reading msg.length - 4 bytes leaves exactly the last two
			// bytes for the port. For example, a 20-byte frame gives a URL field at offsets 2–17
			// and the port at 18–19.
			byte[] urlbyte = StackReader.ReadByteArray(msg,
					retOff.getValue(), msg.length - 4, retOff);
			// URL以0结尾，未找到结尾时长度为0
			int urlLength = 0;
			for(int i=0;i<urlbyte.length;i++){
				if(urlbyte[i]==0){
					urlLength = i;
					break;
				}
			}
			// Keep only the bytes before the terminator; new String decodes them with the platform
			// default charset.
			byte []b= new byte[urlLength];
			System.arraycopy(urlbyte, 0, b, 0, urlLength);
			try {
				url = new String(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			port = StackReader.ReadUint16(msg, retOff.getValue(), retOff);

		} else if (mode == 1) {// IP
			short ipVersion = StackReader.ReadUint8(msg, retOff.getValue(),
					retOff);
			// Only connectType 6 is accepted further down; any other value gets the channel
			// refused.
			connectType = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
			// The address field is 16 bytes wide whatever the version, so the port always follows
			// at the same offset; IPv4 uses only its first 4 bytes.
			byte[] ipByte = StackReader.ReadByteArray(msg, retOff.getValue(),
					16, retOff);
			StackInteger ipOff = new StackInteger(0);
			// IPv4 is printed as dotted decimal, so bytes C0 A8 00 01 give 192.168.0.1. Any
			// ipVersion other than 4 or 6 leaves ip empty, and the channel is still created if
			// connectType is 6.
			if (ipVersion == 4) {// IPV4
				for (int i = 0; i < 4; i++) {
					short ipPart = StackReader.ReadUint8(ipByte,
							ipOff.getValue(), ipOff);
					ip += ipPart;
					if (i != 3)
						ip += ".";
				} 
			} else if (ipVersion == 6) {// IPV6
				// Eight 16-bit groups are printed in hex without leading zeros or :: shortening,
				// as in 2001:db8:0:0:0:0:0:1.
				for (int i = 0; i < 8; i++) {
					int ipPart = StackReader.ReadUint16(ipByte, ipOff.getValue(),
							ipOff);
					ip += Integer.toHexString(ipPart);
					if (i != 7)
						ip += ":";
				}
			}
			port = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		}
	
		// A refused request goes out as a NONSUPPORT close frame and a platform notice. If a
		// socket already holds that channel ID, it is cancelled and removed as well.
		if (mode != 0 && mode != 1) {
			sendChannelDisconnect(channelID, ChannelError.CHANNEL_EXCPTION_NONSUPPORT);
		} else if(mode==1 && connectType != 6){
			sendChannelDisconnect(channelID, ChannelError.CHANNEL_EXCPTION_NONSUPPORT);
		} else {
			// The new socket gets this PortChannel. put replaces any earlier entry under the same
			// ID without cancelling it.
			SocketThread channel = new SocketThread(channelID,mode,port,url,ip,connectType,this);
			mPortManager.mSocketThread.put((int) channelID, channel);
			channel.connect();
		}
	}

	// 通道已经建立
	public void createSuccess(short channelID) {
		// The 0x0602 reply carries only the one-byte channel ID.
		byte[] data = new byte[1];
		int off = 0;
		off = StackWriter.WriteUint8(data, off, channelID);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x0602, data, false);//通道创建请求回应
	}

	// 通道状态通知
	public void recvChannelDisconnect(byte[] msg) {
		// Payload: channel ID, then a reason byte that goes to the platform unchanged. Unlike
		// sendChannelDisconnect, no 0x0603 frame is sent back.
		StackInteger retOff = new StackInteger(0);
		short channelID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short inform = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		// An unknown ID is only printed; nothing is cancelled, removed or reported to the
		// platform.
		if (mPortManager.mSocketThread.get((int) channelID) == null) {
			System.out.println("通道不存在");
		}else {
			mPortManager.mSocketThread.get((int) channelID).cancel();
			mPortManager.mSocketThread.remove((int) channelID);
			mPortManager.mPlatform.notifyChannelExcption(channelID, inform);
			System.out.println("Gmate已断开通道：" + channelID + "， 剩余通道："
					+ mPortManager.mSocketThread.size());
		}
	}
	
	/**
	 * 关闭网络
	 */
	public void sendChannelDisconnect(short channelID, int inform) {
		// A channelID of -1 sends and changes nothing.
		if (channelID != -1){ 
			// Frame 0x0603 holds the channel ID and then the reason byte. The socket is cancelled
			// and removed before the frame is sent and the platform is told; the removal runs even
			// when no socket was mapped.
			byte[] data = new byte[1 + 1];
			int off = 0;
			off = StackWriter.WriteUint8(data, off, channelID);
			off = StackWriter.WriteUint8(data, off, inform);
			SocketThread thread = mPortManager.mSocketThread.get((int) channelID);
			if (thread != null) {
				thread.cancel();
			}
			mPortManager.mSocketThread.remove((int) channelID);
			mPortManager.mRxTx.sendReliableFrame(mPort, 0x0603, data, false);
			mPortManager.mPlatform.notifyChannelExcption(channelID, inform);
			System.out.println("已断开通道：" + channelID + "， 剩余通道："
					+ mPortManager.mSocketThread.size() + ", 断开原因：" + inform);
		}
	}

	// 接受网络数据
	public void recvChannelTransmissionLoad(byte[] msg) {
		StackInteger retOff = new StackInteger(0);
		short channelID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		// Everything after the channel ID byte is written to the socket as is. Data for an ID that
		// is not in the map is logged and dropped.
		byte[] data = StackReader.ReadByteArray(msg, retOff.getValue(),
				msg.length - 1, retOff);
		if (mPortManager.mSocketThread.get((int) channelID) != null) {
			mPortManager.mSocketThread.get((int) channelID).write(data);
			Log.log16("发给网络："+channelID+": ", data);
		}else {
			Log.log16("发给网络："+channelID+": 通道已删除", data);
		}
	}

	// 网络数据发送
	public void sendChannelTransmissionLoad(short channelID, byte[] data) {
		// The outgoing 0x0604 layout mirrors the incoming one: a channel ID byte, then the raw
		// bytes. data must not be null.
		byte[] msg = new byte[1 + data.length];
		int off = 0;
		off = StackWriter.WriteUint8(msg, off, channelID);
		StackWriter.WriteByteArray(msg, off, data);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x0604, msg, false);
		Log.log16("发给Gmate：", msg);
	}
	
	//query基站消息
	public void queryNeighboringCellInfo(){
		// This only forwards the request; the 0x022F reply is packed separately by
		// sendQueryNeighboringCellInfo.
		mPortManager.mPlatform.queryNeighboringCellInfo();
	}
	
	//send基站数据
	public void sendQueryNeighboringCellInfo(int mcc, int mnc, int cgi,
			int cid) {
		// Four 32-bit fields, 16 bytes in all, in the fixed order mcc, mnc, cgi, cid.
		byte[] msg = new byte[4 + 4 + 4 + 4];
		int off = 0;
		off = StackWriter.WriteUint32(msg, off, mcc);
		off = StackWriter.WriteUint32(msg, off, mnc);
		off = StackWriter.WriteUint32(msg, off, cgi);
		off = StackWriter.WriteUint32(msg, off, cid);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x022F, msg, false);//回复基站数据
	}

}
