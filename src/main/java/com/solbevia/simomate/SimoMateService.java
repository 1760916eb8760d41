/*
 * Runs as a bound, sticky Android service that owns the Bluetooth link to the GMate device and
 * turns everything the device stack reports into broadcasts, notifications, database rows and
 * audio changes. Bytes arrive in btRecvData and go to PortManager, which parses them and calls
 * back the Tx and Platform methods here; outgoing bytes take the reverse path through write to
 * BtEngine, and only while connected. Shared state includes the connection flag, the reconnect
 * timer and counter, the outgoing SMS queue with its in-flight row id, the contact cache and
 * several public statics that other classes read. onCreate must finish before any callback,
 * because it builds the managers, preference handle and database adapter that all of them use.
 */
package com.solbevia.simomate;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.internal.telephony.ITelephony;
import com.solbevia.audio.AudioPlay;
import com.solbevia.audio.AudioRec;
import com.solbevia.audio.HeadsetButtonReceiver;
import com.solbevia.audio.MediaManager;
import com.solbevia.audio.RecordCallback;
import com.solbevia.bluetooth.BtDeviceListActivity;
import com.solbevia.bluetooth.BtEngine;
import com.solbevia.bluetooth.BtEngineCallBack;
import com.solbevia.db.SimoDBAdapter;
import com.solbevia.observer.ContactObserver;
import com.solbevia.phone.ChooseCallDialog;
import com.solbevia.phone.SimoAnswer;
import com.solbevia.phone.SimoCall;
import com.solbevia.sms.MessageList;
import com.solbevia.stack.platform.Platform;
import com.solbevia.stack.platform.Tx;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stack.util.Compatibility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SimoMateService extends Service
	implements Tx, RecordCallback, BtEngineCallBack, Platform
{
	private static final String TAG = "SimoMateService";
	
	public static final String EXTRA_GMATE_BLUETOOTH_ADDRESS = "com.solbevia.intent.extra.gmate.BLUETOOTH_ADDRESS";
	public static final String EXTRA_GMATE_BLUETOOTH_PIN = "com.solbevia.intent.extra.gmate.BLUETOOTH_PIN";
	public static final String EXTRA_GMATE_BLUETOOTH_NAME = "com.solbevia.intent.extra.gmate.BLUETOOTH_NAME";
	public static final String GMATE_CONNECTED = "com.solbevia.gmate.CONNECTED";
	public static final String GMATE_DISCONNECT = "com.solbevia.gmate.DISCONNECT";
	public static final String GMATE_SIGNAL = "com.solbevia.gmate.SIGNAL";
	public static final String GMATE_CHARGING = "com.solbevia.gmate.CHARGING";
	public static final String GMATE_BATTERY = "com.solbevia.gmate.BATTERY";
	public static final String GMATE_SIM_NAME_NUMBER = "com.solbevia.gmate.SIM_NAME_NUMBER";
	public static final String GMATE_SIM_OPERATOR = "com.solbevia.gmate.SIM_OPERATOR";
	public static final String GMATE_BLUETOOTH_PIN = "com.solbevia.gmate.BLUETOOTH_PIN";
	public static final String GMATE_BLUETOOTH_NAME = "com.solbevia.gmate.BLUETOOTH_NAME";
	public static final String GMATE_CONNECTFAIL = "com.solbevia.gmate.CONNECTFAIL";
	public static final String GMATE_CHARGEREQUEST="com.solbevia.gmate.CHARGEREQUEST";
	public static final String GMATE_BATTERY_FULL="com.solbevia.gmate.FULLBATTERY";
	public static final String EXTRA_SIM_NAME = "com.solbevia.intent.extra.sim.NAME";
	public static final String EXTRA_SIM_NUMBER = "com.solbevia.intent.extra.sim.NUMBER";
	public static final String EXTRA_SIM_OPERATOR = "com.solbevia.intent.extra.sim.OPERATOR";
	public static final String EXTRA_LAST_CALLNUMBER="last_call_number";
	public static final String EXTRA_GMATE_SIGNAL = "com.solbevia.intent.extra.gmate.SIGNAL";
	public static final String EXTRA_GMATE_CHARGING = "com.solbevia.intent.extra.gmate.CHARGING";
	public static final String EXTRA_GMATE_BATTERY = "com.solbevia.intent.extra.gmate.BATTERY";
	public static final String EXTRA_GMATE_VIBRATION="com.solbevia.intent.extra.gmate.VIBRATION";
	public static final String EXTRA_GMATE_VIBRATION_SETTINGS="com.solbevia.intent.extra.gmate.VIBRATION_SETTINGS";
	public static final String EXTRA_HEADSET_SWITH = "bth_headset_swith";
	
	public static final String ACTION_PHONE_DIALING_FAILED = "com.solbevia.phone.action.DIALING_FAILED";
	public static final String EXTRA_PHONE_DIALING_ERRCODE = "com.solbevia.intent.extra.phone.ERRCODE";
	public static final String ACTION_PHONE_DIALING = "com.solbevia.phone.action.DIALING";
	public static final String ACTION_PHONE_RINGING = "com.solbevia.phone.action.RINGING";
	public static final String ACTION_PHONE_CONNECTED = "com.solbevia.phone.action.CONNECTED";
	public static final String ACTION_PHONE_HOLD = "com.solbevia.phone.action.HOLD";
	public static final String ACTION_PHONE_HANDUP = "com.solbevia.phone.action.HANDUP";
	public static final String ACTION_PHONE_SPEAKER_CHANGED = "com.solbevia.phone.action.SPEAKER_CHANGED";
	public static final String EXTRA_PHONE_SPEAKER_STATE = "com.solbevia.intent.extra.phone.SPEAKER_STATE";
	public static final String EXTRA_PHONE_CALLID = "com.solbevia.intent.extra.phone.CALLID";
	public static final String ACTION_PHONE_REMOTE_HOLD = "com.solbevia.phone.action.REMOTEHOLD";
	public static final String ACTION_PHONE_REMOTE_RESUME = "com.solbevia.phone.action.REMOTERESUME";
	public static final String ACTION_PHONE_USSD="com.solbevia.phone.action.PHONE_USSD";
	public static final String ACTION_USSD = "com.solbevia.ussd";
	public static final String SIM_HOT_PLUGEG="com.solbevia.gmate.SIM_HOT_PLUGGING";
	public static final String EXTRA_INSERT_CONTACT_NAME = "com.solbevia.intent.extra.phone.NAME";
	public static final String EXTRA_INSERT_CONTACT_PHONE = "com.solbevia.intent.extra.phone.PHONENUM";
	public static final String EXTRA_BUNDLE = "com.solbevia.intent.extra.BUNDLE";
	public static final String  ACTIOIN_GET_NEW_CONTACT  = "com.solbevia.phone.action.GET_NEW_CONTACT";
	public static final String  ACTIOIN_NUM_SIM_CONTACTS  = "com.solbevia.phone.action.NUM_SIM_CONTACTS";
	public static final String  EXTRA_NUM_SIM_CONTACTS  = "com.solbevia.intent.extra.phone.numOfSimContacts";
	
	public static final String ACTION_SMS_RECEVIED = "com.solbevia.sms.action.Recevied";
	public static final String ACTION_SMS_SEND_SUCCESS="com.solbevia.sms.action.Success";
	public static final String ACTION_SMS_SEND_FAILED="com.solbevia.sms.action.Failed";
	public static final String ACTION_SMS_SEND_FINISH="com.solbevia.sms.action.finish";
	public static final String ACTION_SERVICE_FINISH="com.solbevia.service.action.Finish";
	public static final String  ACTIOIN_GET_LEFT_TIMES  = "com.solbevia.phone.action.GET_LEFT_TIMES";
	public static final String  ACTIOIN_PHONE_SPEAKER_CHANGED  = "com.solbevia.phone.action.SPEAKER_CHANGED";
	public static final String ACTIOIN_GET_GPRS_DATA = "com.solbevia.phone.action.GET_GPRS_DATA";
	public static final String EXTRA_GPRS_SEND_DATA = "com.solbevia.gprs_send_data";
	public static final String EXTRA_GPRS_REV_DATA = "com.solbevia.gprs_rev_data";
	public static final String EXTRA_GPRS_UNIT = "com.solbevia.gprs_data_unit";
	public static final String EXTRA_GMATE_BATTERY_EXCEPTION = "com.solbevia.intent.extra.gmate.battery.exception";
	
	public static final String  ACTION_GET_IP_FINISH  = "com.solbevia.gprs.action.ACTION_GET_IP_FINISH";
	public static final String EXTRA_DAIL_IP = "com.solbevia.intent.extra.gprs.LOCAL_IP";
	public static final String EXTRA_DAIL_DNS = "com.solbevia.intent.extra.gprs.DNS";
	public static final String ACTION_ACK_SET_APN = "com.solbevia.gprs.action.ACK_SET_VPN";
	public static final String EXTRA_APN_NAME = "com.solbevia.intent.extra.gprs.APN_NAME";
	public static final String EXTRA_APN_USERNAME = "com.solbevia.intent.extra.gprs.APN_USERNAME";
	public static final String EXTRA_APN_PASSWORD = "com.solbevia.intent.extra.gprs.APN_PASSWORD";
	public static final String EXTRA_APN_DNS = "com.solbevia.intent.extra.gprs.APN_DNS";
	public static final String EXTRA_APN_ISAUTH = "com.solbevia.intent.extra.gprs.APN_ISAUTH";
	public static final String EXTRA_CONNECT_GMATE_IP_LOST = "com.solbevia.connect_gmate_ip_lost";
	public static final String  ACTION_UPDATE_LOGO_STATE  = "com.solbevia.update_logo_state";
	public static final String  EXTRA_DEVICE_ACTIVATE  = "com.solbevia.intent.extra.gmate.DEVICE_ACTIVATE";
	public static final String  EXTRA_DISSOLVE_STATE  = "com.solbevia.intent.extra.gmate.DISSOLVE_STATE";
	
	public static final int NOTIFICATION_ID_CALL = 1;
	public static final int NOTIFICATION_ID_SMS = 2;
	public static final int NOTIFICATION_ID_ONGOING = 3;
	public static final int NOTIFICATION_ID_CALLING = 4;
	public static final int NOTIFICATION_ID_CHARGING = 5;
	public static final int NOTIFICATION_ID_SIM = 6;
	
	public static final int GPRS_BUNIT=1;
	public static final int GPRS_KBUNIT=2;
	public static final int GPRS_MBUNIT=3;
	public static final String DEVICE_NAME = "device_name";
	
	public static final String INTENT_NEW_SMS = "newsms";
	public static final String INTENT_MISSED_CALL = "missedcall";
	public static final String INTENT_MISSED_CALL_NUM="missedcallnum";
	NotificationManager mNotificationManager;
	/**
	 * Number shown in the next missed-call notification title, then incremented, so it counts up
	 * from 1; cancelMissedCallNotify and onDestroy put it back to 1.
	 */
	public static int sMissedCallCount=1;
	/**
	 * Index of the next new-SMS notification: a value of 1 selects the single-message layout and
	 * anything larger the summary layout showing this number. updateNotifyNewSms recounts it from
	 * the database.
	 */
	public static int sNewSmsCount=1;
	/**
	 * Pending outgoing SMS, each a one-entry map of number to text. The head is sent only after
	 * the result of the previous send reaches notifyFailedSms, so at most one message is in
	 * flight.
	 */
	private List<Map<String, String>> mSendNumbers;
	public static int SmsCount=1;
	/**
	 * Public static and read elsewhere; nothing in this class assigns it.
	 */
	public static  byte[] fireware_version=null;
	/**
	 * Latest totals reported by the device in notifyGetDataStc, kept static so other screens can
	 * read them without binding.
	 */
	public static long sendBytes=0;
	public static long revBytes=0;
	/**
	 * Restored from preferences on every connect under the same keys used for the GPRS data
	 * broadcast extras.
	 */
	public static long rsSendBytes=0;
	public static long rsRvBytes=0;
	/**
	 * Zeroed on every connect.
	 */
	public static long lastSendBytes=0;
	public static long lastRvBytes=0;
	private Long sentDate;
	
	public static final String  EXTRA_AUTH_KEY="apn_auth_switch";
	public static final String  EXTRA_APNNAME_KEY="apn_name";
	public static final String  EXTRA_USERNAME_KEY="apn_auth_username";
	public static final String  EXTRA_PASSWORD_KEY="apn_auth_password";
	public static final String  EXTRA_PROXY_KEY="apn_proxy_switch";
	public static final String  EXTRA_PROXY_IP_KEY="apn_proxy_ip";
	public static final String  EXTRA_PROXY_PORT_KEY="apn_proxy_port";
	public static final String  EXTRA_AUDIOMODE_KEY="audio_key";
	/**
	 * True between onGMateConnected and onGMateDisconnectd; gates write, canSend, the reconnect
	 * attempts and several cleanup branches.
	 */
	private boolean mGMateConnected =false;
	/**
	 * Set by disconnectGMate just before stopping the link so the resulting disconnect callback
	 * plays the sound at once and schedules no reconnect; onGMateDisconnectd and connectGMate
	 * clear it again.
	 */
	private boolean mGMateDisconnectManual = false;
	/**
	 * Address of the last connected device, loaded from preferences; an empty string means there
	 * is nothing to reconnect to.
	 */
	private String mGMateAddress = "";
	/**
	 * Single timer for all reconnect tasks. onDestroy cancels it and sets it to null, which turns
	 * every later startReconnectGMate call into a no-op.
	 */
	private Timer mReconnectGMate = new Timer();
	private ReconnectGMateTask mReconnectGMateTask = null;
	/**
	 * Attempts since the last successful connect; onGMateConnected resets it to 0.
	 */
	private int mReconnectCount = 0;
	/**
	 * After this many attempts the task is replaced by one running at the slow interval.
	 */
	private final static int RECONNECT_GMATE_MAXCOUNT = 30;
	/**
	 * 10 * 2000 = 20000 ms; attempts at 0 s, 20 s, 40 s and so on, so the 30th attempt falls at
	 * about 580 s.
	 */
	private final static int RECONNECT_GMATE_INTERVAL_20S = 10 * 2000;
	/**
	 * 5 * 60 * 1000 = 300000 ms between attempts once the fast phase is used up.
	 */
	private final static int RECONNECT_GMATE_INTERVAL_5M = 5 * 60 * 1000;
	private PortManager mPortManager = null;
	private BtEngine mBtEngine = null;
	private AudioPlay mAudioPlay = null;
	private AudioRec mAudioRec = null;
	private FirmwareUpdate mFirmwareUpdate = null;
	/**
	 * Contact cache keyed by phone number with dashes and spaces removed; each value is a
	 * four-slot array of row id, number, display name and photo id, in the order of
	 * LEGACY_PHONES_PROJECTION. Filled by queryContacts on a background thread.
	 */
	public Map<String, String[]> contactInfo = null;
	public static SimoDBAdapter mSimoDBAdapter;
	public static SharedPreferences mpreference;
	private ContactObserver mContactObserver;
	private PendingIntent mPendingIntent;
	public SimoNetwork mSimoNetwork;
	
	public AudioManager mAudioManager = null;
	private Notification mNotification;
	private Intent notificationIntent = null;
	private Intent mIntent;
	private Context context;
	public  MediaManager mMediaManager = null;
	private Notification notification;
	private Timer mDingDelay = null;
	private MediaPlayer msucess = null;
	private MediaPlayer mdisconnect = null;
	/**
	 * False while the background cache fill runs; getContactByNumber then queries the provider
	 * directly instead of reading a half-filled map.
	 */
	private boolean queryContactFinish = true;
	/**
	 * Set from compareVersion in notifyGmateInitEnd and cleared on disconnect and destroy.
	 */
	public boolean necessary=false;
	public boolean checkCompatibility=false;
	/**
	 * Timestamp for the ongoing notification, refreshed on every connect and disconnect.
	 */
	private long when=0;
	private PowerManager.WakeLock mWakeLock;
	public KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * True while this service holds the keyguard disabled; the checks around it make each disable
	 * pair with exactly one reenable.
	 */
	private boolean mKeyguardIsLock = false;
	/**
	 * Mirrors the icon last chosen by notifyRegisteredAccounts, so screens can read the current
	 * state without waiting for the broadcast.
	 */
	public int  logostate=R.drawable.skyroam_icon2;
	public SimoCheckUpdate mSimoCheckUpdate = null;
	private  ToastHandler mToastHandler;
	public  ITelephony mITelephony = null; 
	public TelephonyManager mTelephonyMgr = null; 
	private Notification updateNotification;
	/**
	 * Ticks of the 500 ms timer in showChooseCallDialog, used to stop waiting for the in-call
	 * screen.
	 */
	private int mChooseCallExecutionTimes = 0;
	public static  String msg_content="";
	public static  String msg_phoneNum="";
	private Notification callNotification;
	public int mCallingNotificationId;
	public int mSmsNotificationId;
	public int mCallNotificationId;
	/**
	 * Last PIN or PUK verification result; -1 until the device reports one.
	 */
	public static  short mLeftTimes =-1; 
	/**
	 * Says which check filled mLeftTimes: 1 after a PIN result, 2 after a PUK result.
	 */
	public static  int  mflag_of_times =0; 
	/**
	 * Column order is relied on by index: 0 row id, 1 number, 2 display name, 3 photo id.
	 */
	public static String[] LEGACY_PHONES_PROJECTION = new String[] {
		"_id",
		"data1", 
		"display_name", 
		"photo_id", 
	};
	
	/**
	 * Hands bound clients in the same process the service instance itself, so they call its
	 * methods directly.
	 */
	public class LocalBinder extends Binder {
		public SimoMateService getService() {
			return SimoMateService.this;
		}
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Order matters: the resources, notification manager, context and notification object must
	 * exist before notifyRegisteredAccounts, the preferences before the saved address and audio
	 * settings are read, and the database adapter before initPhoneAndSmsStatus.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mresources = getResources();
		mTelephonyMgr = (TelephonyManager)SimoMateService.this.getSystemService(Context.TELEPHONY_SERVICE);
		Log.d(TAG, "++onCreate++");
		mToastHandler=new ToastHandler();
		mNotificationManager = (NotificationManager) this
		.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications left over from an earlier process before this one posts its own.
		mNotificationManager.cancelAll();
		context = this.getBaseContext();
		notification = new Notification();
		
		// Puts the service in the foreground with the disconnected icon. It runs before
		// mSimoNetwork exists, which works only because the disconnected branch never reads that
		// field.
		notifyRegisteredAccounts(false,0);
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// The same PortManager is stored in the application object so activities reach the
		// instance this service feeds.
		mPortManager = new PortManager(this, this);
		SimoApp simoApp = ((SimoApp) getApplicationContext());
		simoApp.setPortManager(mPortManager);
		simoApp.setService(this);
		HeadsetButtonReceiver.setService(this);
		// Installed for every thread of the process, including the timer and query threads started
		// here.
		Thread.setDefaultUncaughtExceptionHandler(new SimoUncaughtExceptionHandler(this));	
		mBtEngine = new BtEngine(this, this);
		mpreference = getSharedPreferences(
				getString(R.string.setting_preference_name),
				Context.MODE_PRIVATE);
	
		// Empty default means no device was ever connected, so no reconnect is started below.
		mGMateAddress = mpreference.getString(getString(R.string.setting_btconnected_address), "");
		mSendNumbers = new ArrayList<Map<String, String>>();
		contactInfo = new HashMap<String, String[]>();
		mNotification=new Notification();
		updateNotification=new Notification();
		
		mIntent = new Intent(this, SimoMate.class);
		mSmsNotificationId=NOTIFICATION_ID_SMS;
		mIntent.setType("tab_sms");
		mPendingIntent=PendingIntent.getActivity(this, 0, mIntent, 2); 
		// The observer gets a Handler created on the service's main thread, so its callbacks run
		// there.
		mContactObserver = new ContactObserver(this,new Handler());
		getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_URI,
				true,
				mContactObserver
		);
		
        exPhoneCallListener pclistener=new exPhoneCallListener(); 
        // Listens to the handset's own telephony so device calls can be held and resumed around
        // native calls.
        mTelephonyMgr.listen(pclistener,PhoneStateListener.LISTEN_CALL_STATE);  
       
		mSimoNetwork=new SimoNetwork(this);
		// Starts the retry loop only when an address was saved earlier.
		if(mGMateAddress!=""){
			startReconnectGMate();
		}
		mMediaManager = new MediaManager(this);
		mMediaManager.startService();
		mAudioPlay = new AudioPlay();
		mAudioRec = new AudioRec(this);
		// Applies the stored gain and echo mode to the player and recorder just created; both
		// calls would fail if moved above them.
		notifySetAudioGain();
		notifySetEchoMode();
		mSimoDBAdapter=new SimoDBAdapter(getApplicationContext());
		// Many methods call open again before use, so the adapter is expected to tolerate repeated
		// opens.
		mSimoDBAdapter.open();
		mFirmwareUpdate = new FirmwareUpdate(this);
		// The same receiver is registered twice with separate filters; the single
		// unregisterReceiver in onDestroy removes both registrations.
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE); 
		// Screen-waking flags; the lock is only ever acquired with a 1 ms timeout, so it lights
		// the screen briefly and ON_AFTER_RELEASE keeps it on a little longer.
		mWakeLock =pm.newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP|
						PowerManager.ON_AFTER_RELEASE),"SimohandupCall");
		
		mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// Used to lift the lock screen while a device call rings or is dialed, and to restore it
		// when the last call ends.
		mKeyguardLock= mKeyguardManager.newKeyguardLock("SimoIncomingCall");
		// Null when the hidden method cannot be reached; see getITelephony.
		mITelephony = getITelephony(this);
		mSimoCheckUpdate=new SimoCheckUpdate(this);
		// Needs mSimoDBAdapter and mPendingIntent, so it must stay last.
		initPhoneAndSmsStatus();
	}

	/**
	 * Coordinates device calls with native handset calls: a native call going off hook pauses
	 * device audio and holds a lone device call, and the handset returning to idle restarts audio
	 * and resumes it.
	 */
	public class exPhoneCallListener extends PhoneStateListener {  
			public void onCallStateChanged(int state, String incomingNumber) {  
				int count;
				switch(state) {  
					// With one device call it was held on off-hook, so audio restarts and the call
					// is resumed; with two, only audio restarts and the calls keep their states.
					case TelephonyManager.CALL_STATE_IDLE:
						count=mPortManager.getCurrentCallsCount();	
						if(count==1){
							notifyCallAudioStart();
							SimoCall.callActive=true;
							SimoCall.holdClickable=false;
							mPortManager.resumeCall(mPortManager.getCurrentCallID());
						}
						else if(count==2){
							notifyCallAudioStart();
						}
						if(count!=0){
							// Whenever any device call exists, the PortManager speaker state is
							// reapplied one second later on the shared speaker timer.
							mSpeakerTimer.schedule(new TimerTask(){
								@Override
								public void run(){
									mPortManager
									.setSpeakerphoneOn(mPortManager.isSpeakerOn());
								}
							}, 1000);
						}
						break; 
					// The native call takes over audio: device audio stops, and a single device
					// call is also put on hold.
					case TelephonyManager.CALL_STATE_OFFHOOK: 
						count=mPortManager.getCurrentCallsCount();
						if(count==1){
							notifyCallAudioEnd();
							SimoCall.callActive=false;
							SimoCall.holdClickable=false;
							mPortManager.holdCall(mPortManager.getCurrentCallID());
						}else if(count==2){
							notifyCallAudioEnd();
						}
						break; 
					// A native call ringing while a device call exists prompts the user to choose,
					// with a beep as the cue.
					case TelephonyManager.CALL_STATE_RINGING:
					   if(mPortManager.getCurrentCallsCount()!=0){
					    	showChooseCallDialog();
					    	mMediaManager.playBeep2Tone();
					    }
					    
						break; 
					default: 
						break;
				}     
		} 
	}
		
	/**
	 * Rebuilds the missed-call and new-SMS notifications from the database at startup, using the
	 * same ids and counters as the live paths so later events continue the count.
	 */
	private void initPhoneAndSmsStatus() {
		mSimoDBAdapter.open();
		// Columns read by index here: 6 is the unread flag and 7 the text shown in the
		// notification.
		Cursor c = mSimoDBAdapter.getAllCoverstion("simo_calllogs", "date");
        if (c.moveToFirst()) {
        	do{
                // Every unread row reposts the same notification id, so only the last stays
                // visible while sMissedCallCount climbs; with three unread rows the titles read 1,
                // 2 and 3 and the counter ends at 4.
                final int unread = c.getInt(6);
                if(unread==1){
                    Notification missedCallNotification = new Notification();
					Intent intent = new Intent(this, SimoMate.class);
					mCallNotificationId=NOTIFICATION_ID_CALL;
					intent.setType("tab_missedcall");
					PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 1);
					missedCallNotification.icon = R.drawable.notification_calllog;
					missedCallNotification.when = System.currentTimeMillis();
					missedCallNotification.setLatestEventInfo(this, sMissedCallCount+" "+getResources().getString(R.string.missed_call), c.getString(7), pendIntent);
					mNotificationManager.notify(mCallNotificationId, missedCallNotification);
					sMissedCallCount++;
					// Persists the notification id so other components can cancel it.
					SharedPreferences.Editor sharedata = getSharedPreferences("calldata", Context.MODE_PRIVATE).edit(); 
					sharedata.putInt("CallNotificationId",mCallNotificationId);
					sharedata.commit();	
                }
        	}while(c.moveToNext());
        }
        c.close();
        
        // Message columns read by index: 1 thread id, 2 number, 4 read flag, 5 a status that
        // excludes value 2, and 6 the body.
        c= mSimoDBAdapter.getAllCoverstion("simo_message", "date");
        if (c.moveToFirst()) {
           do{ 
        	   // Each qualifying message also sends the received broadcast with an empty bundle.
        	   if((c.getInt(4) == 0)&&c.getInt(5) != 2 ){
					int thread_id = c.getInt(1);
					String number = c.getString(2);
					String msg = c.getString(6);
					Intent intent = new Intent(ACTION_SMS_RECEVIED);	
					Bundle bd=new Bundle();
					intent.putExtra("bundle", bd);
					SimoMateService.this.sendBroadcast(intent);
					updateNotification.icon = R.drawable.notification_sms;
					updateNotification.when = System.currentTimeMillis();
					// For three unread messages the first pass uses the single-message layout
					// (count 1), the next two the summary with 2 and then 3, leaving the counter
					// at 4 for the next arrival.
					if(sNewSmsCount>1){
						updateNotification.setLatestEventInfo(this, getResources().getString(R.string.newSms_title), sNewSmsCount+" "+getResources().getString(R.string.newSms_notify), mPendingIntent);	
	
					}
					else {
						Intent one_sms_intent = new Intent(this, MessageList.class);
						one_sms_intent.putExtra("thread_id", thread_id+" "+number);
						PendingIntent one_sms_PendingIntent = PendingIntent.getActivity(this, 0, one_sms_intent, PendingIntent.FLAG_UPDATE_CURRENT);
						updateNotification.setLatestEventInfo(this, number, msg, one_sms_PendingIntent);
					}
					
					mNotificationManager.notify(mSmsNotificationId, updateNotification);
					sNewSmsCount++;
				}	
        	}while(c.moveToNext());
        }
        c.close();
		
	}
		
	/**
	 * Waits for the native in-call screen to come to the front before showing the choose-call
	 * dialog, so the dialog is not hidden behind it.
	 */
	private void showChooseCallDialog() {
		mChooseCallExecutionTimes = 0;
		final Timer timer = new Timer("choosecall_timer");
		timer.schedule(new TimerTask() { 
			public void run() {
			// Polls every 500 ms from 500 ms on; the counter is checked before it is raised, so
			// without the in-call screen the dialog opens on the eighth tick, about 4 s in, and
			// the timer cancels itself.
			if(isInLauncher("com.android.phone.InCallScreen",true)||mChooseCallExecutionTimes>6){
				Intent chooseIntent = new Intent(SimoMateService.this, ChooseCallDialog.class);
           	    chooseIntent.putExtra("choose_call",0);
           	    chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           	    startActivity(chooseIntent);
           	    timer.cancel();
			}
			mChooseCallExecutionTimes++;
			}} , 500, 500);   

	}
	
	/**
	 * Compares the top activity of the foreground task with name, by class name when byClassName
	 * is true and by package name otherwise.
	 */
	private boolean isInLauncher(String name,boolean byClassName){
		ActivityManager activityManager= (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Asks for one task only and reads index 0, so the answer reflects the front task alone.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo topTask=tasks.get(0);
		String packageName =topTask.topActivity.getPackageName(); 
		String className = topTask.topActivity.getClassName();
		if(byClassName){
			if(name.equals(className)){
				return true;
			}	
		}
		else{
			if(name.equals(packageName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shared by all delayed speaker reapplications; cancelled in onDestroy.
	 */
	private Timer mSpeakerTimer = new Timer("setSpeaker");
    
	/**
	 * Tears down in an order that keeps callbacks quiet: disconnectGMate marks the stop as manual
	 * so no reconnect is scheduled, then timers, notifications, Bluetooth, media, receiver and
	 * database close.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "++onDestroy++");
		mSimoNetwork.canncel();
		getContentResolver().unregisterContentObserver(mContactObserver);
		sNewSmsCount=1;
		sMissedCallCount=1;
		// Counters and flags are reset above this call and the reconnect loop is stopped after it.
		disconnectGMate();
		checkCompatibility=false;
		necessary=false;
		stopReconnectGMate();
		contactInfo.clear();
		// A null timer also blocks any startReconnectGMate call that arrives late.
		if (mReconnectGMate != null) {
			mReconnectGMate.cancel();
			mReconnectGMate = null;
		}
		stopForeground(true);
		mNotificationManager.cancelAll();
		mBtEngine.exit();
		mMediaManager.stopService();
		unregisterReceiver(mReceiver);
		mSpeakerTimer.cancel();
		mSimoDBAdapter.close();
		// Ends the whole process, so static fields such as the counters, preference handle and
		// database adapter start fresh next time.
		System.exit(0);	
	}

	/**
	 * Every start broadcasts ACTION_SERVICE_FINISH so waiting screens learn the service is
	 * running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "Received startid " + startId + ": " + intent);

		// With START_STICKY the system may restart the service with a null intent, hence the
		// check.
		if (intent != null) {
			intent.getAction();
		}
		Intent intent1=new Intent(ACTION_SERVICE_FINISH);
		sendBroadcast(intent1);
		return START_STICKY;
	}

	/**
	 * onGMateConnected runs first so mGMateConnected is already true when notifyRegisteredAccounts
	 * reads it.
	 */
	@Override
	public void btConnected(Bundle dev) {
		onGMateConnected();
		when=System.currentTimeMillis();
		notifyRegisteredAccounts(mGMateConnected,0);
		mGMateAddress = dev.getString("device_addr");
		// Restores the stored traffic totals and starts the per-connection counters from zero.
		rsSendBytes=mpreference.getLong("com.solbevia.gprs_send_data",0);
		rsRvBytes=mpreference.getLong("com.solbevia.gprs_rev_data",0);
		lastSendBytes=0;
		lastRvBytes=0;
		SharedPreferences.Editor editor = mpreference.edit();
		editor.putString(getString(R.string.setting_btconnected_address),
		mGMateAddress);
		// The address is saved under both the settings key and the public extra key.
		editor.putString(EXTRA_GMATE_BLUETOOTH_ADDRESS, mGMateAddress);
		editor.commit();
		BtDeviceListActivity.updateLatestBluetooth(this, mGMateAddress);
		sendBroadcast(new Intent(GMATE_CONNECTED));
	}

	@Override
	public void btConnecting(Bundle dev) {
		
	}
	
	/**
	 * Only reports the failure; a running reconnect task keeps trying on its own schedule.
	 */
	@Override
	public void btConnectingFail(Bundle dev){
		sendBroadcast(new Intent(GMATE_CONNECTFAIL));
	}

	/**
	 * onGMateDisconnectd runs first so isGMateConnected is already false for everything below.
	 */
	@Override
	public void btDisconnected(Bundle dev) {
		onGMateDisconnectd();
		when=System.currentTimeMillis();
		notifyRegisteredAccounts(mGMateConnected,0);
		// A non-zero id means an SMS was in flight. The queue is dropped and the result reported
		// with error 0, which notifyFailedSms treats as failure; with an empty queue and no
		// connection it neither sends the finish broadcast nor shows a toast.
		if(updateMessageId!=0){
			Short errorCode=0;
			mSendNumbers.clear();
			notifyFailedSms(currentNumber,errorCode);	
		}
		checkCompatibility=false;
		necessary=false;
		// With the link down this always takes the branch that removes the call notification and
		// restores the keyguard.
		cancelCallNotify();
		sendBroadcast(new Intent(GMATE_DISCONNECT));
	}

	/**
	 * Raw Bluetooth bytes go straight to the protocol stack, which calls back into this class.
	 */
	@Override
	public void btRecvData(byte[] data) {
	
		if (mPortManager != null)
			mPortManager.recvStackData(data);
	}

	public PortManager getPortManager()
	{
		return mPortManager;
	}
	
	public FirmwareUpdate getFirmwareUpdate()
	{
		return mFirmwareUpdate;
	}
	
	/**
	 * A user-chosen device stops the automatic retries first; later disconnects of it count as
	 * unexpected again.
	 */
	public void connectGMate(BluetoothDevice bluetoothDevice) {
		stopReconnectGMate();
		mGMateDisconnectManual = false;
		// The second argument is true only when Compatibility asks for it and the device differs
		// from the saved address.
		if (Compatibility.shouldChangeConnectForBluetooth() && !mpreference.getString(getString(R.string.setting_btconnected_address), "").equals(bluetoothDevice.getAddress()))
			mBtEngine.connect(bluetoothDevice, true);
		else
			mBtEngine.connect(bluetoothDevice, false);
	}

	/**
	 * The flag is set before stopping so the resulting disconnect callback sees a manual stop.
	 */
	public void disconnectGMate() {
		mGMateDisconnectManual = true;
		mBtEngine.stop();
		mMediaManager.reset();
	}

	/**
	 * Resetting the count makes the next unexpected disconnect retry at the 20 s interval again.
	 */
	private void onGMateConnected() {
		stopReconnectGMate();
		mReconnectCount = 0;
		mGMateConnected = true;
		mPortManager.init();
		playMusicSucess();
	}

	/**
	 * Stops call audio, media and firmware work, removes device-specific notifications and, unless
	 * the stop was manual, starts reconnecting.
	 */
	private void onGMateDisconnectd() {
		mGMateConnected = false;
		notifyCallAudioEnd();
		mMediaManager.reset();
		mPortManager.close();
		stopFirmwareUpdate();
		// Reads mGMateDisconnectManual, so it has to run before the flag is cleared at the end.
		playMusicDisconnectDelay();
		cancelSIMOutNotifiction();
		cancelChargingNotification();
		if (!mGMateDisconnectManual)
			startReconnectGMate();
		mGMateDisconnectManual = false;
	}

	/**
	 * Schedules a task only when the timer still exists and no task is pending, so repeated calls
	 * do not stack attempts. The first attempt runs at once; the count picks the 20 s or 5 min
	 * period.
	 */
	private void startReconnectGMate()
	{
		if (mReconnectGMate != null && mReconnectGMateTask == null)
		{
			mReconnectGMateTask = new ReconnectGMateTask();
			if (mReconnectCount < RECONNECT_GMATE_MAXCOUNT)
				mReconnectGMate.schedule(mReconnectGMateTask, 0, RECONNECT_GMATE_INTERVAL_20S);
			else
				mReconnectGMate.schedule(mReconnectGMateTask, 0, RECONNECT_GMATE_INTERVAL_5M);
		}
	}
	
	/**
	 * The field is cleared only when cancel reports that the task was still scheduled.
	 */
	public void stopReconnectGMate()
	{
		if (mReconnectGMateTask != null && mReconnectGMateTask.cancel())
			mReconnectGMateTask = null;
	}

	/**
	 * Tx side of the stack: data is dropped when the device is not connected, and canSend reports
	 * the same condition.
	 */
	@Override
	public void write(byte[] data) {
		if (isGMateConnected())
			mBtEngine.write(data);
		
	}

	@Override
	public boolean canSend() {
		return isGMateConnected();
	}

	/**
	 * Microphone frames from AudioRec are passed to the stack for sending to the device.
	 */
	@Override
	public void onRecordAudio(byte[] audio) {
		mPortManager.sendAudioFrame(audio);
	}

	/**
	 * Besides the broadcast, any charge-request notification is removed once charging status
	 * arrives.
	 */
	@Override
	public void notifyCharging(boolean isCharging) {
		Log.d(TAG, "charging=" + isCharging);
		Intent intent = new Intent(GMATE_CHARGING);
		intent.putExtra(EXTRA_GMATE_CHARGING, isCharging);
		sendBroadcast(intent);
		cancelChargingNotification();
	}
	
	@Override
	public void notifyBattery(short battery) {
		Log.d(TAG, "battery=" + battery);
		Intent intent = new Intent(GMATE_BATTERY);
		intent.putExtra(EXTRA_GMATE_BATTERY, battery);
		sendBroadcast(intent);
	}
	
	@Override
	public void notifyFullBattery() {
		Intent intent = new Intent(GMATE_BATTERY_FULL);
		sendBroadcast(intent);
	}
	
	/**
	 * The broadcast is followed by a charge-request notification.
	 */
	@Override
	public void notifyChargeRequest() {
		Intent intent = new Intent(GMATE_CHARGEREQUEST);
		sendBroadcast(intent);
		notifyCharging();
	}
	
	@Override
	public void notifySignal(short signal) {
		Log.d(TAG, "signal=" + signal);
		Intent intent = new Intent(GMATE_SIGNAL);
		intent.putExtra(EXTRA_GMATE_SIGNAL, signal);
		sendBroadcast(intent);
	}

	@Override
	public void notifySimNameAndNumber(String name, String number) {
		Log.d(TAG, "sim name=" + name + " number=" + number);
		Intent intent = new Intent(GMATE_SIM_NAME_NUMBER);
		intent.putExtra(EXTRA_SIM_NAME, name);
		intent.putExtra(EXTRA_SIM_NUMBER, number);
		sendBroadcast(intent);
	}

	@Override
	public void notifySimOperator(String operator) {
		Log.d(TAG, "operator=" + operator);
		Intent intent = new Intent(GMATE_SIM_OPERATOR);
		intent.putExtra(EXTRA_SIM_OPERATOR, operator);
		sendBroadcast(intent);
	}

	@Override
	public void notifyBluetoothName(String name) {
		Log.d(TAG, "bt name=" + name);
		Intent intent = new Intent(GMATE_BLUETOOTH_NAME);
		intent.putExtra(EXTRA_GMATE_BLUETOOTH_NAME, name);
		sendBroadcast(intent);
	}

	@Override
	public void notifyBluetoothPIN(String pin) {
	}

	/**
	 * Starts call audio in both directions and reapplies the stored gain and echo settings each
	 * time, since the player and recorder restart.
	 */
	@Override
	public void notifyCallAudioStart() {
		Log.d(TAG, "audio start");
		// Ring and call-waiting tones stop first so they do not play over the call.
		mMediaManager.stopRingTone();
		mMediaManager.stopBeep2Tone();
		mMediaManager.setAudioInCall();
		mAudioPlay.startPlay();
		mAudioRec.startRecord();
		notifySetAudioGain();
		notifySetEchoMode();
	}

	/**
	 * Stops only playback and recording; ringer and audio mode are reset elsewhere, by the handup
	 * and disconnect paths.
	 */
	@Override
	public void notifyCallAudioEnd() {
		Log.d(TAG, "audio end");
    	
		mAudioPlay.stopPlay();
		mAudioRec.stopRecord();
	}

	@Override
	public void notifyCallAudioData(byte[] audio) {
		mAudioPlay.playAudio(audio);
	}

	/**
	 * Reads the stored volume, 0 when unset, and casts it to short for the player.
	 */
	public void notifySetAudioGain() {
		int volume = mpreference.getInt(getString(R.string.setting_audio_volume_key), 0);
		mAudioPlay.setAudioGain((short)volume);
	}
	
	public void notifySetEchoMode() {
		mAudioRec.setAudioEcho(Compatibility.shouldUseEchoMode());
	}
	
	/**
	 * Wakes the screen briefly and beeps; when no call remains, media is reset and the keyguard
	 * restored.
	 */
	@Override
	public void notifyCallHandup(int callID) {
		Log.d(TAG, "call handup callID=" + callID);
		mWakeLock.acquire(1);
    	mMediaManager.playBeepTone();
    	if (mPortManager.getCurrentCallsCount() == 0)
    	{
    		mMediaManager.reset();
    		if (mKeyguardIsLock)
    		{
    			mKeyguardIsLock = false;
    			mKeyguardLock.reenableKeyguard();
    		}
    	}
    	
		Intent intent = new Intent(ACTION_PHONE_HANDUP);
		sendBroadcast(intent);
		cancelCallNotify();
	}

	/**
	 * Lifts the keyguard, prepares audio for the first call, records the call log and photo, then
	 * refreshes the ongoing call notification.
	 */
	@Override
	public void notifyCallDialing(int callID) {
		Log.d(TAG, "call dialing callID=" + callID);
		
		if (!mKeyguardIsLock)
		{
			mKeyguardIsLock = true;
			mKeyguardLock.disableKeyguard();
		}
		
		Calendar calendar = Calendar.getInstance();
		
		// Only the first call switches audio into call mode, unmutes and turns the speaker off; a
		// second call keeps the current settings.
		if (mPortManager.getCurrentCallsCount() == 1)
		{
			mPortManager.mute(false);
			mMediaManager.setAudioInCall();			
			mPortManager.setSpeakerphoneOn(false);			
		}

		// The dialed number is stored for redial, then logged as outgoing; notifyOutgoingCallLog
		// saves the log row id in the call for later updates.
		mpreference.edit() .putString(EXTRA_LAST_CALLNUMBER,
				mPortManager.mGMate.mCalls[callID].getActualNumber()).commit();
		notifyOutgoingCallLog(callID,
				mPortManager.mGMate.mCalls[callID].getActualNumber(), calendar
						.getTimeInMillis(), 0);
		mPortManager.mGMate.mCalls[callID].setIncoming(false);
		// Index 3 of the contact info is the photo id; queryContactPhoto returns null when it
		// finds no row.
		mPortManager.mGMate.mCalls[callID].setPhoto(queryContactPhoto(mPortManager.mGMate.mCalls[callID].getContactinfo()[3]));
		Intent intent = new Intent(ACTION_PHONE_DIALING);
		sendBroadcast(intent);
		
		notifyCaling(callID);
	}

	/**
	 * Rings or beeps, brings up the answer screen and logs the call; the native call state decides
	 * the tone.
	 */
	@Override
	public void notifyCallRinging(int callID, String number) {
		Log.d(TAG, "call ringing callID=" + callID + " number=" + number);
		Calendar calendar = Calendar.getInstance();
		
		if (!mKeyguardIsLock)
		{
			mKeyguardIsLock = true;
			mKeyguardLock.disableKeyguard();
		}
				
		// Full ringtone only when the handset is idle and this is the only device call, using the
		// contact's own ringtone when set; otherwise the call-waiting beep.
		if(mTelephonyMgr.getCallState()==TelephonyManager.CALL_STATE_IDLE){
    		if(mPortManager.getCurrentCallsCount() == 1){
    			mPortManager.setSpeakerphoneOn(false);
    			mPortManager.mute(false);     		
    			mMediaManager.audioFocus();    			
    			mMediaManager.playRingTone(getRingStoneOfPhoneNum(number));
    		}  	
    	}else{  		
    		mMediaManager.playBeep2Tone();
    		
    	}
		// The answer screen opens for every incoming call, even when the call is cut off below.
		Intent intent = new Intent(this,SimoAnswer.class);
		intent.setAction(ACTION_PHONE_RINGING);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		notifyIncomingCallLog(callID, number, calendar.getTimeInMillis(), 0);
		
		// When the device serial equals the "sn" preference, which checkSnFromService stores, all
		// calls are hung up right after being logged.
		if(mPortManager.mGMate.getmSN().equals(mpreference.getString("sn", "")))
			mPortManager.handupAllCall();
	}

	/**
	 * A call connecting while the handset is on a native call is put on hold at once.
	 */
	@Override
	public void notifyCallConnected(int callID) {
		Log.d(TAG, "call connected callID=" + callID);
		Intent intent = new Intent(ACTION_PHONE_CONNECTED);
		sendBroadcast(intent);
		notifyCaling(callID);
		if(mTelephonyMgr.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK){  		
    			mPortManager.holdCall(callID);
    			
    	}
	}

	@Override
	public void notifyCallHold(int callID) {
		Log.d(TAG, "call hold callID=" + callID);
		Intent intent = new Intent(ACTION_PHONE_HOLD);
		intent.putExtra(EXTRA_PHONE_CALLID, callID);
		sendBroadcast(intent);
		notifyCaling(callID);
	}

	/**
	 * Resume reuses the connected action, adding the call id.
	 */
	@Override
	public void notifyCallResume(int callID) {
		Log.d(TAG, "call resume callID=" + callID);
		Intent intent = new Intent(ACTION_PHONE_CONNECTED);
		intent.putExtra(EXTRA_PHONE_CALLID, callID);
		sendBroadcast(intent);
		notifyCaling(callID);
	}
	
	@Override
	public void notifyRemoteCallHold(int callID) {
		Log.d(TAG, "call remote hold callID=" + callID);
		Intent intent = new Intent(ACTION_PHONE_REMOTE_HOLD);
		intent.putExtra(EXTRA_PHONE_CALLID, callID);
		sendBroadcast(intent);
	}

	@Override
	public void notifyRemoteCallResume(int callID) {
		Log.d(TAG, "call remote resume callID=" + callID);
		Intent intent = new Intent(ACTION_PHONE_REMOTE_RESUME);
		intent.putExtra(EXTRA_PHONE_CALLID, callID);
		sendBroadcast(intent);
	}

	/**
	 * Cleans up like a handup when the failed dial leaves no calls, then reports the error code in
	 * a bundle.
	 */
	@Override
	public void notifyCallDialingError(short errCode) {
		Log.d(TAG, "call dialing error=" + errCode);
		if (mPortManager.getCurrentCallsCount() == 0)
		{
			mMediaManager.reset();
			if (mKeyguardIsLock)
			{
				mKeyguardIsLock = false;
				mKeyguardLock.reenableKeyguard();
			}
		}
		
		Intent intent = new Intent(ACTION_PHONE_DIALING_FAILED);

		// The error code is nested in a bundle under EXTRA_BUNDLE, not stored as a direct extra.
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PHONE_DIALING_ERRCODE, errCode);
		intent.putExtra(EXTRA_BUNDLE, bundle);
		
		sendBroadcast(intent);
		cancelCallNotify();
	}
	
	/**
	 * Called with the result of each outgoing SMS, then sends the next queued one; error 1 means
	 * success and any other value failure.
	 */
	@Override
	public void notifyFailedSms(String number, Short error){
		boolean sendSuc=false;
		// On failure the in-flight row, updateMessageId, gets status 0.
		if(error==1){
			sendSuc=true;
			Intent intent = new Intent(ACTION_SMS_SEND_SUCCESS);
			intent.putExtra("bundle", number);
			sendBroadcast(intent);	
		}else{
			sendSuc=false;
			mSimoDBAdapter.open();
			mSimoDBAdapter.updateMessageStatus(updateMessageId,0);
			Intent intent = new Intent(ACTION_SMS_SEND_FAILED);
			intent.putExtra("bundle", number);
			sendBroadcast(intent);	
		}
		// With a queue left, the toast for this number shows and the head is sent with a new
		// database row whose id becomes updateMessageId, so the next result updates the right row.
		if(!mSendNumbers.isEmpty()){
			showSendSmsResult(number,sendSuc);
			String key=mSendNumbers.get(0).keySet().iterator().next();
			String value=mSendNumbers.get(0).get(key);
			
			sentDate = System.currentTimeMillis();
			mSimoDBAdapter.open();
			currentNumber=key;
			String num=null;
			// Uses the contact's stored number form, index 1, when found; a null, empty or "0"
			// value falls back to the raw number.
			if(mPortManager.mPlatform.getContactByNumber(key)!=null){
				num =mPortManager.mPlatform.getContactByNumber(key)[1];
				}
			if(num == null||"".equals(num)||"0".equals(num)){
				num = key;
			}
			updateMessageId = mSimoDBAdapter.addNewMessage(
					value, sentDate, 1, num, num, 1);
			mPortManager.sendSms(key, value);
			mSendNumbers.remove(0);
		}else{
			currentNumber="";	
			updateMessageId=0;
			if(isGMateConnected()){
			Intent intent = new Intent(ACTION_SMS_SEND_FINISH);
			sendBroadcast(intent);
			// Blocks the calling thread for 300 ms between the finish broadcast and the toast.
			try
		        {
		          Thread.sleep(300);
		        }catch (InterruptedException e) {
		          e.printStackTrace();
		        }
				showSendSmsResult(number,sendSuc);
			}
		}	
	}

	/**
	 * Stores the incoming message as type 0, looks up its thread id (-1 if the row is not found)
	 * and raises the notification.
	 */
	@Override
	public void addInboxSms(String from, String message, long when) {
		mSimoDBAdapter.open();
		int id = mSimoDBAdapter.addNewMessage(message, when, 0, from, from, 0);
		int thread_id = -1;
		// Column 1 of the returned conversation row is the thread id.
		Cursor c = mSimoDBAdapter.getCoverstionByMessageID(id);
		if (c.moveToFirst()) {
			thread_id = c.getInt(1);
		}
		c.close();
		notifyNewSms(thread_id, from, message, when);
	}

	/**
	 * Posts the new-SMS notification with sound, adding vibration when the ringer settings ask for
	 * it.
	 */
	public void notifyNewSms(int thread_id, String number, String msg,long date) {
		Notification sms_notification = new Notification();					
		// Since && binds tighter than ||, vibration applies when the ringer vibrate setting is on,
		// or when it is only-silent and the ringer is in vibrate mode.
		if (mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON
			||(mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
			&&(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
				sms_notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		sms_notification.defaults |= Notification.DEFAULT_SOUND;
			Intent intent = new Intent(ACTION_SMS_RECEVIED);	
			Bundle bd=new Bundle();
			intent.putExtra("bundle", bd);
			SimoMateService.this.sendBroadcast(intent);
			sms_notification.icon = R.drawable.notification_sms;
			sms_notification.when = System.currentTimeMillis();
			// A count above 1 shows the summary, which opens the SMS tab; otherwise the
			// notification opens that one thread, with the number as title and the text as body.
			if(sNewSmsCount>1){
				sms_notification.setLatestEventInfo(this, getResources().getString(R.string.newSms_title), sNewSmsCount+" "+getResources().getString(R.string.newSms_notify), mPendingIntent);	
			}
			else {
				Intent one_sms_intent = new Intent(this, MessageList.class);
				one_sms_intent.putExtra("thread_id", thread_id+" "+number);
				PendingIntent one_sms_PendingIntent = PendingIntent.getActivity(this, 0, one_sms_intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				sms_notification.setLatestEventInfo(this, number, msg, one_sms_PendingIntent);
			}		
			
			// Kept so updateNotifyNewSms can reuse the time of the last posted SMS notification.
			mNotification = sms_notification; 
			mNotificationManager.notify(mSmsNotificationId, sms_notification);
			sNewSmsCount++;
	 }
	
  /**
   * Rather than removing the notification, recounts unread messages so it reflects what is left.
   */
  public void cancelSmsNotify() {
	  updateNotifyNewSms();
	}  
  
  /**
   * Recounts unread messages from the database and reposts, shrinks or removes the SMS
   * notification. Afterwards sNewSmsCount equals the unread count, or 1 when there is none.
   */
  public void updateNotifyNewSms(){
	  int thread_id = -1;
	  sNewSmsCount=0;
	  String number = "";
	  String msg = "";
	  mSimoDBAdapter.open();
	  Cursor cursor=mSimoDBAdapter.getAllCoverstion("simo_message", "date");
	  if (cursor.moveToFirst()) {
		  do {
			  // Only column 4 is checked here; the startup scan also excludes rows whose column 5
			  // is 2.
			  if(cursor.getInt(4) == 0){
			      thread_id = cursor.getInt(1);
			      number = cursor.getString(2);
			      msg = cursor.getString(6);
			      sNewSmsCount++;
			  }
		  }while(cursor.moveToNext());
	  }
	  cursor.close();
	  updateNotification.icon=R.drawable.notification_sms; // mNotification has no icon until an SMS arrives
	  // The reposted notification keeps the time of the last SMS notification rather than the
	  // current time.
	  updateNotification.when=mNotification.when;
	  if(sNewSmsCount>1){
		  updateNotification.setLatestEventInfo(this, getResources().getString(R.string.newSms_title), sNewSmsCount+" "+getResources().getString(R.string.newSms_notify), mPendingIntent);
		  mNotificationManager.notify(mSmsNotificationId, updateNotification);
	  }else if(sNewSmsCount==1){
		  Intent one_sms_intent = new Intent(this, MessageList.class);
		  one_sms_intent.putExtra("thread_id", thread_id+" "+number);
		  PendingIntent one_sms_PendingIntent = PendingIntent.getActivity(this, 0, one_sms_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		  updateNotification.setLatestEventInfo(this, number, msg, one_sms_PendingIntent);
		  mNotificationManager.notify(mSmsNotificationId, updateNotification);
	  }else{
		  sNewSmsCount=1;
		  mNotificationManager.cancel(mSmsNotificationId);
	  }
  }
	
	/**
	 * Queues one message per comma-separated number and, if connected, sends the first; the rest
	 * go one by one as results arrive in notifyFailedSms.
	 */
	public void sentManySms(String manyNum,String content){
		// Trailing empty entries are dropped by split, so "111,222," queues two messages.
		String[] numNameStr = manyNum.split(",");
		for(int i=0;i<numNameStr.length;i++){
			// An empty entry in the middle, as in "111,,222", stops the loop, so numbers after it
			// are not queued.
			if("".equals(numNameStr[i])){
				break;
			}
			HashMap<String, String> mSendNumber = new HashMap<String, String>();
			mSendNumber.put(numNameStr[i], content);
			mSendNumbers.add(mSendNumber);
		}
		// When not connected, the entries stay queued and are sent only after a later send result
		// drains the queue.
		if(!mSendNumbers.isEmpty()&&isGMateConnected()){
			String key=mSendNumbers.get(0).keySet().iterator().next();
			String value=mSendNumbers.get(0).get(key);
			
			sentDate = System.currentTimeMillis();
			mSimoDBAdapter.open();
			currentNumber=key;
			String num=null;
			if(mPortManager.mPlatform.getContactByNumber(key)!=null){
				num =mPortManager.mPlatform.getContactByNumber(key)[1];
				}
			if(num == null||"".equals(num)||"0".equals(num)){
				num = key;
			}
			updateMessageId = mSimoDBAdapter.addNewMessage(
					value, sentDate, 1, num, num, 1);
			mSendNumbers.remove(0);
			mPortManager.sendSms(key, value);
		}
	}
	
	/**
	 * Sends one message outside the queue but still sets currentNumber and updateMessageId so its
	 * result updates the right row.
	 */
	public void replySms(String replynum,String content){
			sentDate = System.currentTimeMillis();
			mSimoDBAdapter.open();
			currentNumber=replynum;
			String num=null;
			if(mPortManager.mPlatform.getContactByNumber(replynum)!=null){
			num =mPortManager.mPlatform.getContactByNumber(replynum)[1];
			}
			if(num == null||"".equals(num)||"0".equals(num)){
				num = replynum;
			}
			updateMessageId = mSimoDBAdapter.addNewMessage(
					content, System.currentTimeMillis(), 1, num, num, 1);
			mPortManager.sendSms(replynum, content);
	}
	
	/**
	 * Charge-request notification: vibrates unless the ringer is silent, always plays the default
	 * sound, and clears when tapped; the pending intent wraps an empty Intent.
	 */
	private  void notifyCharging(){
		Notification chargingNotification = new Notification(
				R.drawable.battery_low_power,
				getString(R.string.charge_request_text), System.currentTimeMillis());
		if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			chargingNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		chargingNotification.defaults |=Notification.DEFAULT_SOUND;
		chargingNotification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		
		chargingNotification.setLatestEventInfo(this, getString(R.string.charge_request),
				getString(R.string.charge_request_text), pendIntent);
		mNotificationManager.notify(NOTIFICATION_ID_CHARGING, chargingNotification);
	}
	
	/**
	 * State 0 posts the no-SIM notification and 1 removes it; other values change nothing.
	 */
	private void notifySIMState(short state){
		if (state == 0) 
		{
			Notification simNotification = new Notification(R.drawable.gmate_no_sim,
					getString(R.string.imate_no_sim), System.currentTimeMillis());
			if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				simNotification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			simNotification.defaults |=Notification.DEFAULT_SOUND;
			simNotification.flags = Notification.FLAG_AUTO_CANCEL;
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
			
			simNotification.setLatestEventInfo(this, getString(R.string.imate_no_sim),
					getString(R.string.imate_no_sim), pendIntent);
			mNotificationManager.notify(NOTIFICATION_ID_SIM, simNotification);
		}
		if (state == 1) {
			cancelSIMOutNotifiction();
		}
	}
	
	private void cancelSIMOutNotifiction(){
		mNotificationManager.cancel(NOTIFICATION_ID_SIM);
	}
	
	private void cancelChargingNotification(){
		mNotificationManager.cancel(NOTIFICATION_ID_CHARGING);
	}
	
  
  /**
   * Builds the ongoing call notification from the stack's call table: a chronometer from the
   * call's start time, the contact name or number, and a status text chosen by call state.
   */
  public void notifyCaling(int callID){
	  int call_id=callID;
      short call_status;
      String phoneName = null;
      String phoneNum = null;
      String verb = null;
      long beginTime=0;
      synchronized (mPortManager.mGMate.mCalls[call_id])
      {
    	  // With two calls the notification follows the current call, not the one passed in; the
    	  // lock is still the object of the call passed in.
    	  if (mPortManager.getCurrentCallsCount() == 2)
    	  {
    		  call_id = mPortManager.getCurrentCallID();
    	  }
    	  
    	  call_status = mPortManager.mGMate.mCalls[call_id].getStatus();
    	  // An idle call posts nothing and keeps the existing notification.
    	  if(call_status == Call.CALL_STATUS_IDLE) return;
          phoneName = mPortManager.mGMate.mCalls[call_id].getContactinfo()[2];
          phoneNum = mPortManager.mGMate.mCalls[call_id].getActualNumber();
          beginTime = mPortManager.mGMate.mCalls[call_id].getStartTime();
      }
      
      // Index 2 of the contact info is the display name; an empty one falls back to the number.
      if (phoneName == null || "".equals(phoneName))
      {
      	phoneName = phoneNum;
      }

      verb = "";
      
      callNotification = new Notification();
      Intent intent = new Intent(this, SimoCall.class);
	  mCallingNotificationId=NOTIFICATION_ID_CALLING;
	  PendingIntent pendIntent = 
	  PendingIntent.getActivity(this, 0, intent, 0);
	  callNotification.icon = R.drawable.notification_call;
      
      // A connected call shows the time title, with %s filled by the chronometer's elapsed time;
      // with one call, hold or dialing shows its status text instead.
      if (call_status == Call.CALL_STATUS_CONNECTED) {
    	  verb = getResources().getString(R.string.call_timetitle)
              + " (%s)";	
	  }else if(mPortManager.getCurrentCallsCount() == 1){
		if(call_status == Call.CALL_STATUS_HOLD){
			verb = getResources().getString(R.string.phone_keep_text);	      
		}else if (call_status == Call.CALL_STATUS_DIALING){
			verb = getResources().getString(R.string.phone_state_dial);
		}
	} else if(mPortManager.getCurrentCallsCount() == 0 || (mPortManager.getCurrentCallsCount() == 1 && call_status == Call.CALL_STATUS_RINGING)) {
		cancelCallNotify();
		return;
    }
      
	RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification_layout);
	contentView.setImageViewResource(R.id.call_image, R.drawable.notification_call);
	// The chronometer always runs from the call's start time; the format text set above decides
	// what surrounds it.
	contentView.setChronometer(R.id.notification_elapsedTime, beginTime, verb, true);
	contentView.setTextViewText(R.id.call_name, phoneName);
    
    
	callNotification.contentView = contentView;
    callNotification.contentIntent = pendIntent;
    // Ongoing and no-clear, so the user cannot swipe it away during a call.
    callNotification.flags = Notification.FLAG_ONGOING_EVENT
			| Notification.FLAG_NO_CLEAR;        
	mNotificationManager.notify(mCallingNotificationId,callNotification);

  }
  
  /**
   * Removes the call notification only when no call is left; otherwise it is refreshed for the
   * current call.
   */
  public void cancelCallNotify() {
	  // Once disconnected, the call table is not trusted, so the notification is removed even if
	  // the count is non-zero.
	  if (isGMateConnected() && mPortManager.getCurrentCallsCount() != 0)
	  {
		  notifyCaling(mPortManager.getCurrentCallID());
	  }
	  else
	  {
		  mNotificationManager.cancel(mCallingNotificationId);
		  if (mKeyguardIsLock)
		  {
			  mKeyguardIsLock = false;
			  mWakeLock.acquire(1);
			  mKeyguardLock.reenableKeyguard();
		  }
	  } 
  }

  /**
   * Logs an outgoing call as type 2 and stores the new row id in the call so notifyUpdateCallLog
   * can fill in the duration later.
   */
  @Override
  public void notifyOutgoingCallLog(int callID, String number, long date,int duration) { 
	   mSimoDBAdapter.open();
	   int thread_id= mSimoDBAdapter.addCallLog(number, date, duration,2,"",0);
       mPortManager.mGMate.mCalls[callID].setCallLogId(thread_id);
       mPortManager.mGMate.mCalls[callID].setIncoming(false);				
  }


  /**
   * Logs incoming calls as type 1 tied to a call slot; callID -1 means there is no slot, and the
   * call is logged at once as type 3 with a missed-call notification.
   */
  @Override
  public void notifyIncomingCallLog(int callID, String number, long date,int duration) {
	  int thread_id;
	  mSimoDBAdapter.open();
	  // The row id goes into the call only when there is a slot; the -1 path broadcasts the call
	  // log update instead.
	  if(callID==-1){
		   thread_id= mSimoDBAdapter.addCallLog(number, date, duration,3,"",1);
		   sendBroadcast(new Intent("com.solbevia.sms.action.updatecalllog"));
		   notifyMissedCallLog(number);
	  }else{
		   thread_id= mSimoDBAdapter.addCallLog(number, date, duration,1,"",1); 
	       mPortManager.mGMate.mCalls[callID].setCallLogId(thread_id);
	       mPortManager.mGMate.mCalls[callID].setPhoto(queryContactPhoto(getContactByNumber(number)[3]));
	  }
	   Log.d(TAG, "notifyIncomingCallLog"+String.valueOf(thread_id) +","+String.valueOf(duration));							 
  }

  /**
   * Posts or overwrites the single missed-call notification, with the running count in its title
   * and the number as text.
   */
  public void notifyMissedCallLog(String number) {
	         Notification missedCallNotification = new Notification();
             Intent intent = new Intent(this, SimoMate.class);
             // Always the same id, so each missed call replaces the previous notification instead
             // of adding one.
             mCallNotificationId=NOTIFICATION_ID_CALL ;
             intent.setType("tab_missedcall");
             PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 1);
             missedCallNotification.icon = R.drawable.notification_calllog;
             missedCallNotification.when = System.currentTimeMillis();
             missedCallNotification.defaults = Notification.DEFAULT_SOUND;
             missedCallNotification.setLatestEventInfo(this, sMissedCallCount+" "+getResources().getString(R.string.missed_call), number, pendIntent);
             mNotificationManager.notify(mCallNotificationId, missedCallNotification);
             sMissedCallCount++;
             // Persisted so other components can cancel the same notification.
             SharedPreferences.Editor sharedata = getSharedPreferences("calldata", Context.MODE_PRIVATE).edit(); 
 			 sharedata.putInt("CallNotificationId",mCallNotificationId);
 		     sharedata.commit();	
 	
  }
  
  /**
   * Resets the count so the next missed call starts again at 1.
   */
  public void cancelMissedCallNotify() {	
	  sMissedCallCount=1;
	  mNotificationManager.cancel(mCallNotificationId);
  }
  
   /**
    * Chooses the foreground notification icon from link and data activity, broadcasts it, and
    * refreshes the foreground notification with startForeground.
    */
   public synchronized void notifyRegisteredAccounts(boolean isGmateConnected,int dataActivity) {  
	   Intent intent = new Intent(ACTION_UPDATE_LOGO_STATE);
	   String text;
	   if(!isGmateConnected){
	     notification.icon=R.drawable.skyroam_icon2;
	     text=getResources().getString(R.string.notify_gmate_disconnected);
	   }else{
	   	 text=getResources().getString(R.string.notify_connected);
		 // Connected with gprsConState 3 or no data activity shows the plain connected icon;
		 // activity 1 is out, 2 in, 3 connected and 4 both, so connected with state 2 and activity
		 // 4 shows the in-and-out icon. Other values keep the previous icon.
		 if(mSimoNetwork.gprsConState == 3||dataActivity==0){
			 notification.icon=R.drawable.skyroam_icon1;
		 }else{
			 if(dataActivity==1){
				 notification.icon=R.drawable.stat_sys_data_out_e;
			 }else if(dataActivity==3){
				 notification.icon=R.drawable.stat_sys_data_connected_e;
			 }else if(dataActivity==2){
				 notification.icon=R.drawable.stat_sys_data_in_e;
			 }else if(dataActivity==4){
				 notification.icon=R.drawable.stat_sys_data_inandout_e;
			 }
		    }
	       }
	       logostate=notification.icon;
	       intent.putExtra("logostate", notification.icon);
		   sendBroadcast(intent);
	       notification.when =when;
			notificationIntent = new Intent(this, SimoStartupView.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.setLatestEventInfo(context, getResources().getString(R.string.notify_gmate_text), text, contentIntent);
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			// Calling startForeground again with the same id updates the notification in place.
			startForeground(NOTIFICATION_ID_ONGOING, notification);

	   }
   
   public boolean isGMateConnected(){
	   return mGMateConnected;
   }
   

   /**
    * Number of the SMS in flight, empty when none.
    */
   private String currentNumber="";
   /**
    * Database row of the SMS in flight; 0 means nothing is being sent.
    */
   int updateMessageId=0;

    /**
     * Resolves a number to the four-slot contact array, preferring the in-memory cache and falling
     * back to a direct provider query while the cache is being filled.
     */
    public synchronized String[] getContactByNumber(String number)
    {
        String[] info;
        // An empty number gets the unknown-name placeholder and photo id "0" without touching the
        // cache.
        if ("".equals(number))
        {
            info = new String[4];
            info[1] = number;
            info[2] = getString(R.string.unknown);
            info[3] = "0";
        }
        else
        {
            String num = number.replace("+", "");
            // The first lookup with an empty cache starts the background fill; lookups during the
            // fill take the direct-query branch.
            if (contactInfo.isEmpty() && queryContactFinish)
            {
                queryContactFinish = false;
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        queryContacts();
                        queryContactFinish = true;
                    }
                }).start();
            }
            // The flag is written by the fill thread without synchronization beyond this method's
            // monitor.
            if (queryContactFinish == true)
            {
                if (contactInfo.containsKey(num) == false)
                {
                    Iterator<String> iterator = contactInfo.keySet().iterator();
                    String temp;
                    while (iterator.hasNext())
                    {
                        temp = iterator.next();
                        // Suffix match over the cache: 7- or 8-digit numbers match keys ending
                        // with them, and longer ones compare the last 8 digits. For
                        // "+990011223344", num is "990011223344"; with no exact key, the key
                        // "0011223344" matches on "11223344".
                        if ((num.length() == 7 || num.length() == 8) && temp.length() >= num.length())
                        {
                            if (temp.substring(temp.length() - num.length(),
                                    temp.length()).equals(num))
                            {
                                info = contactInfo.get(temp);
                                return info;
                            }
                        }
                        else if (num.length() > 8 && temp.length() >= 8)
                        {
                            if (temp.substring(temp.length() - 8, temp.length()).equals(num
                                    .substring(num.length() - 8, num.length())))
                            {
                                info = contactInfo.get(temp);
                                return info;
                            }
                        }
                    }

                    // No match: the number and photo id "0" are filled and the name slot stays
                    // null, so callers show the number.
                    info = new String[4];
                    info[1] = number;
                    info[3] = "0";
                }
                else
                {
                    info = contactInfo.get(num);
                }
            }
            else
            {
                // Cache still filling: a direct provider query with the same matching rules.
                info = queryContact(number);
            }
        }
        return info;
    }
   
    /**
     * Queries the contacts provider directly: exact number first, then a LIKE suffix match on the
     * last 7 or 8 digits, returning the first row by display name order.
     */
    private synchronized String[] queryContact(String number)
    {
        String num = number.replace("+", "");
        String[] info = new String[4];
        Cursor myCursor = getContentResolver().query(
        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, LEGACY_PHONES_PROJECTION,
        		CLAUSE_ONLY_VISIBLE, new String[] { num },
        		"display_name COLLATE LOCALIZED ASC"
        );
        // Stored numbers have dashes and spaces removed so they compare with cache keys.
        if (myCursor != null && myCursor.moveToFirst()
            && myCursor.getString(1) != null)
        {
            info[0] = myCursor.getString(0);
            info[1] = myCursor.getString(1).replaceAll("[- ]", "");
            info[2] = myCursor.getString(2);
            info[3] = myCursor.getString(3);
            if (info[3] == null)
            {
                info[3] = "0";
            }
            myCursor.close();
        }
        else
        {
            myCursor.close();
            // Short numbers are matched as a suffix of any stored number, e.g. "%1234567".
            if (num.length() == 7 || num.length() == 8)
            {
                myCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        LEGACY_PHONES_PROJECTION, FUZZY_QUERY, new String[] { "%" + num },
                        "display_name COLLATE LOCALIZED ASC");
                if (myCursor != null && myCursor.moveToFirst()
                    && myCursor.getString(1) != null)
                {
                    info[0] = myCursor.getString(0);
                    info[1] = myCursor.getString(1).replaceAll("[- ]", "");
                    info[2] = myCursor.getString(2);
                    info[3] = myCursor.getString(3);
                    if (info[3] == null)
                    {
                        info[3] = "0";
                    }
                    myCursor.close();
                    return info;
                }
            }
            else if (num.length() > 8)
            {
                // Longer numbers keep only their last 8 digits, so a number with and without a
                // country prefix can match.
                String  lastDigits = num.substring(num.length() - 8, num.length());
                myCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        LEGACY_PHONES_PROJECTION, FUZZY_QUERY, new String[] { "%" + lastDigits },
                        "display_name COLLATE LOCALIZED ASC");
                if (myCursor != null && myCursor.moveToFirst()
                    && myCursor.getString(1) != null)
                {
                    info[0] = myCursor.getString(0);
                    info[1] = myCursor.getString(1).replaceAll("[- ]", "");
                    info[2] = myCursor.getString(2);
                    info[3] = myCursor.getString(3);
                    if (info[3] == null)
                    {
                        info[3] = "0";
                    }
                    myCursor.close();
                    return info;
                }
            }
            // Nothing found: the original number and photo id "0", with null id and name.
            info[1] = number;
            info[3] = "0";
            myCursor.close();
        }
        return info;   
    }

	/**
	 * Loads every visible phone row into contactInfo; it runs on the thread started in
	 * getContactByNumber.
	 */
	private void queryContacts(){
		Cursor mCursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				LEGACY_PHONES_PROJECTION,
				"in_visible_group = 1",
				null,
				"display_name COLLATE LOCALIZED ASC"
				);
        if (mCursor != null && mCursor.moveToFirst()){
        	do {
                // Rows without a number are skipped.
                if (mCursor.getString(1) == null){
                	continue;
                }
                String[] info = new String[4];
                info[0] = mCursor.getString(0);
            	info[1] = mCursor.getString(1).replaceAll("[- ]", "");
                info[2] = mCursor.getString(2);
                info[3] = mCursor.getString(3);
                if (info[3] == null) {
                    info[3] = "0";
                }
                // An empty name falls back to the number so lookups always have text to show.
                if (info[2] == null) {
                    info[2] = info[1];
                }
                // Rows come sorted by display name, so when two contacts share a number the later
                // name overwrites the earlier one.
                contactInfo.put(info[1], info);
            }while (mCursor.moveToNext());
        }
        mCursor.close();
	}
	
	/**
	 * Both clauses take one bound parameter: the exact number, or a % prefixed suffix pattern.
	 */
	private String CLAUSE_ONLY_VISIBLE = "data1 = ? and in_visible_group = 1";
	private String FUZZY_QUERY = "data1 like ? and in_visible_group = 1";
   
   /**
    * Each run counts one attempt and, while an address is saved and the link is down, asks
    * BtEngine to connect to it.
    */
   class ReconnectGMateTask extends TimerTask
   {
	   
		public void run()
		{
			mReconnectCount++;
			if (mReconnectCount == RECONNECT_GMATE_MAXCOUNT) { // tries from here on every 5 minutes; the new task makes this one
				// Stopping clears the task field so startReconnectGMate may schedule again; with
				// the count now at 30 it picks the 5-minute interval.
				stopReconnectGMate();
				startReconnectGMate();
				return;
			}
			// Attempts are skipped, but still counted, while no address is saved or the device is
			// connected.
			if (!mGMateAddress.equals(""))
			{
	    		if (!isGMateConnected()) 
	    		{
	        		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
	        		BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(mGMateAddress);
	        		mBtEngine.connect(bluetoothDevice, false);
	    		}
			}
		}
   }

	/**
	 * Asks MediaManager for the route, reads back what the audio system actually did, and syncs
	 * the device model and the broadcast to that real state.
	 */
	@Override
	public void setSpeakerphoneOn(boolean on) {
		Log.d(TAG, "setSpeakerphoneOn=" + on);
		mMediaManager.setSpeakerphoneOn(on);
		// When the request did not take effect, the device model is set to the real state so both
		// sides agree.
		boolean factOn = mAudioManager.isSpeakerphoneOn();
		if (factOn != on)
			mPortManager.mGMate.setSpeakerOn(factOn);
		
		Intent speakerIntent = new Intent(ACTION_PHONE_SPEAKER_CHANGED);
		speakerIntent.putExtra(EXTRA_PHONE_SPEAKER_STATE, factOn);
		sendBroadcast(speakerIntent);
	}
	
	/**
	 * Mutes only the outgoing microphone stream.
	 */
	@Override
	public void mute(boolean on) {
		Log.d(TAG, "mute=" + on);
		if (mAudioRec != null)
			mAudioRec.mute(on);
	}

	/**
	 * Answers a ringing call or ends an active one; returns false with no calls or more than two,
	 * so the caller can handle the button itself.
	 */
	public boolean handleHeadsetButtonPressed() {
		boolean handled = false;
		if (mPortManager.getCurrentCallsCount() == 1)
		{
			handled = true;
			int callID = mPortManager.getCurrentCallID();
	    	if (mPortManager.mGMate.mCalls[callID].getStatus() == Call.CALL_STATUS_RINGING)
	    	{
	    		mPortManager.answerCall(callID);
	    	}
	    	else
	    	{
	    		mPortManager.handupCall(callID);
	    	}
		}
		else if (mPortManager.getCurrentCallsCount() == 2)
		{
			handled = true;
			// With two calls, ringing takes priority, slot 0 first; otherwise slot 0 is hung up if
			// connected, else slot 1.
			if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING)
			{
	    		mPortManager.answerCall(0);
			}
			else if (mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING)
			{
	    		mPortManager.answerCall(1);
			}
			else if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED)
			{
	    		mPortManager.handupCall(0);
			}
			else
			{
	    		mPortManager.handupCall(1);
			}
		}
		
		return handled;
	}
	
	/**
	 * Handles headset plug and clock changes registered in onCreate.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// On plug-in (state 1) the speaker goes off so audio goes to the headset;
				// unplugging changes nothing.
				if (intent.getIntExtra("state", 0) == 1) {
					mPortManager.setSpeakerphoneOn(false);
				}
			} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				// Clock changes are sent to the device only while connected.
				if (isGMateConnected()) {
					mPortManager.mPortMMI.sendSetTime();
				}
			} 
		}
	};
    
	/**
	 * Plays the connected sound unless a delayed disconnect sound is pending; a reconnect within
	 * those 8 seconds cancels the pending sound and stays silent.
	 */
	public void playMusicSucess() {
		if (mDingDelay != null) {
			mDingDelay.cancel();
			mDingDelay = null;
		} else {
			boolean isringer = getSharedPreferences(
					getResources().getString(R.string.setting_preference_name),
					Context.MODE_PRIVATE).getBoolean(
					getResources().getString(R.string.setting_simoringer_sucess),
					true);
			AudioManager audiom = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Plays only when the ringer is in normal mode and the preference allows it, default
			// true.
			if (audiom.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
					&& isringer) {
				try {
					AssetFileDescriptor afd = context.getResources()
							.openRawResourceFd(R.raw.connectedringer);
					if (afd == null)
						return;
					msucess = new MediaPlayer();
					msucess.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
					msucess.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} catch (Exception e) {
					e.printStackTrace();
				}
				msucess.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						msucess.stop();
						msucess.release();
					}

				});
				msucess.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						msucess.release();
						return false;
					}

				});
				// Playback starts asynchronously once prepared; the completion and error listeners
				// release the player.
				msucess.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						msucess.start();
					}
				});
				try {
					msucess.prepareAsync();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A manual disconnect plays the sound at once; an unexpected one waits 8 s so a quick
	 * reconnect can cancel it, and only one delayed sound is pending at a time.
	 */
	public void playMusicDisconnectDelay() {
		if (mGMateDisconnectManual) {
			playMusicDisconnect();
		} else if (mDingDelay == null) {
			mDingDelay = new Timer("DingTimer");
			mDingDelay.schedule(new TimerTask() {
				@Override
				public void run() {
					playMusicDisconnect();
					mDingDelay = null;
				}
			}, 8000);
		}
	}
	
	/**
	 * Same playback steps as the connected sound, with its own preference and raw resource.
	 */
	public void playMusicDisconnect() {
		boolean isringer = getSharedPreferences(
				getResources().getString(R.string.setting_preference_name),
				Context.MODE_PRIVATE).getBoolean(
						getResources().getString(
								R.string.setting_simoringer_disconnect),
								true);
		AudioManager audiom = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audiom.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
				&& isringer) {
			try {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd(R.raw.disconectringer);
				if (afd == null)
					return;
				mdisconnect = new MediaPlayer();
				mdisconnect.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				mdisconnect.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mdisconnect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mdisconnect.stop();
					mdisconnect.release();
				}

			});
			mdisconnect.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.release();
					return false;
				}

			});
			mdisconnect.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mdisconnect.start();
				}
			});
			try {
				mdisconnect.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void startFirmwareUpdate() {
		mFirmwareUpdate.startUpdate();
	}
	
	public void stopFirmwareUpdate() {
		mFirmwareUpdate.stopUpdate();
	}
	
	public void testFirmwareLocalCanUpdate() {
		mFirmwareUpdate.testLocalCanUpdate();
	}

	/**
	 * Firmware callbacks from the stack are passed unchanged to FirmwareUpdate, which tracks the
	 * update session.
	 */
	@Override
	public void notifyFirmwareReportVersion() {
		mFirmwareUpdate.notifyFirmwareReportVersion();
	}

	@Override
	public void notifyFirmwareStartUpdateAck() {
		mFirmwareUpdate.notifyFirmwareStartUpdateAck();
	}

	@Override
	public void notifyFirmwareUpdateDataAck(long sequence) {
		mFirmwareUpdate.notifyFirmwareUpdateDataAck(sequence);
	}

	@Override
	public void notifyFirmwareCompleteUpdate(short state) {
		mFirmwareUpdate.notifyFirmwareCompleteUpdate(state);
	}

	@Override
	public void notifyFirmwareUpdateException() {
		mFirmwareUpdate.notifyFirmwareUpdateException();
	}

	@Override
	public void notifyFirmwareReboot() {
		mFirmwareUpdate.notifyFirmwareReboot();
	}

	/**
	 * Fills in the duration of a logged call when it ends, with special handling for an incoming
	 * call that never got answered.
	 */
	@Override
	public void notifyUpdateCallLog(int thread_id, int duration,
			short mStatus,String number, boolean incoming) {
		mSimoDBAdapter.open();
		// An incoming call ending with zero duration while still ringing: with the device
		// connected its log row is deleted; otherwise the row is kept and a missed-call
		// notification posted.
		if(duration==0&&(mStatus==Call.CALL_STATUS_RINGING)&&(incoming)){
			if(isGMateConnected()){
				mSimoDBAdapter.deleteCallogByid(thread_id);
				sendBroadcast(new Intent("com.solbevia.sms.action.updatecalllog"));
			}else{
				mSimoDBAdapter.updateCallLog(thread_id, duration,incoming);
				sendBroadcast(new Intent("com.solbevia.sms.action.updatecalllog"));
				notifyMissedCallLog(number);
			}
		}else{
			mSimoDBAdapter.updateCallLog(thread_id, duration,incoming);
		}
	}

	@Override
	public void getNumOfSIMContacts(int num)
	{
		sendBroadcast(new Intent(ACTIOIN_NUM_SIM_CONTACTS).putExtra(EXTRA_NUM_SIM_CONTACTS, num));
	}
	
	@Override
	public void notifyNewContact(String name, String phone)
	{
		Intent in = new Intent(ACTIOIN_GET_NEW_CONTACT);
		in.putExtra(EXTRA_INSERT_CONTACT_NAME, name);
		in.putExtra(EXTRA_INSERT_CONTACT_PHONE, phone);
		sendBroadcast(in);
	}

	/**
	 * The result goes into statics and the broadcast carries no extras, so receivers read
	 * mLeftTimes and mflag_of_times.
	 */
	@Override
	public void notifyPINVerificate(short result)
	{
		mLeftTimes = result;
		mflag_of_times = 1; 
		Intent in = new Intent(ACTIOIN_GET_LEFT_TIMES);
		sendBroadcast(in);
	}

	@Override
	public void notifyPUKVerificate(short result)
	{
		mLeftTimes = result;
		mflag_of_times = 2; 
		Intent in = new Intent(ACTIOIN_GET_LEFT_TIMES);
		sendBroadcast(in);
	}

	/**
	 * Broadcasts the raw state and updates the no-SIM notification through notifySIMState.
	 */
	@Override
	public void notifySimHotPluged(short state) { 
	    Intent in = new Intent(SIM_HOT_PLUGEG);
	    in.putExtra("state", state);
        sendBroadcast(in);
        notifySIMState(state);
	}
	
	
	/**
	 * Finds a custom ringtone for the first contact with an exactly matching number that has one;
	 * any failure or no match gives the default ringtone.
	 */
	private Uri getRingStoneOfPhoneNum(String phoneNum){
        ContentResolver cr = this.getContentResolver();
        Cursor cur_phone = null;
        Uri uri=null;
        try {
            cur_phone = cr.query(
            			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            			null,
            			"data1 = ?",
            			new String[] { phoneNum },
            			null
            		);
            // Exceptions, including a null cursor, are swallowed and fall through to the default
            // below.
            cur_phone.moveToFirst();
            while (!cur_phone.isAfterLast())
            {
            	String contactId = cur_phone.getString(cur_phone.getColumnIndex("contact_id"));
            	String restone=null;
            	String[] columns ={"custom_ringtone"};
            	Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, columns, "_id = " + contactId, null, null);

            	cur.moveToFirst();
            	restone =cur.getString(0);
            	cur.close();
            	if(restone != null){
            		uri=Uri.parse(restone);
            		break;
            	}
            	cur_phone.moveToNext();
            }
        } catch (Exception e) {
        }
        
        if (cur_phone != null) {
        	cur_phone.close();
        }
        // Also reached when no contact has a custom ringtone.
        if (uri == null) {
        	uri = RingtoneManager.getActualDefaultRingtoneUri(
        			this,
        			RingtoneManager.TYPE_RINGTONE
        		);
        }
        return uri;
}

	/**
	 * Loads the photo blob (column data15) for a data row id; returns null for a null id or when
	 * no row matches.
	 */
	private byte[] queryContactPhoto(String photo_id) {
		byte[] photo = null;
		if (photo_id != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"_id", "data15"}, "_id = ?", new String[] {photo_id},	null);
				photo = null;
				if (cursor != null && cursor.moveToNext()) {
					photo = cursor.getBlob(1);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return photo;
	}
	
	@Override
	public void notifyAckOfSetApnParas(int result) {
		sendBroadcast(new Intent(ACTION_ACK_SET_APN).putExtra("result",
				result));
	}

	/**
	 * Hands the IP and DNS from the device dial-up to the network layer, with a fixed DNS address
	 * when the device reports none.
	 */
	@Override
	public void notifyFinishDialIp(String ipAddDot, String dnsAddDot) {
		String dnsServer=null;
		// Null, empty or all-zero DNS counts as none.
		if (dnsAddDot==null||"".equals(dnsAddDot)||"0.0.0.0".equals(dnsAddDot)) {
			dnsServer="8.8.8.8";
		}else
			dnsServer=dnsAddDot;
		mSimoNetwork.connectedGprs(ipAddDot, dnsServer);
	}

	/**
	 * True when limit is newer than current, comparing three dotted numeric parts in order. For
	 * limit "1.2.10" and current "1.2.9" the first two parts tie and 10 > 9 gives true; "1.2.9"
	 * against "1.3.0" gives false.
	 */
	public boolean compareVersion(String skyroam_limit_version,String skyroam_current_version){
		// Dots become commas before splitting on commas.
		skyroam_limit_version=skyroam_limit_version.replace(".", ",");
		skyroam_current_version=skyroam_current_version.replace(".", ",");
		Log.d(TAG,"skyroam_limit_version: "+skyroam_limit_version+", skyroam_current_version: "+skyroam_current_version);
		boolean necessary=false;
		if(skyroam_limit_version!=skyroam_current_version){
			String[] limit_version = skyroam_limit_version.split(",");
			String[] current_version = skyroam_current_version.split(",");
			// A non-numeric part makes parseInt throw, and fewer than three parts throw when
			// comparison reaches the missing one.
			if(Integer.parseInt(limit_version[0]) > Integer
					.parseInt(current_version[0])){
				necessary=true;
			}else if(Integer.parseInt(limit_version[0]) == Integer
					.parseInt(current_version[0])){
	
				if(Integer.parseInt(limit_version[1]) > Integer
						.parseInt(current_version[1])){
					necessary=true;
				}else if(Integer.parseInt(limit_version[1]) == Integer
						.parseInt(current_version[1])){
					if(Integer.parseInt(limit_version[2]) > Integer
						.parseInt(current_version[2])){
					necessary=true;		
					}
				}
			}	
		}
    	return necessary;    
    }
	
	/**
	 * After device init, compares its software version with two thresholds from resources; either
	 * being newer triggers the update broadcast, otherwise a regular update check runs.
	 */
	@Override
	public void notifyGmateInitEnd() { 
		necessary =compareVersion(getResources().getString(R.string.skyroam_limit_version), mPortManager.mGMate.getSoftVersion());
		checkCompatibility =compareVersion(getResources().getString(R.string.skyroam_compatibility_version), mPortManager.mGMate.getSoftVersion());
		Log.d(TAG, "necessary:"+necessary + ", checkCompatibility:" + checkCompatibility+", version:"+mPortManager.mGMate.getSoftVersion());
		// The update broadcast goes out when either flag is set.
		if(necessary||checkCompatibility){
			sendBroadcast(new Intent("com.solbevia.CHECK_UPDTE"));			
		}else {			
			mSimoCheckUpdate.checkUpdate(true, getString(R.string.update_skyroam));
		}		
	}

	/**
	 * IP packets from the device tunnel go to the network layer.
	 */
	@Override
	public void notifyIpFromGmate(byte[] msg) {
		mSimoNetwork.write(msg);	
	}

	/**
	 * Stores the totals in statics and broadcasts them; the unit extra is not set here.
	 */
	@Override
	public void notifyGetDataStc(long sendByte, long revByte) { 
		sendBytes=sendByte;
		revBytes=revByte;
		Intent in = new Intent(ACTIOIN_GET_GPRS_DATA);
		in.putExtra(EXTRA_GPRS_SEND_DATA, sendByte);
		in.putExtra(EXTRA_GPRS_REV_DATA, revByte);
		sendBroadcast(in);
	}

	@Override
	public void notifyBatteryException(short status) { 
		Intent intent = new Intent(EXTRA_GMATE_BATTERY_EXCEPTION);
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	@Override
	public void notifyChannelExcption(short id, int status) {
	} 
	
	/**
	 * Reads the SIM's subscriber id and sends its country and network codes to the device.
	 */
	@Override
	public void queryNeighboringCellInfo() {
		String subscriberId= mTelephonyMgr.getSubscriberId();
		if(subscriberId!=null){
			// First three digits as MCC and next two as MNC, per the IMSI layout; a three-digit
			// MNC is cut to two.
			int mcc = Integer.parseInt(subscriberId.substring(0,3));
			int mnc = Integer.parseInt(subscriberId.substring(3,5));
			mPortManager.mPortChannel.sendQueryNeighboringCellInfo(mcc, mnc, 0, 0);
		}
	}

	@Override
	public void notifyIpTunnelLost() {
		Intent intent = new Intent(EXTRA_CONNECT_GMATE_IP_LOST);	
		sendBroadcast(intent);
	}
	
	/**
	 * Builds the APN settings string from preferences and sends it to the device; nothing is sent
	 * when no APN name is saved.
	 */
	public void sendAPNToGmate(boolean isAnswer){
		String apnName= mpreference.getString(SimoMateService.EXTRA_APNNAME_KEY,"") ;
        if (apnName == null || "".equals(apnName))
        {
        }
        else
        {
            String auth=mpreference.getString(SimoMateService.EXTRA_AUTH_KEY,"0") ;
            String userName=mpreference.getString(SimoMateService.EXTRA_USERNAME_KEY,"") ;
            String password=mpreference.getString(SimoMateService.EXTRA_PASSWORD_KEY,"") ;
            // When the proxy switch is off, "..." with its dots turned into commas yields four
            // empty address fields.
            String proxyIp = "...";
            int proxyPort = 0;
            if (mpreference.getBoolean(SimoMateService.EXTRA_PROXY_KEY, false))
            {
            	proxyIp = mpreference.getString(SimoMateService.EXTRA_PROXY_IP_KEY,"...");
            	proxyPort = mpreference.getInt(SimoMateService.EXTRA_PROXY_PORT_KEY, 0);
            }
            
            // Field order: name, four zeros, four proxy octets, port, user, password, auth. With
            // name "net", no proxy and auth "0" the string is "net,0,0,0,0,,,,,0,,,0".
            String apn = apnName+","+"0,0,0,0"
            			 + "," + proxyIp.replace(".", ",")
            			 + "," + proxyPort
            			 + "," + userName
            			 + "," + password
            			 + "," + auth;
            
            
            mPortManager.sendAPNDatas(apn,isAnswer);
        }
	}

	/**
	 * Broadcasts the activation result and, when the device reports state 1, asks for the bind
	 * state using the handset brand.
	 */
	@Override
	public void recvActivateState(short result) { 
		Intent intent = new Intent(EXTRA_DEVICE_ACTIVATE);
		intent.putExtra("result", result);
		sendBroadcast(intent);
		// The state is read from the device model, not from the result argument.
		if(mPortManager.mGMate.getmActivateState()==1){
			mPortManager.mPortMMI.queryBindState(android.os.Build.BRAND);
		}
	}

	@Override
	public void recBindState() {
		Intent intent = new Intent(EXTRA_DEVICE_ACTIVATE);
		intent.putExtra("result", (short) 1);
		sendBroadcast(intent);
	}

	/**
	 * A request from the device sends the APN with isAnswer true; recvProgressReport sends it with
	 * false once SIM 0 reaches 100%.
	 */
	@Override
	public void notifyRequestAPN() {
		sendAPNToGmate(true);
	}

	@Override
	public void recvProgressReport(short simID,short progressPercentValue,int progressValue) {
		if (simID == 0 && progressPercentValue == 100)
		{
				sendAPNToGmate(false);
		}
		
	}
	
	/**
	 * Reaches the hidden getITelephony method of TelephonyManager by reflection; returns null when
	 * the method is missing, inaccessible or fails.
	 */
	private ITelephony getITelephony(Context context){
		Class c= TelephonyManager.class;  
		Method getITelephonyMethod = null; 
		ITelephony iTelephony = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony", (Class[]) null);
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			// If the lookup above failed, the method is null and the resulting exception is caught
			// here, so the result is null.
			iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyMgr, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iTelephony;
	}
	
	/**
	 * Shows a toast naming the contact, or the number when no name is found, followed by the
	 * success or failure text.
	 */
	public void showSendSmsResult(String number,boolean isSuc) 
	{
		String name = getContactByNumber(number)[2];
		if (name == null || "".equals(name))	
		{		
			name = number;	
		}
		String result;
		if (isSuc)
		{
			result = getResources().getString(R.string.send_success);
		}
		else
		{
			result = getResources().getString(R.string.send_failed);
		}
		showToastInService(name +" "+ result);

	}
	
	/**
	 * Posts through the handler created in onCreate, so the toast runs on the main thread even
	 * when called from a background thread.
	 */
	public void showToastInService(String str)
	{
		Message msg = mToastHandler.obtainMessage();
		Bundle mBundle = new Bundle();
		mBundle.putString("error", str);
		msg.setData(mBundle);
		msg.sendToTarget();
	}
	
	/**
	 * Created in onCreate on the main thread, so the default constructor binds it to the main
	 * looper.
	 */
	private  class ToastHandler extends Handler
	{

		public ToastHandler()
		{

		}

		public void handleMessage(Message msg)
		{
			Bundle bu=msg.getData();
			ToastFactory.showToastByStr(SimoMateService.this, bu.getString("error"));
		}
	}

	@Override
	public void notifyVibratorModule() {
		Intent intent = new Intent(EXTRA_GMATE_VIBRATION);
		sendBroadcast(intent);
	}

	@Override
	public void notifyVibratorSetting() {
		Intent intent = new Intent(EXTRA_GMATE_VIBRATION_SETTINGS);
		sendBroadcast(intent);
	}
	
	/**
	 * True when gprsConState is 2 or the network layer reports a connection.
	 */
	public boolean isConnectedNetWork() {
		return  mSimoNetwork.gprsConState == 2 || mSimoNetwork.isConnected2NetWork();
	}

	@Override
	public void recDissolveState(short state, long time) {
		Intent intent = new Intent(EXTRA_DISSOLVE_STATE);
		intent.putExtra("state", state);
		intent.putExtra("time", time);
		sendBroadcast(intent);
	}
	
	@Override
	public void sendBrand() {
		 mPortManager.mPortMMI.sendBrand(android.os.Build.BRAND);
	}

	@Override
	public void recvUSSD(short reply, String content) {
		 Log.d(TAG, "content:"+content);
		 Intent intent = new Intent(ACTION_PHONE_USSD);
		 intent.putExtra("reply", reply);
		 intent.putExtra("message", content);
		 sendBroadcast(intent);
	}
	
	/**
	 * 0 uses the main URL; 1 marks one failure and selects the alternate URL for a single retry.
	 */
	private int changeUrlTimes = 0;
	/**
	 * On a new thread, sends the device serial to a server and compares the reply with two hex
	 * digests of the serial, updating the stored "sn" and the device activation state; it ends
	 * with an activation broadcast.
	 */
	public void checkSnFromService() {
		Runnable thread = new Runnable() {

			@Override
			public void run() {
				String response = "";
				MessageDigest md5 = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
				String sn = mPortManager.mGMate.getmSN();
				// The two expected replies are the hex MD5 of the serial with "simo" and "true" or
				// "false" appended.
				byte[] mbyte_false = md5.digest((sn + "simo" + "false").getBytes());
				byte[] mbyte_true = md5.digest((sn + "simo" + "true").getBytes());
				String mfalse = byte_to16(mbyte_false);
				String mtrue = byte_to16(mbyte_true);
				try {
					URL url;
					// A retry uses the alternate server URL.
					if(changeUrlTimes==1){
						url = new URL(mresources.getString(R.string.skyroam_check_gmate_c) + sn);
					}else{
						url = new URL(mresources.getString(R.string.skyroam_check_gmate_m) + sn);
					}
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(6 * 1000);
					conn.setDoInput(true);
					// 200 reads the reply and resets the counter; the listed error codes and
					// exceptions add a failure, and any other code resets without a reply.
					int rsCode=conn.getResponseCode();
					if(rsCode == 200){	
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
						char[] buf = new char[1024];
						// A single read of up to 1024 characters; a longer reply is cut off and
						// will not match either digest.
						int i = br.read(buf);
						for (int j = 0; j < i; j++) {
							response += buf[j];
						}
						changeUrlTimes=0;
						}else if(rsCode != 400 && rsCode != 401 && rsCode != 403 && rsCode != 404 && rsCode != 503){
							changeUrlTimes=0;
						}else{
							changeUrlTimes++;
						}	
				} catch (Exception e) {
					e.printStackTrace();
					// A first failure sets the counter to 1 and triggers one retry on a fresh
					// thread; a second failure reaches 2, the else branch resets it and continues
					// with an empty reply.
					changeUrlTimes++;
				}
				// After the first failure, retry once against the alternate server
				if(changeUrlTimes==1){
					checkSnFromService();
				}else {
					changeUrlTimes=0;	
					// The reply is never null here; an empty one matches neither digest and leaves
					// the stored serial unchanged.
					if(response!=null){
						// With an IMSI shorter than 4 characters the reply is ignored; a serial
						// already stored in "sn" sets activation state 0.
						if(mPortManager.mGMate.mSims[0].getmGmateIMSI().length()<4){
							if(mpreference.getString("sn", "").equals(sn)){
								mPortManager.mGMate.setmActivateState((short)0);
							}
						}else{
							// The "true" digest stores the serial and sets state 0 unless
							// characters 1 to 3 of the IMSI equal a fixed code; the "false" digest
							// clears the stored serial.
							String imsi = mPortManager.mGMate.mSims[0].getmGmateIMSI().substring(1,4);
							if(response.equals(mtrue)&&!"466".equals(imsi)){
								SharedPreferences.Editor editor = mpreference.edit();
								editor.putString("sn", sn);
								editor.commit();
								mPortManager.mGMate.setmActivateState((short)0);
							}else if(response.equals(mfalse)){
								SharedPreferences.Editor editor = mpreference.edit();
								editor.putString("sn", "");
								editor.commit();
							}
						} 
					}
					// Sent without extras, so receivers read the state from the device model.
					sendBroadcast(new Intent(EXTRA_DEVICE_ACTIVATE));
				}
			}	
		};
		new Thread(thread).start();
	}

	/**
	 * Converts bytes to lowercase hex, two digits each with zero padding: 0x0A gives "0a" and 0xF3
	 * gives "f3", so a 16-byte MD5 gives 32 characters.
	 */
	private String byte_to16(byte[] buf) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xFF turns negative bytes into 0 to 255 before formatting.
			int temp = buf[i] & 0xFF;
			if (temp <= 0xF)
			{
				hex.append("0");
			}
			hex.append(Integer.toHexString(temp));
		}
		return hex.toString();

	}
	/**
	 * Set in onCreate and read by the check thread in checkSnFromService.
	 */
	public static Resources mresources;
	
	
}
