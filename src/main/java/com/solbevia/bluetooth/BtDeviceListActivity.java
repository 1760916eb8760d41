/*
 * Shows a picker of Bluetooth devices and returns the chosen address to the caller as a result
 * extra. Bonded devices are listed at creation, and up to three recently used addresses kept in
 * shared preferences are moved to the end of that list. A scan button starts discovery, whose
 * broadcasts fill a second list with unbonded devices and refresh the names of bonded ones.
 * Picking a bonded device also moves it to the front of the recent addresses through
 * updateLatestBluetooth, which other code can call statically. The preferences object is a static
 * field shared by the instance methods and that static method.
 */
package com.solbevia.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevia.simomate.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BtDeviceListActivity extends Activity {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Static so updateLatestBluetooth can set it without an instance; updateDeviceList returns
	 * without listing anything while it is still null.
	 */
	private static SharedPreferences mPreference;

	/**
	 * Addresses shown in the paired list; only a click on one of these updates the recent-device
	 * slots, so picking a device found by discovery leaves them unchanged.
	 */
	private List<String> mPairedDeviceAddresses = new ArrayList<String>();

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Snapshot of bonded devices taken in onCreate, which the receiver later searches when a
	 * discovered device turns out to be bonded.
	 */
	private Set<BluetoothDevice> pairedDevices;
	/**
	 * Addresses already added to the new-device list, so repeated found broadcasts for one device
	 * add it only once.
	 */
	private List<String> mNewDevicesAdress;

	private static final boolean D = true;

	private static final String TAG = "DeviceListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; it enables the title-bar spinner that doDiscovery turns
		// on and the discovery-finished broadcast turns off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bt_device_list);

		// Leaving without a pick, such as by the back key, hands the caller a canceled result.
		setResult(Activity.RESULT_CANCELED);

		mPreference = getSharedPreferences(getString(R.string.setting_preference_name), Context.MODE_PRIVATE);

		Button scanButton = (Button) findViewById(R.id.bt_button_scan);
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.bt_device_name);
		mNewDevicesAdress = new ArrayList<String>();

		ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.bt_new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		pairedDevices = mBtAdapter.getBondedDevices();

		// With no bonded devices the stored connected address is cleared, since it cannot match
		// any listed device, and the list gets a placeholder that the click listener ignores.
		if (pairedDevices.size() > 0) {
			findViewById(R.id.bt_title_paired_devices).setVisibility(View.VISIBLE);
			updateDeviceList(pairedDevices);
		} else {
			Editor editor = mPreference.edit();
			editor.putString(getString(R.string.setting_btconnected_address), "");
			editor.commit();
			String noDevices = getResources().getText(R.string.bt_none_paired).toString();
			findViewById(R.id.bt_button_scan_test).setVisibility(View.GONE);
			mPairedDevicesArrayAdapter.add(noDevices);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Any scan in progress is cancelled before a new one starts; found devices and the end of the
	 * scan arrive through mReceiver.
	 */
	private void doDiscovery() {
		if (D)
			Log.d(TAG, "doDiscovery()");

		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.bt_scanning);

		findViewById(R.id.bt_button_scan_test).setVisibility(View.GONE);
		findViewById(R.id.bt_title_new_devices).setVisibility(View.VISIBLE);

		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		mBtAdapter.startDiscovery();
	}

	/**
	 * Serves both lists. Discovery is cancelled on any click, and placeholder rows return without
	 * a result. Each real row ends with the address on its second line, so the last 17 characters
	 * are the address: a row ending in 00:11:22:33:44:55 yields exactly that string.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			mBtAdapter.cancelDiscovery();

			String info = ((TextView) v).getText().toString();
			if (info.equals(getText(R.string.bt_none_found)) || info.equals(getText(R.string.bt_none_paired))) {
				return;
			}
			// The list entries end with the 17-character MAC address
			String address = info.substring(info.length() - 17);

			if (mPairedDeviceAddresses.contains(address)) {
				BtDeviceListActivity.updateLatestBluetooth(BtDeviceListActivity.this, address);
			}

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Fills the paired list in two passes. Bonded devices not in any recent slot are added in the
	 * set's order, and those matching a slot are held back and appended afterwards in the order
	 * 03, 02, 01, so the most recent ends up last. Example: slots A, B, C with bonded devices X,
	 * A, C gives X, C, A, with B skipped because it is not bonded. It also clears the stored
	 * connected address when no bonded device has it.
	 */
	private void updateDeviceList(Set<BluetoothDevice> devices) {
		System.out.println("change the order of blues");
		if (mPreference == null) {
			return;
		}
		String deviceAdd01 = mPreference.getString("bluetooth_01", "");
		String deviceAdd02 = mPreference.getString("bluetooth_02", "");
		String deviceAdd03 = mPreference.getString("bluetooth_03", "");
		String btconnected_address = mPreference.getString(
				getString(R.string.setting_btconnected_address), "");

		boolean connectedIsPaired = false;

		String unName = getResources().getString(R.string.unknown_name);
		String name01 = unName;
		String name02 = unName;
		String name03 = unName;

		boolean paired01 = false;
		boolean paired02 = false;
		boolean paired03 = false;

		for (BluetoothDevice device : devices) {
			String deviceAddress = device.getAddress();
			String deviceName = device.getName();

			if (!connectedIsPaired && deviceAddress != null
					&& deviceAddress.equals(btconnected_address)) {
				connectedIsPaired = true;
			}

			// A stored name replaces the device's own for the one address saved under these keys;
			// the default "1" is not a device address, so nothing is overridden when no address is
			// saved.
			if (mPreference.getString("com.solbevia.intent.extra.gmate.BLUETOOTH_ADDRESS", "1").trim().equals(
					device.getAddress().trim())) {
				deviceName = mPreference.getString("com.solbevia.intent.extra.gmate.BLUETOOTH_NAME",
						deviceName);
			}

			if (deviceName == null || "".equals(deviceName)) {
				deviceName = unName;
			}

			// continue keeps each recent device out of the main list so it is added only once,
			// after the loop.
			if (deviceAddress != null && deviceAddress.equals(deviceAdd01)) {
				name01 = deviceName;
				paired01 = true;
				continue;
			}

			if (deviceAddress != null && deviceAddress.equals(deviceAdd02)) {
				name02 = deviceName;
				paired02 = true;
				continue;
			}

			if (deviceAddress != null && deviceAddress.equals(deviceAdd03)) {
				name03 = deviceName;
				paired03 = true;
				continue;
			}

			mPairedDeviceAddresses.add(device.getAddress());
			mPairedDevicesArrayAdapter.add(deviceName + "\n" + device.getAddress());
		}

		if (!connectedIsPaired) {
			Editor editor = mPreference.edit();
			editor.putString(getString(R.string.setting_btconnected_address), "");
			editor.commit();
		}

		// A slot is shown only when it holds an address and that address was among the bonded
		// devices.
		if (!"".equals(deviceAdd03) && paired03) {
			mPairedDeviceAddresses.add(deviceAdd03);
			mPairedDevicesArrayAdapter.add(name03 + "\n" + deviceAdd03);
		}
		if (!"".equals(deviceAdd02) && paired02) {
			mPairedDeviceAddresses.add(deviceAdd02);
			mPairedDevicesArrayAdapter.add(name02 + "\n" + deviceAdd02);
		}
		if (!"".equals(deviceAdd01) && paired01) {
			mPairedDeviceAddresses.add(deviceAdd01);
			mPairedDevicesArrayAdapter.add(name01 + "\n" + deviceAdd01);
		}
	}
	
	/**
	 * Handles discovery broadcasts. An unbonded device is added to the new-device list once per
	 * address. A bonded device replaces its own paired-list row in place, so a name learned during
	 * the scan shows at the same position.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					String address = device.getAddress();
					if (!mNewDevicesAdress.contains(address)) {
						mNewDevicesAdress.add(address);
						String devicename = device.getName();
						if (devicename == null || "".equals(devicename)) {
							devicename = getResources().getString(R.string.unknown_name);
						}
						mNewDevicesArrayAdapter.add(devicename + "\n" + address);
					}
				} else {
					// Refresh the name shown for an already paired device
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice temp : pairedDevices) {
							if (device.getAddress().equals(temp.getAddress())) {
								String tempdevicename = temp.getName();
								if (tempdevicename == null || "".equals(tempdevicename)) {
									tempdevicename = getResources().getString(R.string.unknown_name);
								}
								String devicename = device.getName();
								if (devicename == null || "".equals(devicename)) {
									devicename = getResources().getString(R.string.unknown_name);
								}
								// getPosition returns -1 when the row built from the bonded set's
								// name is not in the list, for example when a stored name override
								// was shown instead, and then the row is left as it is.
								int position = mPairedDevicesArrayAdapter.getPosition(tempdevicename + "\n"
										+ temp.getAddress());
								if (position >= 0) {
									mPairedDevicesArrayAdapter.remove(tempdevicename + "\n"
											+ temp.getAddress());
									mPairedDevicesArrayAdapter.insert(devicename + "\n" + device.getAddress(),
											position);
								}
							}
						}
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				mNewDevicesArrayAdapter.clear();
				mNewDevicesAdress.clear();
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.bt_select_device);

				// The placeholder added here matches bt_none_found, which the click listener
				// ignores.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.bt_none_found).toString();
					mNewDevicesArrayAdapter.add(noDevices);
				}
			}
		}
	};

	/**
	 * Keeps the three most recent addresses in bluetooth_01..03, newest first. A new address goes
	 * into 01, shifts 01 to 02 and 02 to 03, and drops the old 03. Choosing 02 or 03 moves it to
	 * the front. Choosing 01 changes nothing. Example: slots A,B,C and choosing C gives C,A,B.
	 */
	public static void updateLatestBluetooth(Context context, String address) {
		System.out.println("update database...");
		if (address == null || "".equals(address)) {
			return;
		}
		// Reassigns the shared static field that the activity's instance methods also read.
		mPreference = context.getSharedPreferences(context.getString(R.string.setting_preference_name), Context.MODE_PRIVATE);

		String deviceAdd01 = mPreference.getString("bluetooth_01", "");
		String deviceAdd02 = mPreference.getString("bluetooth_02", "");
		String deviceAdd03 = mPreference.getString("bluetooth_03", "");

		if (!address.equals(deviceAdd01) && !address.equals(deviceAdd02)
				&& !address.equals(deviceAdd03)) {
			mPreference.edit().putString("bluetooth_01", address).putString("bluetooth_02", deviceAdd01)
					.putString("bluetooth_03", deviceAdd02).commit();
		} else if (address.equals(deviceAdd02)) {
			// Slot 03 is not written here, so it keeps its value: A, B, C and choosing B gives B,
			// A, C.
			mPreference.edit().putString("bluetooth_01", deviceAdd02).putString("bluetooth_02", deviceAdd01)
			.commit();
		} else if (address.equals(deviceAdd03)) {
			mPreference.edit().putString("bluetooth_01", deviceAdd03).putString("bluetooth_02", deviceAdd01)
			.putString("bluetooth_03", deviceAdd02).commit();
		}
	}

}
