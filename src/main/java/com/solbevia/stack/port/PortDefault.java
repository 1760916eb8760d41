/*
 * Bound from construction, this port keeps no state: Init and reset do nothing, and every frame
 * goes straight to the base Port handling.
 */
package com.solbevia.stack.port;

public class PortDefault extends Port {

	public PortDefault(short port, short service, PortManager portManager) {
		super(port, service, portManager);
		mBinded = true;
	}

	@Override
	public void Init() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void processFrame(short port, int cmd, byte[] data) {
		super.processFrame(port, cmd, data);
	}
}
