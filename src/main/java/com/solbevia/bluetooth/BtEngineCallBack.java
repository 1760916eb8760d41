/*
 * Receives a BtEngine's incoming data chunks and connection state changes; each state event
 * carries the device address.
 */
package com.solbevia.bluetooth;

import android.os.Bundle;

public interface BtEngineCallBack {
	 public void btRecvData(byte[] data);
	 public void btConnected(Bundle bundle);
	 public void btDisconnected(Bundle bundle);
	 public void btConnecting(Bundle bundle);
	 public void btConnectingFail(Bundle bundle);
}
