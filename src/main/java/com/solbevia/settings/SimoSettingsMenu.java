/*
 * Top-level settings menu. Each entry opens a sub-settings activity through startIntent, and an
 * About dialog shows version, device and local-IP details. A Vibration entry is added or removed
 * at runtime: addGmateVibration runs once in onCreate, and the receiver re-runs the add or remove
 * step whenever the vibration broadcast arrives or the device disconnects. The add step checks for
 * an existing entry by key, so repeated broadcasts do not add duplicates.
 */
package com.solbevia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.solbevia.simomate.DialogPreference;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.stack.port.PortManager;

public class SimoSettingsMenu extends PreferenceActivity {

	private PortManager mPortManager = null;
	private SimoMateService mService = null;
	private SharedPreferences mPreferences = null;
	public final static int BOOT = 0;
	public final static int NO_BOOT = 1;
	private PreferenceScreen mPreferenceScreen = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This removes the receiver for both filters registered in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_menu);

		mPreferences = getSharedPreferences(getString(R.string.setting_preference_name), MODE_PRIVATE);
		mService = ((SimoApp) getApplication()).getService();
		mPortManager = ((SimoApp) getApplication()).getPortManager();

		// IntentFilter for extra info update
		IntentFilter filter = new IntentFilter("com.solbevia.intent.extra.gmate.VIBRATION");
		registerReceiver(mReceiver, filter);
		IntentFilter filter2 = new IntentFilter("com.solbevia.gmate.DISCONNECT");
		registerReceiver(mReceiver, filter2);

		// The screen is looked up before addGmateVibration, because that method adds its entry to
		// this screen.
		mPreferenceScreen = (PreferenceScreen) findPreference(getText(R.string.setting_menu_key));
		addGmateVibration();

		// set listener for each item(order in xml)
		Preference setting_basic = findPreference(getText(R.string.setting_basic_key));
		Preference setting_voice = findPreference(getText(R.string.setting_voice_key));
		Preference setting_network = findPreference(getText(R.string.setting_network_key));
		Preference setting_audio = findPreference(getText(R.string.setting_audio_key));

		setting_basic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startIntent(0);
				// Returning false lets the framework continue its own click handling after the
				// activity has been started.
				return false;
			}
		});

		setting_voice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startIntent(1);
				return false;
			}
		});

		setting_network.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startIntent(2);
				return false;
			}
		});

		setting_audio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startIntent(3);
				return false;
			}
		});

		// Menu about
		DialogPreference gmateAbout = (DialogPreference) findPreference(getText(R.string.setting_gmate_about_key));
		gmateAbout.setPositiveButtonText(R.string.back_key);
		gmateAbout.setNegativeButtonText("");
		gmateAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			// Fills the About dialog each time it is opened. The app version is always set, but
			// the device fields are set only while connected.
			public boolean onPreferenceClick(Preference preference) {
				DialogPreference aboutDialog = (DialogPreference) preference;
				TextView skyroamVersion = (TextView) aboutDialog.getDialog().findViewById(R.id.skyroam_version);
				skyroamVersion.setText(getResources().getString(R.string.skyroam_version));

				if (mService.isGMateConnected()) {
					TextView btmateVersion = (TextView) aboutDialog.getDialog().findViewById(R.id.imate_version);
					btmateVersion.setText(mPortManager.mGMate.getSoftVersion());

					TextView bluetoothAddress = (TextView) aboutDialog.getDialog().findViewById(R.id.bluetooth_address);
					bluetoothAddress.setText(mPortManager.mGMate.getBluetoothAddress());

					TextView gmateSN = (TextView) aboutDialog.getDialog().findViewById(R.id.gmate_sn);
					gmateSN.setText(mPortManager.mGMate.getmSN());
				}

				TextView tv_Ip_title = (TextView) aboutDialog.getDialog().findViewById(R.id.tv_ip_title);
				TextView tv_localIp = (TextView) aboutDialog.getDialog().findViewById(R.id.tv_local_ip);
				boolean isGprsOn = mPreferences.getBoolean(getString(R.string.key_gprs_swith), false);

				// The IP title and value are shown together only when all of these hold:
				// connected, the GPRS switch preference is on, and mlocalIp is non-null and not
				// blank. Otherwise both are hidden.
				if (mService.isGMateConnected() && isGprsOn && mService.mSimoNetwork.mlocalIp != null
						&& !"".equals(mService.mSimoNetwork.mlocalIp.trim())) {
					tv_localIp.setText(mService.mSimoNetwork.mlocalIp);
					tv_localIp.setVisibility(View.VISIBLE);
					tv_Ip_title.setVisibility(View.VISIBLE);
				} else {
					tv_localIp.setVisibility(View.GONE);
					tv_Ip_title.setVisibility(View.GONE);
				}

				return true;
			}
		});
	}

	// 0 basic, 1 voice, 2 network, 3 audio, 4 vibration
	private void startIntent(int item) {
		Intent intent = null;
		if (item == 0) {
			intent = new Intent(SimoSettingsMenu.this, SimoSettingsBasic.class);
		} else if (item == 1) {
			intent = new Intent(SimoSettingsMenu.this, SimoSettingsVoice.class);
		} else if (item == 2) {
			intent = new Intent(SimoSettingsMenu.this, SimoSettingsNetwork.class);
		} else if (item == 3) {
			intent = new Intent(SimoSettingsMenu.this, SimoSettingsAudio.class);
		} else if (item == 4) {
			intent = new Intent(SimoSettingsMenu.this, SimoSettingsVibration.class);
		}
		startActivity(intent);
	}

	private void addGmateVibration() {
		// The entry is added only if the vibrator flag is set and no preference with the vibration
		// key exists. This makes repeated calls from the receiver harmless.
		if (mPortManager.mGMate.ismVibratorModule() && findPreference(getString(R.string.setting_vibration_key)) == null) {
			PreferenceScreen setting_vibration = getPreferenceManager().createPreferenceScreen(SimoSettingsMenu.this);
			setting_vibration.setTitle(R.string.setting_vibration);
			setting_vibration.setKey(getString(R.string.setting_vibration_key));
			mPreferenceScreen.addItemFromInflater(setting_vibration);
			setting_vibration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					startIntent(4);
					return false;
				}
			});
			// Order 1 gives the new entry position 1 among the screen's ordered items, instead of
			// leaving it at the end.
			setting_vibration.setOrder(1);
		}
	}

	private void removeGmateVibration() {
		// This does nothing when the entry is absent, so DISCONNECT can arrive before any entry
		// was ever added.
		if (findPreference(getString(R.string.setting_vibration_key)) != null) {
			mPreferenceScreen.removePreference(findPreference(getString(R.string.setting_vibration_key)));
		}
	}

	/**
	 * BroadcastReceiver for vibration module and disconnect updates
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.solbevia.intent.extra.gmate.VIBRATION")) {
				// The vibrator flag is re-read on each VIBRATION broadcast, so the same action can
				// either add or remove the entry.
				if (mPortManager.mGMate.ismVibratorModule()) {
					addGmateVibration();
				} else {
					removeGmateVibration();
				}
			} else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
				removeGmateVibration();
			}
		}
	};
}
