/*
 * Builds the basic settings screen: a startup choice kept in private shared preferences, plus
 * dialogs that change the SIM name and number, the Bluetooth name and the Bluetooth PIN through
 * the application's PortManager. onCreate wires every listener only when the application already
 * has a SimoMateService; otherwise the screen keeps its XML defaults. A single BroadcastReceiver,
 * registered in onCreate and unregistered in onDestroy, enables, disables and refreshes the three
 * dialog entries as connection, name and SIM-insertion broadcasts arrive. Text watchers cap the
 * name fields at lengths that depend on whether SmsMessage would need 16-bit encoding for the
 * text.
 */
package com.solbevia.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.solbevia.simomate.DialogPreference;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.PortManager;

public class SimoSettingsBasic extends PreferenceActivity {
	private PortManager mPortManager = null;
	private SimoMateService mSimoMateService = null;
	private SharedPreferences mPreferences = null;
	private SimoTitle mSimoTitle = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel mSimoTitle
		mSimoTitle.cancel();
		// One call removes the receiver for all four filters registered in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set, so this comes ahead of
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_basic);

		mSimoTitle = new SimoTitle(this);

		mPreferences = getSharedPreferences(getString(R.string.setting_preference_name), MODE_PRIVATE);
		mSimoMateService = ((SimoApp) getApplication()).getService();
		mPortManager = ((SimoApp) getApplication()).getPortManager();

		// IntentFilter(for GMate Status)
		IntentFilter filter0 = new IntentFilter("com.solbevia.gmate.CONNECTED");
		// The same receiver is registered once per action; onReceive tells them apart by comparing
		// the action string.
		registerReceiver(mReceiver, filter0);
		IntentFilter filter1 = new IntentFilter("com.solbevia.gmate.DISCONNECT");
		registerReceiver(mReceiver, filter1);
		IntentFilter filter2 = new IntentFilter("com.solbevia.gmate.BLUETOOTH_NAME");
		registerReceiver(mReceiver, filter2);
		IntentFilter filter3 = new IntentFilter("com.solbevia.gmate.SIM_HOT_PLUGGING");
		registerReceiver(mReceiver, filter3);

		// Add configuration item in xml
		if (mSimoMateService != null) {
			ListPreference startupSettings = (ListPreference) findPreference(getText(R.string.setting_simostartup_key));
			// Read key value
			String valueString = mPreferences.getString(getString(R.string.setting_simostartup_key), "-1");
			// "-1" is the fallback for a key that was never written. The first entry is then
			// selected and its label is shown. Otherwise the stored string is used as an index, so
			// "2" shows startup[2].
			if (valueString.equals("-1")) {
				startupSettings.setValue(getResources().getStringArray(R.array.startupvalues)[0]);
				startupSettings.setSummary(getResources().getStringArray(R.array.startup)[0]);
			} else {
				startupSettings.setSummary(getResources().getStringArray(R.array.startup)[Integer.parseInt(valueString)]);
			}
			// The stored value must be a numeric string that indexes R.array.startup. This means
			// each entry of startupvalues has to be a valid index into that label array.
			startupSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					int value = Integer.valueOf((String) newValue);
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString(getString(R.string.setting_simostartup_key), (String) newValue);
					// commit writes synchronously, so the value is on disk before the summary
					// changes. Returning true lets the ListPreference accept the new value as
					// well.
					editor.commit();
					preference.setSummary(getResources().getStringArray(R.array.startup)[value]);
					return true;
				}
			});

			final DialogPreference simSettings = (DialogPreference) findPreference(getText(R.string.setting_sim_key));
			// setOnPreferenceClick function is used to install initialization function of Preference item (display
			// latest date, etc.)
			simSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				// Fills the SIM dialog from the first entry of mSims each time the entry is
				// clicked, after a length limit has been attached to the name field.
				public boolean onPreferenceClick(Preference preference) {
					PortManager portManager = ((SimoApp) getApplicationContext()).getPortManager();

					DialogPreference dialogPreference = (DialogPreference) preference;
					final EditText name = (EditText) dialogPreference.getDialog().findViewById(R.id.settings_sim_name);
					// set EditText and restrict input here!!!
					name.addTextChangedListener(new TextWatcher() {

						// needsUtf16 is true when the text needs 16-bit SMS encoding. That switches the
						// name limit from 14 characters to 6.
						private boolean needsUtf16 = false;
						private CharSequence text;
						private int selectionStart;
						private int selectionEnd;

						@Override
						public void afterTextChanged(Editable s) {
							selectionStart = name.getSelectionStart();
							selectionEnd = name.getSelectionEnd();
							// In 16-bit mode the limit is 6 characters, and in 7-bit mode it is
							// 14. For example, typing a 15th plain character gives length 15 > 14,
							// so the character just before the cursor is deleted and the field
							// goes back to 14.
							if (needsUtf16 && text.length() > 6) { // utf-16 format
								s.delete(selectionStart - 1, selectionEnd);
								int tempSelection = selectionStart;
								name.setText(s);
								name.setSelection(tempSelection); // set cursor at suitable location
							} else if (!needsUtf16 && text.length() > 14) { // ascii
								s.delete(selectionStart - 1, selectionEnd); // delete last typed character
								int tempSelection = selectionStart;
								name.setText(s);
								name.setSelection(tempSelection);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							text = s;
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							onUserInteraction();
							// Element 3 of calculateLength is the encoding code unit size. A value
							// of 1 means the 7-bit GSM alphabet, and any other value is treated
							// here as 16-bit.
							int codeUnitSize = SmsMessage.calculateLength(s, false)[3];
							if (codeUnitSize != 1) { // utf-16 encoding
								needsUtf16 = true;
							} else { // ascii encoding
								needsUtf16 = false;
							}
						}

					});
					// The watcher is attached before this fill, so the stored name passes through
					// the same length check.
					name.setText(portManager.mGMate.mSims[0].getName());

					TextView number = (TextView) dialogPreference.getDialog().findViewById(R.id.settings_sim_number);
					number.setText(portManager.mGMate.mSims[0].getNumber());
					return true;
				}

			});
			// OnClick function is used to set preference item
			simSettings.setOnClickListener(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					PortManager portManager = ((SimoApp) getApplicationContext()).getPortManager();
					if (portManager.isGMateConnected()) {
						// Changes are dropped without notice when the GMate is not connected.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							TextView name = (TextView) simSettings.getDialog().findViewById(R.id.settings_sim_name);
							TextView number = (TextView) simSettings.getDialog().findViewById(R.id.settings_sim_number);
							// Name and number are read from the dialog views only on the positive
							// button, and are passed together in one call.
							portManager.setSimNameAndNumber(name.getText().toString(), number.getText().toString());
						}
					}
				}
			});
			// Check SIM card status
			if (mPortManager.mGMate.mSims[0].getType() == 2) {
				simSettings.setEnabled(false);
			}

			// Config GMate Name.
			final DialogPreference gmateNameSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_name_key));
			// setOnPreferenceClick function is used to install initialization function of Preference item (display
			// latest date, etc.)
			gmateNameSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// Shows the current Bluetooth name in the dialog and also writes it to the saved
				// preference copy. The same length check as the SIM name applies, but with limits
				// of 9 and 15.
				public boolean onPreferenceClick(Preference preference) {

					DialogPreference dialogPreference = (DialogPreference) preference;
					final EditText name = (EditText) dialogPreference.getDialog().findViewById(R.id.setting_gmate_name);

					// set EditText and restrict input here!!!
					name.addTextChangedListener(new TextWatcher() {

						private boolean needsUtf16 = false;

						private CharSequence text;
						private int selectionStart;
						private int selectionEnd;

						@Override
						public void afterTextChanged(Editable s) {
							selectionStart = name.getSelectionStart();
							selectionEnd = name.getSelectionEnd();
							// The limit is 9 characters when 16-bit encoding is needed and 15
							// otherwise. A 16th plain character, or a 10th character when one
							// needs 16-bit encoding, is removed as soon as it is typed.
							if (needsUtf16 && text.length() > 9) { // utf-16 format
								s.delete(selectionStart - 1, selectionEnd);
								int tempSelection = selectionStart;
								name.setText(s);
								name.setSelection(tempSelection); // set cursor at suitable location
							} else if (!needsUtf16 && text.length() > 15) { // ascii
								s.delete(selectionStart - 1, selectionEnd); // delete last typed character
								int tempSelection = selectionStart;
								name.setText(s);
								name.setSelection(tempSelection);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							text = s;
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							onUserInteraction();
							int codeUnitSize = SmsMessage.calculateLength(s, false)[3];
							if (codeUnitSize != 1) { // utf-16 encoding
								needsUtf16 = true;
							} else { // ascii encoding
								needsUtf16 = false;
							}
						}

					});
					name.setText(mPortManager.mGMate.getBluetoothName());

					saveBlueToothName(mPortManager.mGMate.getBluetoothName());

					return true;
				}
			});
			// OnClick function is used to set preference item
			gmateNameSetting.setOnClickListener(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					PortManager portManager = ((SimoApp) getApplicationContext()).getPortManager();
					if (portManager.isGMateConnected()) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							TextView name = (TextView) gmateNameSetting.getDialog().findViewById(R.id.setting_gmate_name);
							// The new name is sent to the device, shown as the summary and saved
							// to preferences, in that order, and only while connected.
							portManager.setBluetoothName(name.getText().toString());
							gmateNameSetting.setSummary(name.getText());

							saveBlueToothName(name.getText().toString());
						}
					}
				}
			});

			// Gmate Password setting process
			final DialogPreference gmatePasswordSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_pin_key));
			gmatePasswordSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					return true;
				}
			});
			// OnClick function is used to set preference item
			gmatePasswordSetting.setOnClickListener(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Any button other than negative, including neutral, runs the checks below.
					if (mPortManager.isGMateConnected() && which != DialogInterface.BUTTON_NEGATIVE) {
						TextView newPin = (TextView) gmatePasswordSetting.getDialog().findViewById(
								R.id.setting_gmate_new_password);
						TextView confirmPin = (TextView) gmatePasswordSetting.getDialog().findViewById(
								R.id.setting_gmate_confirm_password);
						TextView oldPin = (TextView) gmatePasswordSetting.getDialog().findViewById(
								R.id.setting_gmate_old_password);
						// The checks run in order and the first failure shows its toast: the old
						// PIN must equal the current one, the new PIN must not be empty, and the
						// new PIN must match its confirmation. Only when all three pass is the PIN
						// changed.
						if (!oldPin.getText().toString().equals(mSimoMateService.getPortManager().mGMate.getBluetoothPIN())) {
							ToastFactory.showToastById(SimoSettingsBasic.this, R.string.setting_wrong_old_password_toast);
						} else if (newPin.getText().toString().equals("")) {
							ToastFactory.showToastById(SimoSettingsBasic.this, R.string.setting_new_password_null);
						} else if (!newPin.getText().toString().equals(confirmPin.getText().toString())) {
							ToastFactory.showToastById(SimoSettingsBasic.this, R.string.setting_wrong_password_toast);
						} else {
							mPortManager.setBluetoothPIN(confirmPin.getText().toString());
							ToastFactory.showToastById(SimoSettingsBasic.this, R.string.setting_input_ok_toast);
						}
					}
				}
			});
			// At creation, only the name and PIN entries are disabled when not connected. The SIM
			// entry is left as set by its type check above.
			if (!mSimoMateService.isGMateConnected()) {
				gmateNameSetting.setSummary("");
				gmateNameSetting.setEnabled(false);

				gmatePasswordSetting.setEnabled(false);
			}
		}
	}

	/**
	 * Keeps a trimmed copy of the Bluetooth name under a fixed key in the private preferences. It
	 * does nothing when called before onCreate has loaded mPreferences.
	 */
	private void saveBlueToothName(String bluetoothName) {
		if (mPreferences != null) {
			mPreferences.edit().putString("com.solbevia.intent.extra.gmate.BLUETOOTH_NAME", bluetoothName.trim()).commit();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Each action updates the entries that it affects.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read again here, as it is unset when onCreate found no service.
			mPortManager = ((SimoApp) getApplication()).getPortManager();
			if (action.equals("com.solbevia.gmate.CONNECTED")) {
				DialogPreference simSettings = (DialogPreference) findPreference(getText(R.string.setting_sim_key));
				// CONNECTED re-enables all three dialog entries. The SIM entry is an exception: it
				// stays disabled when the first SIM's type is 2, the same rule used in onCreate.
				if (mPortManager.mGMate.mSims[0].getType() == 2) {
					simSettings.setEnabled(false);
				} else {
					simSettings.setEnabled(true);
				}
				DialogPreference gmateNameSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_name_key));
				gmateNameSetting.setEnabled(true);
				gmateNameSetting.setSummary(mPortManager.mGMate.getBluetoothName());
				saveBlueToothName(mPortManager.mGMate.getBluetoothName());

				DialogPreference gmatePasswordSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_pin_key));
				gmatePasswordSetting.setEnabled(true);
			} else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
				// DISCONNECT disables all three entries and clears the name summary, matching what
				// onCreate does for a missing connection.
				DialogPreference simSettings = (DialogPreference) findPreference(getText(R.string.setting_sim_key));
				simSettings.setEnabled(false);

				DialogPreference gmateNameSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_name_key));
				gmateNameSetting.setEnabled(false);
				gmateNameSetting.setSummary("");

				DialogPreference gmatePasswordSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_pin_key));
				gmatePasswordSetting.setEnabled(false);

			} else if (action.equals("com.solbevia.gmate.BLUETOOTH_NAME")) {
				// Display latest name modification, missing this will not display the latest name.
				DialogPreference gmateNameSetting = (DialogPreference) findPreference(getText(R.string.setting_gmate_name_key));
				gmateNameSetting.setSummary(mPortManager.mGMate.getBluetoothName());

				saveBlueToothName(mPortManager.mGMate.getBluetoothName());
			} else if (action.equals("com.solbevia.gmate.SIM_HOT_PLUGGING")) {
				DialogPreference simSettings = (DialogPreference) findPreference(getText(R.string.setting_sim_key));
				// A missing "state" extra reads as 0, which disables the SIM entry. Any nonzero
				// value enables it.
				short state = intent.getShortExtra("state", (short) 0);
				if (state == 0) {
					simSettings.setEnabled(false);
				} else {
					simSettings.setEnabled(true);
				}
			}
		}
	};
}
