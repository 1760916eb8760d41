/*
 * Packs and unpacks the frames of a firmware update. The send methods build the 0x0E01 version
 * query, the 0x0E03 start, the 0x0E05 data chunks and the 0x0E07 completion. processFrame routes
 * the replies (0x0E02, 0x0E04, 0x0E06, 0x0E07, 0x0E0A, 0x0E0C) to the matching Platform
 * notifications. No update state is kept here, so the caller orders the steps. A reboot frame is
 * acknowledged on the link before the platform hears of it.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

public class PortFirmware extends Port {

	public PortFirmware(short port, short service, PortManager portManager) {
		super(port, service, portManager);
	}

	@Override
	public void Init() {
	}

	@Override
	public void processFrame(short port, int cmd, byte[] data) {
		// Unlike PortChannel, this never calls super.processFrame. Unknown commands are ignored
		// without logging.
		switch (cmd) {
		case 0x0E02:
			recvReportVersion(data);
			break;
		case 0x0E04:
			recvStartUpdateAck();
			break;
		case 0x0E06:
			recvUpdatingDataAck(data);
			break;
		case 0x0E07:
			recvCompleteUpdate(data);
			break;
		case 0x0E0A:
			recvReboot();
			break;
		case 0x0E0C:
			recvUpdateException();
			break;
		default:
			break;
		}
	}

	// 查询版本
	public void sendQueryVersion(byte[] version) {
		// The version bytes are prefixed with their 16-bit length, so a 5-byte version gives a
		// 7-byte frame.
		byte[] msg = new byte[2 + version.length];
		int off = 0;
		off = StackWriter.WriteUint16(msg, off, version.length);
		StackWriter.WriteByteArray(msg, off, version);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x0E01, msg,
				false);
	}

	// 回应版本
	public void recvReportVersion(byte[] data) {
		// The payload is not parsed; the platform is only told that a report arrived.
		mPortManager.mPlatform.notifyFirmwareReportVersion();
	}

	// 升级信息完毕
	public void recvCompleteUpdate(byte[] data) {
		StackInteger retOff = new StackInteger(0);
		// The first payload byte is the completion state handed to the platform.
		short state = StackReader.ReadUint8(data, retOff.getValue(), retOff);
		mPortManager.mPlatform.notifyFirmwareCompleteUpdate(state);
	}

	// 升级异常
	public void recvUpdateException() {
		mPortManager.mPlatform.notifyFirmwareUpdateException();
	}

	// 开始升级
	public void sendStartUpdate(byte[] version, int fileLength) {
		// Layout: 32-bit total file length, 16-bit version length, then the version bytes; a
		// 3-byte version gives a 9-byte frame.
		byte[] msg = new byte[4 + 2 + version.length];
		int off = 0;
		off = StackWriter.WriteUint32(msg, off, fileLength);
		off = StackWriter.WriteUint16(msg, off, version.length);
		StackWriter.WriteByteArray(msg, off, version);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x0E03, msg,
				false);
	}

	// 开始升级
	public void recvStartUpdateAck() {
		mPortManager.mPlatform.notifyFirmwareStartUpdateAck();
	}

	// 升级数据 之带发送数据
	public void sendUpdatingData(int packetCount, int packetMaxLen,
			int packetSequence, byte[] data) {
		// Each chunk is headed by four 32-bit fields: packet count, max packet size, this packet's
		// sequence and this chunk's length. A 100-byte chunk therefore gives a 116-byte frame.
		byte[] msg = new byte[4 + 4 + 4 + 4 + data.length];
		int off = 0;
		off = StackWriter.WriteUint32(msg, off, packetCount);
		off = StackWriter.WriteUint32(msg, off, packetMaxLen);
		off = StackWriter.WriteUint32(msg, off, packetSequence);
		off = StackWriter.WriteUint32(msg, off, data.length);
		StackWriter.WriteByteArray(msg, off, data);
		mPortManager.mRxTx.sendReliableFrame(mPort, 0x0E05, msg,
				false);
	}

	// 升级数据 之已发送数据
	public void recvUpdatingDataAck(byte[] data) {
		StackInteger retOff = new StackInteger(0);
		// The ack names the acknowledged packet sequence, an unsigned 32-bit value held in a long.
		long sequence = StackReader.ReadUint32(data, retOff.getValue(), retOff);
		mPortManager.mPlatform.notifyFirmwareUpdateDataAck(sequence);
	}

	// 结束升级
	public void sendCompleteUpdate(short state) {
		byte[] msg = new byte[1];
		int off = 0;
		off = StackWriter.WriteUint8(msg, off, state);
		mPortManager.mRxTx.sendReliableFrame(mPort,
				0x0E07, msg, false);
	}

	// 升级完毕之后Gmate通知手机重启
	public void recvReboot() {
		// The 0x0E0B acknowledgement has no payload and is sent before the platform notification.
		mPortManager.mRxTx.sendReliableFrame(mPort,
				0x0E0B, null, false);
		mPortManager.mPlatform.notifyFirmwareReboot();
	}
}
