/*
 * Runs the app's main tabbed screen. It builds five tabs, binds to SimoMateService, and mirrors
 * the connected device's state as CommandReceiver gets the service's broadcasts: activation and
 * binding, SIM name and number, data traffic and firmware update progress. Menu actions handle
 * Bluetooth connection, update checks and a SIM contact import. The import loops through device
 * broadcasts, a HandlerThread that writes each contact to the system contacts provider, and a
 * main-thread Handler that counts progress and asks for the next entry. Update checks end in
 * dialogs that may start DownloadFileTask, which resumes partial downloads with HTTP Range
 * requests.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.solbevia.bluetooth.BtDeviceListActivity;
import com.solbevia.phone.SimoAnswer;
import com.solbevia.phone.TelephoneActivity;
import com.solbevia.settings.SimoSettingsMenu;
import com.solbevia.sms.SimoSms;
import com.solbevia.stack.port.ActivateError;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class SimoMate extends TabActivity {

	private static final String TAG = "SimoMate";
	/**
	 * Compile-time switch that gates debug logging and also whether importPhonesFromSIM starts an
	 * import at all.
	 */
	private static final boolean D = true;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; REQUEST_ENABLE_BT has
	 * no branch there, so the enable result is ignored.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_BT_DISCOVERABLE = 3;
	
	/**
	 * Seconds of discoverability asked for; Android returns the granted duration as the result
	 * code, and onActivityResult compares it with this value.
	 */
	private static final int BT_DISCOVERABLE_DURATION = 200;
	
	private TabHost			mTabHost;
	private SimoMateService	mSimoMateService;
	private SimoTitle		mSimoTitle;
	/**
	 * A single receiver registered once per action in wrapRegisterReceiver; one unregisterReceiver
	 * call in onDestroy drops all of those registrations.
	 */
	private CommandReceiver mReceiver;
	
	/**
	 * mConnectingProgress lives from connectGMate until a CONNECTED or CONNECTFAIL broadcast;
	 * mProgressDlg is the update-check spinner; a non-null checkingDlg means an update dialog is
	 * already up.
	 */
	private ProgressDialog	mConnectingProgress;
	private ProgressDialog	mFmUpdateProgress;
	private ProgressDialog	mProgressDlg;
	private AlertDialog.Builder checkingDlg;
	
	private PortManager mPortManager;
	
	public static final String TAB_SMS = "tab_sms";

	public static final String TAB_CALL = "tab_call";

	public static final String TAB_MISSEDCALL = "tab_missedcall";
	
	/**
	 * Set when the activity was opened for the missed-call tab; onDestroy then clears the
	 * missed-call notification.
	 */
	private boolean mCancelCallNotification = false;
	
	/**
	 * Dialog id used by showDialog, onCreateDialog and onPrepareDialog for the contact import
	 * progress.
	 */
	private final int PROGRESS_DIALOG = 0;
	
	private Button activate;

	/**
	 * False when onCreate had to ask for Bluetooth to be enabled; the first Connect afterwards
	 * waits 500 ms and sets it back to true.
	 */
	private boolean isBluetoothStartBefore = true;
	
	/**
	 * Intent whose MIME type picks the tab in onStart; onCreate and onNewIntent set it, and
	 * onStart clears it once used.
	 */
	private Intent tabIntent = null;
	/**
	 * UNIT_UPDATE and INCREASE are message codes for the main-thread handler; DOWNLOADSKYROM and
	 * DOWNLOADIMATE select the DownloadFileTask action.
	 */
	public static final int UNIT_UPDATE = 3;
	static final int DOWNLOADSKYROM = 1;
	static final int DOWNLOADIMATE = 2;
	private static final int INCREASE = 0;
	/**
	 * Import state: contactNum is the count the device reported, contactIndex the last index
	 * queried (-1 before the first), ifCancelSim is set by Cancel, hasFinishImport when progress
	 * reaches contactNum; the static ones outlive an instance.
	 */
	public int contactNum = 0;
	private static int contactIndex = -1;
	private static boolean ifCancelSim = false;
	private static boolean hasFinishImport = false;
	private static ProgressDialog mdownContactsProgress;

	/**
	 * Name and number of the last contact received; the receiver writes them on the main thread
	 * and SaveContactHandler reads them on the import thread. values is reused by insertContact.
	 */
	String name_sim = "";
	String phoneNum_sim = "";
	ContentValues values = new ContentValues();
	
	/**
	 * Import worker thread and its handler, created lazily on the first GET_NEW_CONTACT and
	 * dropped when the import finishes.
	 */
	private HandlerThread handlerThread = null;
	private SaveContactHandler saveContactHandler = null;
	/**
	 * Main-thread handler created in onCreate; static so the import thread and other code can post
	 * INCREASE or UNIT_UPDATE to it.
	 */
	public static Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "- onCreate -");
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		mSimoTitle = new SimoTitle(this);

		// The service is taken from the application object, not from the binding; with none, setup
		// stops here and the receiver, tabs and button stay unset.
		mSimoMateService = ((SimoApp) getApplicationContext()).getService();
		if(mSimoMateService == null){
			return;
		}
		tabIntent = getIntent();
		// The receiver is registered only on this path, which is why onDestroy checks mReceiver
		// for null before unregistering.
		wrapRegisterReceiver(); 	
		mPortManager = mSimoMateService.getPortManager();
		 if (BluetoothAdapter.getDefaultAdapter() == null) {
	            ToastFactory.showToastById(this, R.string.bt_not_supported);
	            finish();        
	        } else {
	            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();  
	            // A disabled adapter triggers the system enable prompt and marks
	            // isBluetoothStartBefore false for the first Connect.
	            if (!btAdapter.isEnabled()) {
				    isBluetoothStartBefore = false;            	
		            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	            }
	            
	          //bind service
	            this.bindService(new Intent(this, SimoMateService.class),
	    				mConnection, 0);
	            
	            
	            
			// Tabs are added in a fixed order: 0 main, 1 phone, 2 SMS, 3 call log, 4 settings;
			// onStart selects them by these indices, so a reorder must be matched there.
			mTabHost = getTabHost();
			Resources res = getResources();
			mTabHost.addTab(mTabHost
					.newTabSpec(res.getString(R.string.tab_main))
					.setIndicator(res.getString(R.string.tab_main),
							res.getDrawable(R.drawable.tab_main_choose))
					.setContent(R.id.tab_main));
			mTabHost.addTab(mTabHost
					.newTabSpec(res.getString(R.string.tab_phone))
					.setIndicator(res.getString(R.string.tab_phone),
							res.getDrawable(R.drawable.tab_phone_choose))
					.setContent(new Intent(this, TelephoneActivity.class)));

			mTabHost.addTab(mTabHost.newTabSpec(res.getString(R.string.tab_sms))
					.setIndicator(res.getString(R.string.tab_sms),
							res.getDrawable(R.drawable.tab_sms_choose))
					.setContent(new Intent(this, SimoSms.class)));
			mTabHost.addTab(mTabHost
					.newTabSpec(res.getString(R.string.calllog))
					.setIndicator(res.getString(R.string.calllog),
							res.getDrawable(R.drawable.tab_logs_choose))
					.setContent(new Intent(this, CallLogListActivity.class)));
			mTabHost.addTab(mTabHost
					.newTabSpec(res.getString(R.string.tab_settings))
					.setIndicator(res.getString(R.string.tab_settings),
							res.getDrawable(R.drawable.tab_settings_choose))
					.setContent(new Intent(this, SimoSettingsMenu.class)));

			// 设备已连接且有来电振铃时（且不是从SimoAnswer带bundle返回），启动SimoAnswer
			if (mSimoMateService.isGMateConnected()&& getIntent().getBundleExtra("bundle")==null
					&& (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING 
							|| mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING)) {
				Intent intent = new Intent(this, SimoAnswer.class);
				startActivity(intent);
				// finish() does not return from onCreate, so the button and handler below are
				// still set up for this instance.
				finish();
			}

			activate = (Button) findViewById(R.id.activate);
			activate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When the device serial equals the stored "sn" preference and characters 1 to
					// 3 of the first SIM's IMSI differ from "466", the click stops with the
					// activate_excption_country toast; substring(1, 4) needs an IMSI of at least
					// four characters.
					if(mPortManager.mGMate.getmSN().equals(SimoMateService.mpreference.getString("sn", ""))&&!mPortManager.mGMate.mSims[0].getmGmateIMSI().substring(1, 4).equals("466")){
						ToastFactory.showToastByStr(SimoMate.this, getString(R.string.activate_excption_country));
						return;
					}
					// Activate state 1 turns the button into dissolve-bind: the request carries 1
					// or 0 from the GPRS switch preference plus the device brand, and waitBind(-1,
					// 0) shows the dissolving text until DISSOLVE_STATE arrives.
					if(mPortManager.mGMate.getmActivateState()==1){
						activate.setEnabled(false);
						if (SimoMateService.mpreference.getBoolean(getString(R.string.key_gprs_swith), false)) {
							mPortManager.mPortMMI.dissolveBind(1,Build.BRAND);
						}else{
							mPortManager.mPortMMI.dissolveBind(0,Build.BRAND);
						}
						waitBind(-1, 0);
						return;
					}
					// Otherwise an activation is sent: the state is set to -1 first so
					// gmateActivateState shows the activating text, and the outcome returns as a
					// DEVICE_ACTIVATE broadcast.
					activate.setEnabled(false);
					mPortManager.mGMate.setmActivateState((short) (-1));
					gmateActivateState((short) (-1));
					if (SimoMateService.mpreference.getBoolean(getString(R.string.key_gprs_swith), false)) {
						mPortManager.mPortMMI.sendDeciceAvticate(1);
					}else{
						mPortManager.mPortMMI.sendDeciceAvticate(0);
					}
				}
			});
			
			
			handler = new Handler(){
				public void handleMessage(Message message) {
					switch(message.what){
					case INCREASE:
						// Each INCREASE is one contact written. When progress reaches contactNum,
						// the finish flag is set and a GET_NEW_CONTACT broadcast without extras
						// makes the worker run saveSIMContact once more to shut the import down.
						// Otherwise the next index is requested. Example, contactNum 2: first
						// INCREASE gives progress 1 and queries index 1; second gives 2 and
						// finishes.
						mdownContactsProgress.incrementProgressBy(1);

						if(mdownContactsProgress.getProgress()>=contactNum){
							hasFinishImport=true;
							Intent in = new Intent("com.solbevia.phone.action.GET_NEW_CONTACT");
							sendBroadcast(in);
						}else{
							queryNextContact();
						}
						break;


					case UNIT_UPDATE:
						// Traffic shown is rsSendBytes + sendBytes - lastSendBytes, and the same
						// for received; onResume, gmateDisconnect and saveLastGprsDatas use the
						// same sum.
						UpdateSendAndRevData(SimoMateService.rsSendBytes
								+ SimoMateService.sendBytes
								- SimoMateService.lastSendBytes,
								SimoMateService.rsRvBytes + SimoMateService.revBytes
										- SimoMateService.lastRvBytes);

						break;
					default:
						break;
					}

					super.handleMessage(message);
				}
			};
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept for onStart, which runs after this and switches tab from the intent's type.
		tabIntent = intent;
		if(D)Log.e(TAG, "- onNewIntent -");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "- onStart -");
		
		// Each start checks for a waiting update dialog without starting a new check, and redraws
		// the activation and binding view from the device's stored states.
		gmateVersionTooLower(true);
		gmateActivateState((short)(-1));
		
		String tab = null;
		if(tabIntent != null){
			tab = tabIntent.getType();
		}
		if (tab != null) {
			// Choosing the missed-call tab also marks its notification for clearing in onDestroy.
			if (TAB_MISSEDCALL.equals(tab)) {   
				/* select missed call tab. */
				mTabHost.setCurrentTab(3);
				mTabHost.getTabWidget().setCurrentTab(3);
				mCancelCallNotification = true;
			} else if (TAB_SMS.equals(tab)) {
				/* select sms tab */
				mTabHost.setCurrentTab(2);
				mTabHost.getTabWidget().setCurrentTab(2);
			} else if (TAB_CALL.equals(tab)) {
				mTabHost.setCurrentTab(1);
				mTabHost.getTabWidget().setCurrentTab(1);
			}
			// Cleared so a later onStart, for example after returning from another screen, keeps
			// the tab the user is on.
			tabIntent = null;
		} else if (TelephoneActivity.add_call) {
			mTabHost.setCurrentTab(1);
			mTabHost.getTabWidget().setCurrentTab(1);
		}
		
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the PIN/PUK remaining-attempts display from values the service stored.
		mSimoTitle.pinPukImpl.dealLeftTimesOfPINOrPUK(SimoMateService.mflag_of_times, SimoMateService.mLeftTimes, mSimoTitle.mSimState);					

		long sendBytes = SimoMateService.sendBytes + SimoMateService.rsSendBytes - SimoMateService.lastSendBytes;
		long revBytes = SimoMateService.revBytes + SimoMateService.rsRvBytes - SimoMateService.lastRvBytes;
		// Live figures are used only when connected and the send sum is non-zero; otherwise the
		// totals saved by saveLastGprsDatas are shown, so a connection that has sent nothing still
		// shows the history.
		if(mSimoMateService.isGMateConnected() && sendBytes != 0){
			UpdateSendAndRevData(sendBytes, revBytes);
		}else{
			updateGprsDataFromHistory();
		}
		
		if (D) {
			Log.e(TAG, "- onResume -");
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		if (D) {
			Log.e(TAG, "- onPause -");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (D) {
			Log.e(TAG, "- onStop -");
		}
	}

	@Override
	public void onDestroy() {
		if (D) {
			Log.e(TAG, "- onDestroy -");
		}
		// Resets the service's missed-call counter to 1, cancels the notification whose id was
		// stored under CallNotificationId in the "calldata" preferences, and removes that key.
		if (mCancelCallNotification) {
			SimoMateService.sMissedCallCount = 1;
			SharedPreferences sharedata = this.getSharedPreferences("calldata",MODE_PRIVATE);
			int callNotificationId=sharedata.getInt("CallNotificationId",0); 
			mSimoMateService.mNotificationManager.cancel(callNotificationId);
			sharedata.edit().remove("CallNotificationId").commit();
		}
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		if (mSimoMateService != null && BluetoothAdapter.getDefaultAdapter() != null) { // bound only then
			unbindService(mConnection);
		}
		// Static flag reset so a later instance does not open on the phone tab.
		TelephoneActivity.add_call = false;
		mSimoTitle.cancel();
		saveContactHandler=null;
		handlerThread = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens so it follows the connection: Disconnect and
		// Import only while connected, Connect otherwise; with no service it stays empty.
		menu.clear();
		int order = 0;
		if (mSimoMateService != null) {
			if (mSimoMateService.isGMateConnected()) {				
				menu.add(0, R.id.disconnect, order++, R.string.menu_disconnect);
			} else {				
				menu.add(0, R.id.connect, order++, R.string.menu_connect);
			}
			menu.add(0, R.id.checkupdate, order++, R.string.menu_checkupdate);
			if (mSimoMateService.isGMateConnected()) {				
				menu.add(0, R.id.importPhones, order++, R.string.menu_import);
			}
			menu.add(0, R.id.exit, order++, R.string.menu_exit);
			
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.connect:
			// The first Connect after asking for Bluetooth to be enabled waits 500 ms on the UI
			// thread before requesting discoverability.
			if (!isBluetoothStartBefore) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isBluetoothStartBefore = true;
			}
			// Connecting starts with a discoverability request; onActivityResult then opens the
			// device picker and finally calls connectGMate.
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					BT_DISCOVERABLE_DURATION);
			startActivityForResult(discoverableIntent, REQUEST_BT_DISCOVERABLE);
			break;
		case R.id.disconnect:
			mSimoMateService.disconnectGMate();
			break;
		case R.id.checkupdate:
			gmateVersionTooLower(false);
			break;
		case R.id.importPhones:
			// The import runs asynchronously and continues through the NUM_SIM_CONTACTS and
			// GET_NEW_CONTACT broadcasts.
			importPhonesFromSIM();
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.exit:
			AlertDialog.Builder exitDlg = new AlertDialog.Builder(this);
			exitDlg.setIcon(R.drawable.ic_list_alert_sms_failed);
			exitDlg.setTitle(R.string.alert);
			exitDlg.setMessage(R.string.menu_exit_tip_message)
					.setCancelable(true).setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Exit closes the screen, drops the device connection and all
									// notifications, and stops the service itself.
									dialog.dismiss();
									finish();	
									mSimoMateService.disconnectGMate();
									mSimoMateService.mNotificationManager.cancelAll();
									stopService(new Intent(SimoMate.this,SimoMateService.class));									
								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * The binder is not used; the service is read again from SimoApp. onCreate binds with flags 0,
	 * which does not create the service, so this callback only runs once the service exists.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mSimoMateService = ((SimoApp) getApplicationContext()).getService();
			mPortManager = mSimoMateService.getPortManager();		
			
			// Fills in the SIM name and number from the first SIM slot when a device is already
			// connected.
			if(mSimoMateService.isGMateConnected()){
				UpdateSimNameAndNumber(mPortManager.mGMate.mSims[0].getName(),mPortManager.mGMate.mSims[0].getNumber());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// Address chosen in the picker; if a device is already connected, only a toast is
				// shown.
				String address = data.getExtras().getString(
						BtDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(address);
				if (mSimoMateService.isGMateConnected()) {
					ToastFactory.showToastById(this, R.string.notify_connected);
				} else {
					mSimoMateService.connectGMate(device);

					// Cancelling this progress disconnects; a CONNECTED or CONNECTFAIL broadcast
					// dismisses it.
					mConnectingProgress = ProgressDialog.show(this, "",
							getString(R.string.bt_connecting) + " "
									+ device.getName(), true, true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									mSimoMateService.disconnectGMate();
								}
							});
				}
			}
			break;
		case REQUEST_BT_DISCOVERABLE:
			// A refused request returns RESULT_CANCELED; only the granted 200 seconds opens the
			// device picker.
			if (resultCode == BT_DISCOVERABLE_DURATION) {
				Intent serverIntent = new Intent(this,
						BtDeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			}
			break;
		}
	}
	
	/**
	 * Each action gets its own filter on the same receiver, and CommandReceiver.onReceive
	 * dispatches by action string, so a new action needs both a filter here and a branch there.
	 */
	private void wrapRegisterReceiver() {
		mReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter("com.solbevia.gmate.CONNECTED");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.DISCONNECT");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.CONNECTFAIL");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.SIGNAL");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.BATTERY");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.FULLBATTERY");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.CHARGING");
		registerReceiver(mReceiver, filter);
		
		filter = new IntentFilter("com.solbevia.gmate.SIM_NAME_NUMBER");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.SIM_OPERATOR");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.gmate.CHARGEREQUEST");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.fm.action.START");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.fm.action.INCREMENT");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.fm.action.END");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.fm.action.EXCEPTION");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.fm.action.TEST");
		registerReceiver(mReceiver, filter);
		
		filter = new IntentFilter("com.solbevia.phone.action.NUM_SIM_CONTACTS");
		registerReceiver(mReceiver, filter);
		
		filter = new IntentFilter("com.solbevia.phone.action.GET_NEW_CONTACT");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.phone.action.GET_GPRS_DATA");
		registerReceiver(mReceiver, filter);

		filter = new IntentFilter("com.solbevia.CHECK_UPDTE");
		registerReceiver(mReceiver, filter);
		
		filter= new IntentFilter("com.solbevia.intent.extra.gmate.DEVICE_ACTIVATE");
		registerReceiver(mReceiver, filter);
		
		filter= new IntentFilter("com.solbevia.intent.extra.gmate.DISSOLVE_STATE");
		registerReceiver(mReceiver, filter);
	}

	private void gmateConnected() {
		if (mConnectingProgress != null) {
			mConnectingProgress.dismiss();
			mConnectingProgress = null;
		}
	}

	/**
	 * Refreshes the activation view, shows the info panel and unknown SIM, then shows and saves
	 * the final traffic before lastSendBytes and lastRvBytes are zeroed. The save must precede the
	 * reset because it computes totals with the old values. An open import dialog is dismissed.
	 */
	private void gmateDisconnect() {
		gmateActivateState((short)(-1));
		backGmateDisconnect();
		UpdateSimNameAndNumber(getString(R.string.unknow), getString(R.string.unknow));
		UpdateSendAndRevData(SimoMateService.rsSendBytes + SimoMateService.sendBytes - SimoMateService.lastSendBytes,
				SimoMateService.rsRvBytes + SimoMateService.revBytes - SimoMateService.lastRvBytes);
		saveLastGprsDatas();
		SimoMateService.lastSendBytes = 0;
		SimoMateService.lastRvBytes = 0;
		if(mdownContactsProgress!=null&&mdownContactsProgress.isShowing()){
			mdownContactsProgress.dismiss();
		}
	}

	private void gmateConnectingFail() {
		if (mConnectingProgress != null) {
			mConnectingProgress.dismiss();
			mConnectingProgress = null;
		}
	}
	
	//显示设备激活状态
	private void gmateActivateState(short result) {
		
		// The view follows the device's stored activate and bind states; result only picks toasts.
		// Activate 0: not activated, button enabled, and an error toast when ActivateError maps
		// result to a non-zero id. -1: activating text. Any other: bind 0 shows the info panel,
		// bind 1 shows the bound text with a dissolve button; result 0 then adds the ActivateError
		// text.
		final View info = findViewById(R.id.info);
		final View gmate_info=findViewById(R.id.gmate_info);
		final TextView gmate_state=(TextView) findViewById(R.id.gmate_state);
		if(mPortManager.mGMate.getmActivateState()==0){
			info.setVisibility(View.GONE);
			gmate_info.setVisibility(View.VISIBLE);
			gmate_state.setText(R.string.gamte_state_not_activate);
			activate.setEnabled(true);
			activate.setText(R.string.gamte_activate);
			
			int id=ActivateError.getActivateErrorText(this, result);
			if(id!=0){
				ToastFactory.showToastById(this, id);
			}
		}else if(mPortManager.mGMate.getmActivateState()==-1){
			info.setVisibility(View.GONE);
			gmate_info.setVisibility(View.VISIBLE);
			gmate_state.setText(R.string.gamte_state_activating);
		}else{
			if(mPortManager.mGMate.getmBindState()==0){
				info.setVisibility(View.VISIBLE);
				gmate_info.setVisibility(View.GONE);
				gmate_state.setText(R.string.gamte_state_activated);
			}else if(mPortManager.mGMate.getmBindState()==1){
				info.setVisibility(View.GONE);
				gmate_info.setVisibility(View.VISIBLE);
				gmate_state.setText(R.string.gmate_bind_state);
				activate.setText(R.string.gmate_dissolve_bind);
				activate.setEnabled(true);
			}
			
			if(result==0){
				ToastFactory.showToastById(this, ActivateError.getActivateErrorText(this, result));
			}
		}
	}
	
	//回到激活状态
	private void backGmateDisconnect() {
		// Shows the info panel and the activated text whatever the device's stored states are.
		final View info = findViewById(R.id.info);
		final View gmate_info=findViewById(R.id.gmate_info);
		final TextView gmate_state=(TextView) findViewById(R.id.gmate_state);
		info.setVisibility(View.VISIBLE);
		gmate_info.setVisibility(View.GONE);
		gmate_state.setText(R.string.gamte_state_activated);
	}
	
	/**
	 * Shows the outcome of a dissolve-bind request: 0 success with the info panel back, 1 server
	 * unreachable, 2 refused, 3 refused until time, -1 in progress. Other values, such as the
	 * receiver's default -2, change nothing.
	 */
	private void waitBind(int state, long time){
		final TextView gmate_state=(TextView) findViewById(R.id.gmate_state);
		final View info = findViewById(R.id.info);
		final View gmate_info=findViewById(R.id.gmate_info);
		if(state==0){
			activate.setEnabled(true);
			info.setVisibility(View.VISIBLE);
			gmate_info.setVisibility(View.GONE);
			ToastFactory.showToastByStr(this,getString( R.string.gmate_dissolve_success));
		}else if(state==1){
			gmate_state.setText(R.string.gmate_bind_state);
			activate.setEnabled(true);
			ToastFactory.showToastByStr(this, getString(R.string.connect_server_failed));
		}else if(state==2){
			gmate_state.setText(R.string.gmate_bind_state);
			activate.setEnabled(true);
			ToastFactory.showToastByStr(this, getString(R.string.gmate_dissolve_false));
		}else if(state==3){
			gmate_state.setText(R.string.gmate_bind_state);
			activate.setEnabled(true);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			// time is in epoch seconds. Example: 100800 s left gives day 1 and hour (1.1667 - 1) *
			// 24 = 4, shown as 1 day 4 hours; a whole number of days gives hour 0, shown as that
			// many days plus 1 hour.
			float dTime =(float) (time-System.currentTimeMillis()/1000);
			int day = (int) (dTime/60/60/24);
			int hour=(int) (((dTime/60/60/24)-day)*24);
			if(hour==0){
				ToastFactory.showToastByStr(this, getString(R.string.gmate_dissolve_false)+","+getString(R.string.gmate_disslve_time)+day+getString(R.string.day)+1+getString(R.string.hours));
			}else{
				ToastFactory.showToastByStr(this, getString(R.string.gmate_dissolve_false)+","+getString(R.string.gmate_disslve_time)+day+getString(R.string.day)+hour+getString(R.string.hours));
			}
		}else if(state==-1){
			activate.setEnabled(false);
			gmate_state.setText(R.string.gmate_dissolving_bind);
		}
	}
	
	private void UpdateSimNameAndNumber(String name, String number) {
		// A null name or number is shown as a single space.
		String sName = name;
		String sNumber = number;
		if(sName==null || sName==""){
			sName = " ";
		}
		if(sNumber==null || sNumber==""){
			sNumber = " ";
		}
		TextView textView = (TextView) findViewById(R.id.sim_name);
		textView.setText(sName);
		textView = (TextView) findViewById(R.id.sim_number);
		textView.setText(sNumber);
	}

	private void UpdateSendAndRevData(long senddata, long revdata) {
		// Unit preference: 1 shows raw bytes, 3 megabytes, 2 or any other value kilobytes.
		// Example: 1536 bytes with unit 2 gives "1.50 KB", with unit 1 "1536 B".
		long dec = 1024L; // 默认KB
		int unit = 2;
		String unitstr = "KB";

		SharedPreferences sp = SimoMateService.mpreference;
		// mpreference is a static of SimoMateService; when it is unset, the preference file of the
		// same name is opened directly.
		if(sp == null){
			sp =getSharedPreferences(getString(R.string.setting_preference_name),
					MODE_PRIVATE);
		}
		if(sp!=null){
			unit = sp.getInt("com.solbevia.gprs_data_unit", 2);
		} 

		if (unit == 1) {
			dec = 1;
			unitstr = "B";
		} else if (unit == 3) {
			dec = 1024l * 1024l;
			unitstr = "MB";
		} 
		String sendstr;
		String revstr;
		if(dec != 1){
		     sendstr = formatTwoDecimals((double) senddata / dec);
		     revstr = formatTwoDecimals((double) revdata / dec);
		} else {
			sendstr = String.valueOf(senddata);
			revstr = String.valueOf(revdata);
		}
		
		TextView textView = (TextView) findViewById(R.id.send_data);
		textView.setText(sendstr + " " + unitstr);

		textView = (TextView) findViewById(R.id.rev_data);
		textView.setText(revstr + " " + unitstr);
	}
	
	private String formatTwoDecimals(double f) {
		// Rounds half-up to two places and pads to two decimals: 0.125 gives "0.13", 2.0 gives
		// "2.00".
		BigDecimal b = new BigDecimal(f);			
		double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		DecimalFormat d = new DecimalFormat("#0.00");
		return d.format(f1);
	}

	private void notifyFirmwareUpdateStart(int size) {		
		// Opened by the START broadcast with the total size; INCREMENT adds bytes, and END or
		// EXCEPTION dismiss it. Cancelling stops the update and, when the update is required,
		// disconnects the device.
		mFmUpdateProgress = new ProgressDialog(this);
		mFmUpdateProgress.setTitle(R.string.firmware_update);
		mFmUpdateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mFmUpdateProgress.setIndeterminate(false);
		mFmUpdateProgress.setMax(size);
		mFmUpdateProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mSimoMateService.stopFirmwareUpdate();
				if(mSimoMateService.necessary){
					mSimoMateService.disconnectGMate();
				}
			}
		});
		mFmUpdateProgress.show();
	}

	private void notifyFirmwareUpdateInc(int diff) {		
		if (mFmUpdateProgress != null) {
			mFmUpdateProgress.incrementProgressBy(diff);
		}
	}

	private void notifyFirmwareUpdateEnd(short state) {		
		if (mFmUpdateProgress != null) {
			mFmUpdateProgress.dismiss();
			mFmUpdateProgress = null;
		}
		// The downloaded firmware file and its stored size are removed at every end, so the next
		// download starts over instead of resuming. State 0 clears the necessary flag; the
		// broadcast's default of 1 counts as not updated.
		File file = this.getFileStreamPath("gmates");
		if (file.exists()) {
			file.delete();
			SimoMateService.mpreference.edit()
				.putLong("gmate_max_size", 0)
				.commit();
		}
		if (state == 0) {			
			ToastFactory.showToastById(this,R.string.firmware_update_success);
			mSimoMateService.necessary = false;
		} else {
			ToastFactory.showToastById(this,R.string.update_check_no_update);
		}
	}
	
	private void notifyFirmwareUpdateException(String reason) {
		if (mFmUpdateProgress != null) {
			mFmUpdateProgress.dismiss();
			mFmUpdateProgress = null;
		}
		AlertDialog.Builder failedDlg = new AlertDialog.Builder(this);
		failedDlg.setTitle(R.string.update_imate);
		failedDlg.setMessage(getString( R.string.firmware_update_fail));
		failedDlg.setPositiveButton(R.string.update_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		}).show();
	}
	
	private void importPhonesFromSIM() {	
		// Starts only when at least one SIM slot's type is not 2 and the import dialog is not
		// already showing. It resets index, count and cancel flag, then asks the device for its
		// contact count, which returns as NUM_SIM_CONTACTS.
		if ((mPortManager.mGMate.mSims[0].getType() != 2)|| (mPortManager.mGMate.mSims[1].getType() != 2)) {
			if (D) {
				if (mdownContactsProgress == null|| !mdownContactsProgress.isShowing()) {
					contactIndex = -1;
					contactNum = 0;
					ifCancelSim = false;
					mPortManager.querySIMContactsNum();
				}
			}
		} else {
			ToastFactory.showToastById(this, R.string.imate_no_sim);

		}
	}
	
	private void getContactsNum(int num){
		// A count of zero ends with a toast; otherwise the progress dialog opens and
		// onPrepareDialog starts the queries.
		contactNum=num;
		if (contactNum==0) {
			ToastFactory.showToastById(this, R.string.contacts_null);
		}else{
			Log.i("log", "contactNum:"+contactNum);
			showDialog(PROGRESS_DIALOG);
		}
	}
	
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			// Built once and reused by showDialog. Cancel sets ifCancelSim and removes the dialog,
			// so the next import builds a new one.
			mdownContactsProgress = new ProgressDialog(this);
			mdownContactsProgress.setMax(contactNum);
			mdownContactsProgress
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mdownContactsProgress.setTitle(getResources().getString(
					R.string.menu_import));
			mdownContactsProgress.setMessage(getResources().getString(
					R.string.pleaseWait));
			mdownContactsProgress.setCancelable(false);
			mdownContactsProgress.setButton(getResources().getString(
					R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* 用以取消导入SIM联系人的操作 */
					ifCancelSim = true;
					mdownContactsProgress.dismiss();
					removeDialog(PROGRESS_DIALOG);
				}
			});
			dialog = mdownContactsProgress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PROGRESS_DIALOG:
			// Runs on every show, so the max follows the new count; the first query is sent from a
			// new thread rather than the UI thread.
			mdownContactsProgress.setMax(contactNum);
			/** Set progress to 0 ,按钮加再加入到复用对话框中时有残留数值 */
			mdownContactsProgress.incrementProgressBy(-mdownContactsProgress
					.getProgress());
			new Thread() {
				public void run() {
					queryNextContact();
				}
			}.start();
			break;
		}
	}
	
	private void saveSIMContact(String name, String num) {
		// Runs on the import HandlerThread. The finish pass waits 1.5 s, quits this thread's
		// looper so the thread ends, drops both references so the next import builds new ones, and
		// closes the dialog.
		if (hasFinishImport) {

			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Looper.myLooper().quit(); // the import's thread, which runs this, ends
			saveContactHandler=null;
			handlerThread = null;
			mdownContactsProgress.dismiss();
			removeDialog(PROGRESS_DIALOG);
			hasFinishImport = false;
		} else {
			// After Cancel, entries still arriving are dropped and no INCREASE is sent, so no
			// further index is requested.
			if (!ifCancelSim) {
				insertContact(name, num);
				handler.sendEmptyMessage(INCREASE);
			}
		}
	}

	/** 查询SIM信息的下一条内容 */
	private void queryNextContact() {
		// contactIndex starts at -1, so the first call asks for index 0. Example, contactNum 3:
		// indices 0, 1 and 2 are queried; a call with the index at 3 sends nothing.
		contactIndex++;
		if ((0 <= contactIndex) && (contactIndex < contactNum))
			mPortManager.querySIMContactDedailByIndex(contactIndex);
	}
	
	/**
	 * @param name
	 *            a string 联系人名字
	 * @param phone
	 *            a string 联系人的电话号码
	 */
	private void insertContact(String name, String phone) {
		// 创建一个空的ContentValues
		values.clear();
		// 向RawContacts.CONTENT_URI执行一个空值插入，目的是获得系统返回的rawContactId
		Uri rawContactUri = getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
		// The new raw contact's id links two data rows: a structured name row, then a phone row of
		// type other. The shared values field is cleared before each insert and is only used from
		// the import thread.
		long rawContactsId = ContentUris.parseId(rawContactUri);

		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);
		values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

		values.put(StructuredName.DISPLAY_NAME, name);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactsId);

		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, phone);
		values.put(Phone.TYPE, Phone.TYPE_OTHER);
		getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
	
	/**
	 * Downloads a file in 200-byte blocks, resuming from what is already stored. DOWNLOADIMATE
	 * writes the private file "gmates" and hands it to startFirmwareUpdate; DOWNLOADSKYROM writes
	 * to the external download folder and opens the result with the package installer. An empty
	 * result string means success; any other string is shown in the failure dialog.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {

		private static final int BLOCK_SIZE = 200;
		/**
		 * Hides the activity's own mProgressDlg inside this class.
		 */
		private ProgressDialog mProgressDlg = null;
		private byte[] mBlock = new byte[BLOCK_SIZE];
		private File file = null;
		private File tmpFile = null;
		private String version = "";
		private int mAction = 0;
		public DownloadFileTask(int action,String ver) {
			mAction = action;
			version = ver;
			// For the external download, the download folder is created when storage is mounted.
			if(mAction == DOWNLOADSKYROM){
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					tmpFile = new File(
							Environment.getExternalStorageDirectory()
							+ "/download");
					if (tmpFile != null && !tmpFile.exists()) {
						tmpFile.mkdir();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			HttpURLConnection conn = null;        
			long curSize = 0L;
			
			// The no-network text is set but the download is still tried; a non-empty result at
			// the end makes onPostExecute show the failure dialog.
			if(!mSimoMateService.isConnectedNetWork()){
				result = getString(R.string.update_check_failed_no_network);
			}
			try {
				URL url = new URL(params[0]);
				if(mAction == DOWNLOADSKYROM){
					if (Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						String conn_url = url.toString();
						// The stored file name is the URL's last path segment.
						String skyroam_name=conn_url.substring(conn_url.lastIndexOf("/")+1);
						file = new File(Environment
								.getExternalStorageDirectory()
								+ "/download/"+skyroam_name);
						if (file.exists()) {
							FileInputStream fis = new FileInputStream(file);
							// available() on a fresh stream over the stored file is taken as the
							// number of bytes already held.
							curSize = fis.available();
							fis.close();
						}
					}
				} else if(mAction == DOWNLOADIMATE){
					file = getFileStreamPath("gmates");
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						curSize = fis.available();
						fis.close();
					}
				}		
				
				int responseCode = -1;
				long maxsize = 0L;
				// Up to two tries; getResponseCode returning -1 means no valid HTTP reply, so the
				// connection is closed and opened again.
				for(int i = 0; i < 2; i++){
					conn = (HttpURLConnection) url.openConnection();
					// sets the general request property
					if (curSize > 0) {
						maxsize = 0;
						if (mAction == DOWNLOADIMATE) {
							maxsize = SimoMateService.mpreference
									.getLong("gmate_max_size", 0);
						} else if (mAction == DOWNLOADSKYROM) {
							maxsize = SimoMateService.mpreference
									.getLong("skyrom_max_size", 0);
						}
						// When the stored full size is reached, nothing is downloaded and the
						// empty result lets onPostExecute use the file as it is.
						if(maxsize > 0 && curSize >= maxsize){
							conn.disconnect();
							return result;
						}
						
						// Asks only for the remaining bytes: with 3000 bytes held the header is
						// bytes=3000-.
						String sProperty = "bytes=" + curSize + "-";
						conn.setRequestProperty("RANGE", sProperty);
					}

					responseCode = conn.getResponseCode();
					if(responseCode != -1){
						break;
					}
					conn.disconnect();
					conn = null;
				}
			
				
				
				// Only 200 and 206 are written; any other code, 416 included, goes to the else
				// branch.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					if (responseCode == HttpURLConnection.HTTP_OK) { // the whole file, not the rest of it: the part held is written over
						curSize = 0L;
					}
					SharedPreferences.Editor ed = SimoMateService.mpreference.edit();
					// maxsize is the content length only for a fresh download; when resuming it
					// keeps the stored full size read above.
					if(curSize == 0L){
						maxsize = conn.getContentLength();
					} 
					// At the start of a fresh download the firmware's full size and version are
					// stored; for the app file only its size is stored.
					if (mAction == DOWNLOADIMATE
							&& curSize == 0L && maxsize != 0) {
						ed.putLong("gmate_max_size", maxsize)
								.commit();
						ed.putString("gmate_ver", version)
						.commit();
					} else if (mAction == DOWNLOADSKYROM
							&& curSize == 0L && conn.getContentLength() != 0) {
						ed.putLong("skyrom_max_size", maxsize).commit();
					}
					mProgressDlg.setIndeterminate(false);
					// Progress counts the whole file. Example: 3000 bytes held and a 206 reply of
					// 7000 bytes gives max 10000, starting at 3000.
					mProgressDlg.setMax((int) (conn.getContentLength() + curSize));
					mProgressDlg.setProgress((int) curSize);
					
					InputStream is = conn.getInputStream();
					if(mAction  == DOWNLOADIMATE){
						// Appends when resuming and overwrites otherwise.
						OutputStream out = new BufferedOutputStream(openFileOutput("gmates",
								curSize > 0 ? Context.MODE_APPEND : Context.MODE_PRIVATE));
						try {
							while (true) {
								int readSize = is.read(mBlock);
								// Cancellation is checked between blocks; what was already written
								// stays for a later resume.
								if (readSize == -1 || isCancelled()) {
									break;
								} else {
									out.write(mBlock, 0, readSize);
									publishProgress(readSize);
								}
							}
						} finally {
							out.close();
						}
					} else if(mAction  == DOWNLOADSKYROM){
						if (Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							FileOutputStream out = new FileOutputStream(file,
									curSize > 0);
							try {
								while (true) {
									int readSize = is.read(mBlock);
									if (readSize == -1 || isCancelled()) {
										break;
									} else {
										out.write(mBlock, 0, readSize);
										publishProgress(readSize);
									}
								}
							} finally {
								out.close();
							}
						} else {
							result = getResources().getString(R.string.no_sdcard);
						}
					}
					
					//检查完整性
					if(file != null && file.exists()){
						// A file shorter than the expected full size is reported as a download
						// exception and kept for resuming.
						FileInputStream fis = new FileInputStream(file);
						if(maxsize > fis.available()){
							result = getResources().getString(R.string.download_exception);
						}
						fis.close();
					}
				} else {
					// 416: requested range not satisfiable
					if(responseCode != 416 && result == ""){
						result = getResources().getString(R.string.download_exception);
					}
					if(D) Log.d(TAG, responseCode+", "+result);
				}
			} catch (Exception e) {			
				// An exception sets the generic text only when no other message was set before it.
				if (result == "") {
					result = getResources().getString(R.string.download_exception);
				}
				e.printStackTrace();
			}		
			if (conn != null) {
				conn.disconnect();
			}
			return result;
		}
		@Override
		protected void onPreExecute() {
			// Indeterminate until the reply gives the size. Cancelling stops the task and, when
			// the update is required, disconnects.
			mProgressDlg = new ProgressDialog(SimoMate.this);
			if (mAction == DOWNLOADIMATE) {
				mProgressDlg.setTitle(R.string.download_imate);
			} else if (mAction == DOWNLOADSKYROM) {
				mProgressDlg.setTitle(R.string.download_skyrom);
			}
			mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDlg.setMax(0);
			mProgressDlg.setIndeterminate(true);
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					DownloadFileTask.this.cancel(true);
					if(mSimoMateService.necessary){
						mSimoMateService.disconnectGMate();
					}
				}
			});
			mProgressDlg.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			mProgressDlg.incrementProgressBy(values[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			// With an empty result, an existing firmware file goes to the service and an app file
			// to the installer; if the file is missing, nothing happens.
			if (result == "") {
				if (file != null && file.exists()) {
					if (mAction == DOWNLOADIMATE) {
						mSimoMateService.startFirmwareUpdate();
					} else {
						openFile(file);
					}
				}
			} else {
				AlertDialog.Builder failedDlg = new AlertDialog.Builder(
						SimoMate.this);
				if (mAction == DOWNLOADIMATE) {
					failedDlg.setTitle(R.string.download_failed_title_gmate);
				} else if (mAction == DOWNLOADSKYROM) {
					failedDlg.setTitle(R.string.download_failed_title_skyrom);
				}
				failedDlg.setMessage(result)
						.setCancelable(true)
						.setPositiveButton(R.string.update_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Closing the failure dialog of a required firmware update
										// disconnects the device.
										if(mAction == DOWNLOADIMATE && mSimoMateService.necessary){
											mSimoMateService.disconnectGMate();
										}
									}
								}).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
			}
			// The same cancelled text is shown for either download kind.
			ToastFactory.showToastById(SimoMate.this, R.string.download_imate_cancelled);
		}
	}

	private void openFile(File file) {
		Log.e(TAG, "OpenFile: " + file.getName());
		Intent intent = new Intent();
		// Hands the file to whatever handles the package MIME type, normally the package
		// installer; NEW_TASK opens it in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Acts only while connected. If no required update or compatibility check is pending, or a
	 * check result is waiting (dialogOrUpdate not 0), a manual call shows the spinner and starts a
	 * check, while an automatic call only shows the waiting result. Otherwise the compatibility
	 * flag is cleared and the prompt is shown.
	 */
	private void gmateVersionTooLower(boolean auto) {
		if(D){
			Log.d(TAG, "gmate_version_too_lower, mSimoMateService.necessary:"+mSimoMateService.necessary+", auto:"+auto+", ");
		}
		if (mSimoMateService.isGMateConnected()) {
			if ((!mSimoMateService.necessary && !mSimoMateService.checkCompatibility)
					|| mSimoMateService.mSimoCheckUpdate.dialogOrUpdate != 0) {
				if (!auto) {
					showProgressDialog();
					mSimoMateService.mSimoCheckUpdate.checkUpdate(auto,
							getResources().getString(R.string.update_skyroam));
				} else if (mSimoMateService.mSimoCheckUpdate.dialogOrUpdate != 0) {
					checkUpdateDialog();
				}
			} else {
				mSimoMateService.checkCompatibility = false;
				checkUpdateDialog();
			}
		}
	}
	
	private void checkUpdateDialog() {
		// A non-null builder means an update dialog is up; every button and the cancel path set it
		// back to null.
		if (checkingDlg != null) {
			return;
		}
		checkingDlg = new AlertDialog.Builder(this);
		checkingDlg.setCancelable(true);
		// dialogOrUpdate 0 is the prompt before a check, whose Update button starts a firmware
		// check; otherwise the check's own title and message are shown, and value 2 means a
		// download is offered.
		if (mSimoMateService.mSimoCheckUpdate.dialogOrUpdate == 0) {
			checkingDlg.setTitle(R.string.update_imate);
			if (mSimoMateService.necessary) {
				checkingDlg.setMessage(R.string.must_update_gmate_message);
			} else {
				checkingDlg.setMessage(R.string.compatibility_update_gmate_message);
			}
			checkingDlg.setPositiveButton(R.string.update_imate_now,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					dialog.dismiss();
					mSimoMateService.mSimoCheckUpdate.checkUpdate(
							false,getResources().getString(R.string.update_imate));
					checkingDlg = null;			
				}
			});
			// A required update offers Disconnect in place of Later.
			if (mSimoMateService.necessary) {
				checkingDlg.setNegativeButton(R.string.menu_disconnect,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						mSimoMateService.disconnectGMate();
						checkingDlg = null;
					}
				});
			} else {
				checkingDlg.setNegativeButton(R.string.update_next_time,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						checkingDlg = null;
					}
				});
			}
		} else {
			checkingDlg.setTitle(mSimoMateService.mSimoCheckUpdate.title);
			checkingDlg.setMessage(mSimoMateService.mSimoCheckUpdate.message);
			checkingDlg.setPositiveButton(R.string.update_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (mSimoMateService.mSimoCheckUpdate.dialogOrUpdate == 2) {
						// Comparing the check's title with the update_skyroam string chooses the
						// app download over the firmware download.
						if (getString(R.string.update_skyroam).equals(
								mSimoMateService.mSimoCheckUpdate.title)) {
							new DownloadFileTask(DOWNLOADSKYROM, null)
									.execute(new String[] { mSimoMateService.mSimoCheckUpdate.newUrl });
						} else {
							new DownloadFileTask(DOWNLOADIMATE,
									mSimoMateService.mSimoCheckUpdate.version)
									.execute(new String[] { mSimoMateService.mSimoCheckUpdate.newUrl });
						}
					} else {
						if (mSimoMateService.necessary) {
							mSimoMateService.disconnectGMate();
						}
					}
					mSimoMateService.mSimoCheckUpdate.cancel();
					
					checkingDlg = null;
				}
			});
			if (mSimoMateService.mSimoCheckUpdate.dialogOrUpdate == 2) {
				checkingDlg.setNegativeButton(R.string.update_next_time,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						mSimoMateService.mSimoCheckUpdate.cancel();
						if (mSimoMateService.necessary) {
							mSimoMateService.disconnectGMate();
						}
						checkingDlg = null;
					}
				});
			}
		}

		// Backing out drops a waiting check result and, for a required update, disconnects.
		checkingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mSimoMateService.mSimoCheckUpdate.dialogOrUpdate != 0) {
					mSimoMateService.mSimoCheckUpdate.cancel();
				}
				if (mSimoMateService.necessary) {
					mSimoMateService.disconnectGMate();
				}
				checkingDlg = null;
			}
		});
		checkingDlg.show();
	}
	
	private void showProgressDialog() {
		// Spinner for a manual check; the CHECK_UPDTE broadcast dismisses it, and cancelling drops
		// the check and disconnects when the update is required.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDlg.setIndeterminate(false);
		mProgressDlg.setMessage(getText(R.string.update_checking));
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mSimoMateService.mSimoCheckUpdate.cancel();
				if (mSimoMateService.necessary) {
					mSimoMateService.disconnectGMate();
				}
			}
		});
		mProgressDlg.show();
	}
	
	private void saveLastGprsDatas() {
		// Stores the totals the screen shows, so updateGprsDataFromHistory can show them while
		// disconnected.
		SharedPreferences.Editor ed = SimoMateService.mpreference.edit();
		ed.putLong("com.solbevia.gprs_send_data",
				SimoMateService.rsSendBytes + SimoMateService.sendBytes - SimoMateService.lastSendBytes)
				.commit();
		ed.putLong("com.solbevia.gprs_rev_data",
				SimoMateService.rsRvBytes + SimoMateService.revBytes - SimoMateService.lastRvBytes)
				.commit();
	}
	
	private void updateGprsDataFromHistory() {
		SharedPreferences sp = SimoMateService.mpreference;
		if (sp == null) {
			sp = getSharedPreferences(
					getString(R.string.setting_preference_name), MODE_PRIVATE);
		}
		long sendBytes = sp.getLong("com.solbevia.gprs_send_data", 0);
		long revBytes = sp.getLong("com.solbevia.gprs_rev_data", 0);
		UpdateSendAndRevData(sendBytes, revBytes);
	}
	
	/**
	 * Each message runs saveSIMContact with the last name and number received; the message itself
	 * carries no data.
	 */
	class SaveContactHandler extends Handler{
		public SaveContactHandler(){}
		public SaveContactHandler(Looper looper){
			super(looper);
		}
		public void handleMessage(Message msg){
			saveSIMContact(name_sim, phoneNum_sim);
		}
	}
	
	/**
	 * Runs on the main thread and routes each registered action to its handler method.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.solbevia.gmate.CONNECTED")) {
				gmateConnected();
			} else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
				gmateDisconnect();
			} else if (action.equals("com.solbevia.gmate.CONNECTFAIL")) {
				gmateConnectingFail();
			} else if (action.equals("com.solbevia.gmate.SIM_NAME_NUMBER")) {
				 // Always reads the first SIM slot.
				 String name = mPortManager.mGMate.mSims[0].getName();
				 String number = mPortManager.mGMate.mSims[0].getNumber();
				 UpdateSimNameAndNumber(name, number);
			} else if (action.equals("com.solbevia.fm.action.START")) {
				notifyFirmwareUpdateStart(intent.getIntExtra("size", 0));
			} else if (action.equals("com.solbevia.fm.action.INCREMENT")) {
				notifyFirmwareUpdateInc(intent.getIntExtra("size", 0));
			} else if (action.equals("com.solbevia.fm.action.END")) {
				// A missing state extra counts as 1, not updated.
				notifyFirmwareUpdateEnd(intent.getShortExtra("state",(short) 1));
			} else if (action.equals("com.solbevia.fm.action.EXCEPTION")) {
				notifyFirmwareUpdateException(intent.getStringExtra("reason"));
			}else if (action.equals("com.solbevia.phone.action.NUM_SIM_CONTACTS")) {
				getContactsNum(intent
						.getIntExtra("com.solbevia.intent.extra.phone.numOfSimContacts", 0));
			} else if (action.equals("com.solbevia.phone.action.GET_NEW_CONTACT")) {

				name_sim = intent.getStringExtra("com.solbevia.intent.extra.phone.NAME");

				phoneNum_sim = intent
						.getStringExtra("com.solbevia.intent.extra.phone.PHONENUM");
				// The worker thread and its handler are created on an import's first contact and
				// reused until saveSIMContact ends them.
				if(handlerThread == null){
					handlerThread = new HandlerThread("handler_thread");
					handlerThread.start();
				}
				if(saveContactHandler == null){
					saveContactHandler = new SaveContactHandler(handlerThread.getLooper());
				}
				Message msg = saveContactHandler.obtainMessage();
				msg.sendToTarget();

			}else if (action.equals("com.solbevia.CHECK_UPDTE")) {
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
					mProgressDlg = null;
				}
				gmateVersionTooLower(true);
			} else if (action.equals("com.solbevia.phone.action.GET_GPRS_DATA")) {

				// The extras take the place of sendBytes and revBytes in the sum; without them the
				// service's current values are used.
				UpdateSendAndRevData(intent.getLongExtra(
						"com.solbevia.gprs_send_data", SimoMateService.sendBytes)
						+ SimoMateService.rsSendBytes - SimoMateService.lastSendBytes,
				intent.getLongExtra(
						"com.solbevia.gprs_rev_data", SimoMateService.revBytes)
						+ SimoMateService.rsRvBytes - SimoMateService.lastRvBytes);
			}else if (action.equals("com.solbevia.intent.extra.gmate.DEVICE_ACTIVATE")) {
				// Defaults: a missing result is -1, and a missing dissolve state is -2, which
				// waitBind ignores.
				short result=intent.getShortExtra("result", (short) -1);
				gmateActivateState(result);
			}else if (action.equals("com.solbevia.intent.extra.gmate.DISSOLVE_STATE")) {
				short state=intent.getShortExtra("state", (short) -2);
				long time=intent.getLongExtra("time", 0);
				waitBind(state, time);
			}
		}
	}

}
