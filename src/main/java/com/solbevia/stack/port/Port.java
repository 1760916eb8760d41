/*
 * Base class for a numbered port tied to a service id. It asks the stack port to bind it (command
 * 258) and confirms a successful bind (command 260), both sent reliably through the PortManager's
 * mRxTx. Subclasses override processFrame to handle incoming frames.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.StackWriter;

abstract public class Port {
	public short mPort;
	public short mService;
	public boolean mBinded = false;
	public PortManager mPortManager;

	public Port(short port, short service, PortManager portManager) {
		mPort = port;
		mService = service;
		mPortManager = portManager;
	}

	public void Init() {
	}

	public void reset() {
		mBinded = false;
	}

	public void processFrame(short port, int cmd, byte[] msg) {
		// The default only logs the frame, and reading msg.length requires msg to be non-null.
		Log.logf("<-Port=%d cmd=0x%x len=%d", port, cmd, msg.length);
	}

	public void sendPortRequest() {
		// Gateway ports (0 and 255) are never requested.
		if (mPort == PortManager.PORT_DEFAULT || mPort == PortManager.PORT_STACK) {
			return;
		}

		// After mBinded becomes true, no request is sent again until reset() clears it.
		if (mBinded)
			return;

		// The payload is three bytes: the 16-bit service id followed by the 8-bit port number. The
		// ack below uses the same layout.
		byte[] msg = new byte[3];
		int off = 0;

		off = StackWriter.WriteUint16(msg, off, mService);
		off = StackWriter.WriteUint8(msg, off, mPort);

		mPortManager.mRxTx.sendReliableFrame(PortManager.PORT_STACK,
				258, msg, false);
		return;
	}

	public void sendPortRequestSuccessAck() {
		byte[] msg = new byte[3];
		int off = 0;

		off = StackWriter.WriteUint16(msg, off, mService);
		off = StackWriter.WriteUint8(msg, off, mPort);

		mPortManager.mRxTx.sendReliableFrame(PortManager.PORT_STACK,
				260, msg, false);
		return;
	}
}
