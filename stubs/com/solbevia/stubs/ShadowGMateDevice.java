/*
 * Stands in for the remote Bluetooth device end of the RFCOMM sockets the app opens (a Robolectric
 * shadow of BluetoothDevice): the socket for the installed GMateBox's address leads to the box;
 * any other address has no device behind it, so connecting fails.
 */
package com.solbevia.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowGMateDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice mDevice;

	/**
	 * The service UUID here and the channel below are ignored in this stub, unlike Android, which
	 * uses them to reach that service on the device.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return GMateBox.socketFor(mDevice);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
		return GMateBox.socketFor(mDevice);
	}

	@Implementation
	@Override
	protected String getName() {
		GMateBox box = GMateBox.get();
		return box != null && box.address.equalsIgnoreCase(mDevice.getAddress()) ? box.name : super.getName();
	}
}
