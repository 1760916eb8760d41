/*
 * One shared instance switches call audio between the phone and a Bluetooth headset. canBluetooth
 * says whether a headset can take the audio, setBluetoothOn starts or stops SCO, and while
 * registered a receiver reacts to the headset connecting or dropping. init must run first, since
 * every other method uses the service and managers it stores.
 */
package com.solbevia.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.solbevia.audio.MediaManager;
import com.solbevia.simomate.SimoMateService;

/**
 * Routes call audio to a Bluetooth headset over SCO. MediaManager decides when; while a call has
 * audio focus this follows the headset connecting and going away.
 */
public class BluetoothWrapper {

	private static BluetoothWrapper instance;

	private SimoMateService service;
	private MediaManager mediaManager;
	private AudioManager audioManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True only while this wrapper has SCO on, so the receiver and unregister stop only a link
	 * that it started.
	 */
	private boolean isBluetoothOn = false;

	private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra reads as disconnected.
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			if (state == BluetoothProfile.STATE_CONNECTED) {
				// MediaManager routes the call again with the speaker left as it is: to the
				// headset unless the speaker is on.
				mediaManager.setSpeakerphoneOn(audioManager.isSpeakerphoneOn());
			} else if (state == BluetoothProfile.STATE_DISCONNECTED && isBluetoothOn) {
				setBluetoothOn(false);
			}
		}
	};

	public static BluetoothWrapper getInstance() {
		if (instance == null) {
			instance = new BluetoothWrapper();
		}
		return instance;
	}

	public void init(SimoMateService aService, MediaManager aMediaManager) {
		service = aService;
		mediaManager = aMediaManager;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** A headset is connected that can take call audio over SCO. */
	public boolean canBluetooth() {
		// getDefaultAdapter gives null on a device without Bluetooth, so that case returns false
		// rather than failing.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled()
				&& audioManager.isBluetoothScoAvailableOffCall()
				&& bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public void setBluetoothOn(boolean on) {
		if (on) {
			// SCO is started before it is chosen for audio, and it is switched off for audio
			// before it is stopped.
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		} else {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		isBluetoothOn = on;
	}

	public void register() {
		service.registerReceiver(headsetStateReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
	}

	/** The call gave up audio focus: stop following the headset and hand SCO back. */
	public void unregister() {
		// Must follow register, because the platform throws when a receiver that is not registered
		// is removed.
		service.unregisterReceiver(headsetStateReceiver);
		if (isBluetoothOn) {
			setBluetoothOn(false);
		}
	}
}
