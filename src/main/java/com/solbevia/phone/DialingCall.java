/*
 * Checks a dial request against the connected device's SIM slots, signal and call slots, then
 * places the call through PortManager, sends a USSD string, or first hangs up a call on the local
 * phone. call() is the entry point; it routes to sendCall(), to sendUSSD(), or to a confirmation
 * dialog whose positive button starts endLocalCall(). endLocalCall() retries the hang-up on
 * mTimer, and dealAfterHandupLocalCall() then answers a ringing device call or dials the stored
 * number. The fields number, doCommand, mProgressDialog and both timers are shared state, and
 * cancelProgressDialog() tears them down together.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoProgressDialogFactory;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stack.util.CallException;
import com.solbevia.stack.util.Compatibility;
import com.solbevia.stack.util.Validation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 1. 拨打号码有效性验证
 * 2. 拨打国际号码处理
 * 3. 拨打USSD号码处理
 * 4. 呼叫，挂断过程中通知处理
 */
public class DialingCall {

	private final static String TAG = "DialingCall";

	/** Only senders holding it (this app's own screens) reach the USSD receiver. */
	private final static String USSD_PERMISSION = "com.solbevia.simomate.permission.USSD";

	/**
	 * Static, so every instance shares one count; each mTimer tick adds one, and
	 * dealAfterHandupLocalCall() resets it to 0.
	 */
	private static int endCallTries = 0;

	private SimoMateService mSimoMateService;
	private Context mContext;
	private boolean contentplus = false;
	/**
	 * Normalized number from the latest call(); cancelProgressDialog() matches it against the
	 * device's call slots, and an empty value makes a failed hang-up finish the activity.
	 */
	private String number = "";
	private ProgressDialog mProgressDialog = null;
	/**
	 * Hang-up retry timer; null means it is not running, so endLocalCall() creates at most one.
	 */
	private Timer mTimer = null;
	private Timer sendUSSDTimeout = null;
	private TelephonyManager mTelephonyManager = null;

	/**
	 * The one receiver currently registered; it must be unregistered before it is replaced, or the
	 * old registration stays attached to mContext.
	 */
	private CommandReceiver doCommand = null;

	PortManager mPortManager;

	public DialingCall(Context context) {
		mContext = context;
		mSimoMateService = ((SimoApp) mContext.getApplicationContext()).getService();
		mPortManager = ((SimoApp) mContext.getApplicationContext()).getPortManager();
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void call(String callnum) {

		// Both the service and the port manager are required; otherwise the else branch shows
		// service_not_start.
		if (mSimoMateService != null && mPortManager != null) {
			// An empty number returns silently with no toast.
			if (callnum.length() == 0)
				return;
			if (!mSimoMateService.isGMateConnected()) {
				ToastFactory.showToastById(mContext, R.string.bt_losted);
				return;
			}

			// type 2: no usable SIM in the slot
			if (mPortManager.mGMate.mSims[0].getType() == 2
					&& mPortManager.mGMate.mSims[1].getType() == 2) {
				ToastFactory.showToastById(mContext, R.string.imate_no_sim);
				return;
			}
			if (mPortManager.mGMate.mSims[0].getSignal() == 0
					&& mPortManager.mGMate.mSims[1].getSignal() == 0) {
				ToastFactory.showToastById(mContext, R.string.qtn_call_error_network_not_available);
				return;
			}
			// Only when the stored "sn" preference equals the device serial, characters 1 to 3 of
			// the first SIM's IMSI must equal the fixed code.
			if (SimoMateService.mpreference.getString("sn", "").equals(mPortManager.mGMate.getmSN())) {
				if (!mPortManager.mGMate.mSims[0].getmGmateIMSI().substring(1, 4).equals("466")) {
					ToastFactory.showToastByStr(mContext, mContext.getString(R.string.activate_excption_country));
					return;
				}
			}
			// Two current calls means both slots are busy, so the call screen opens with
			// CALL_NO_SEND set and nothing is dialed.
			if (mPortManager.getCurrentCallsCount() == 2) {
				SimoCall.CALL_NO_SEND = true;
				Intent intent = new Intent(mContext, SimoCall.class);
				mContext.startActivity(intent);
				ToastFactory.showToastById(mContext, R.string.call_error_phone_not_idle);
				return;
			}

			// 去掉号码中的除数字以外的字符
			contentplus = false;
			number = "";

			// For example "(02) 1234-5678,9;0" becomes "0212345678p9w0": dashes, spaces and
			// brackets are dropped, "," becomes the pause "p" and ";" the wait "w". The USSD
			// checks below still test the raw callnum.
			number = callnum.replaceAll("[- ]", "").replace("(", "").replace(")", "").replace(",", "p").replace(";", "w");
			if (Validation.isUSSD(callnum)) {
				// Version-1 devices send every USSD code through sendUSSD(). Other devices dial
				// only the listed prefixes as calls; any other USSD code falls through and, when
				// the phone is idle, gets the uncall_notify toast.
				if (mPortManager.mGMate.getGmateVersion() == 1) {
					sendUSSD(callnum, (short) 1);
					return;
				} else {
					if (callnum.contains("*130") || callnum.contains("*140") || callnum.contains("*141") || callnum.contains("*142") || callnum.contains("*144")) {
						if (doCommand != null)
							mContext.unregisterReceiver(doCommand);
						doCommand = new CommandReceiver();
						mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.phone.action.PHONE_USSD"));
						mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.DISCONNECT"));
						// The third filter accepts only senders holding USSD_PERMISSION.
						mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.ussd"), USSD_PERMISSION, null);
						sendCall();
						return;
					}
				}
			}

			// The local phone is busy: Continue hangs it up through endLocalCall(), which then
			// answers or dials; Cancel only closes the dialog.
			if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				AlertDialog.Builder checkingDlg = new AlertDialog.Builder(mContext);
				checkingDlg.setTitle(R.string.alert);
				checkingDlg.setMessage(mContext.getResources().getString(R.string.call_not_idle_message));
				checkingDlg.setPositiveButton(R.string.call_continue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						endLocalCall();

					}
				});
				checkingDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				checkingDlg.setCancelable(true);
				checkingDlg.show();
			} else {
				if (!Validation.isUSSD(callnum)) {
					sendCall();
				} else {
					ToastFactory.showToastById(mContext, R.string.uncall_notify);
				}
			}
		} else {
			ToastFactory.showToastById(mContext, R.string.service_not_start);
			return;
		}
	}

	/**
	 * 发起呼叫
	 */
	private void sendCall() {
		// A ringing device call wins: the answer screen opens instead of dialing. A call already
		// dialing only sets CALL_NO_SEND before the call screen opens. A CallException shows a
		// toast and returns without opening any screen.
		if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING || mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING) {
			Intent intent = new Intent(mContext, SimoAnswer.class);
			mContext.startActivity(intent);
			ToastFactory.showToastById(mContext, R.string.call_no_send);
			return;
		} else if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_DIALING || mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_DIALING) {
			SimoCall.CALL_NO_SEND = true;
		} else {
			if (contentplus) {
				number = "+" + number;// 国际号码拨出的时候前面添加+
			}

			try {
				mPortManager.dialCall(number);
			} catch (CallException e) {
				SimoCall.CALL_NO_SEND = true;
				ToastFactory.showToastById(mContext, R.string.call_error_phone_not_idle);
				return;
			}
			// Set only after dialCall() succeeded.
			SimoCall.add_another_phone = true;
		}
		Intent intent = new Intent(mContext, SimoCall.class);
		mContext.startActivity(intent);
	}

	public void sendUSSD(String callnum, short control) {
		Log.d(TAG, "USSD:" + callnum);

		mPortManager.mPortCall.sendUSSD(callnum, control);
		if (control == 1) {
			// The dialog must come before the timer, because showProgressDialog() calls
			// cancelProgressDialog(), which cancels any existing sendUSSDTimeout. Control values
			// other than 1 are only forwarded, with no dialog or timeout.
			showProgressDialog(mContext.getString(R.string.executing_ussd_code), false);
			sendUSSDTimeout = new Timer("ussd_timer");
			sendUSSDTimeout.schedule(new TimerTask() {

				@Override
				public void run() {
					// After 90 s, and every 90 s until cancelProgressDialog() cancels the timer, a
					// reply-0 timeout message is fed to recvUSSD().
					mPortManager.mPlatform.recvUSSD((short) 0, mContext.getString(R.string.executing_ussd_code_timeout));
				}
			}, 90 * 1000, 90 * 1000);// 固定时延执行任务
		}
	}

	public void endLocalCall() {
		if (!isLocalCallIdle()) {
			// Gives up on the sixth timer tick, about six seconds: endCallTries is 6 there, and
			// dealAfterHandupLocalCall() shows the failure toast.
			if (endCallTries > 5) {
				dealAfterHandupLocalCall();
			} else {
				// Each tick re-enters here, so the dialog and receiver are replaced once a second
				// while retries continue.
				showProgressDialog(mContext.getString(R.string.phone_state_hang_up), true);
				endOneLocalCall();
				if (mTimer == null) {
					mTimer = new Timer("endcall_timer");
					mTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							endCallTries++;
							endOneLocalCall();
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									endLocalCall();
								}
							});
						}
					}, 1000, 1000);// 固定时延执行任务
				}
			}
		} else {
			dealAfterHandupLocalCall();
		}
	}

	private void dealAfterHandupLocalCall() {
		cancelTimer();
		cancelProgressDialog(true);
		endCallTries = 0;
		// After a successful hang-up, a ringing device call is answered first (slot 0 before slot
		// 1); otherwise the stored number is dialed.
		if (isLocalCallIdle()) {
			if (getDialOrAnswer() != -1) {
				mPortManager.answerCall(getDialOrAnswer());
				Intent intent = new Intent(mContext, SimoCall.class);
				mContext.startActivity(intent);
				((Activity) mContext).finish();
			} else {
				sendCall();
			}
		} else {
			if ("".equals(number)) {
				((Activity) mContext).finish();
			}
			ToastFactory.showToastById(mContext, R.string.handup_local_call_fail);
		}
	}

	int getDialOrAnswer() {
		// Returns 0 or 1 for the first ringing slot, checking slot 0 first, and -1 when neither
		// rings.
		int result = -1;
		if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING) {
			result = 0;
		} else if (mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING) {
			result = 1;
		}
		return result;
	}

	/**
	 * 取消当前号码响应
	 */
	public boolean endOneLocalCall() {
		boolean result = false;
		// Returns false when the platform refuses with a SecurityException.
		try {
			result = ((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 响应当前电话
	 */
	public void answerLocalCall() {
		// When isCompatible() reports false for ECLAIR_MR1, TelecomManager answers the call;
		// otherwise a headset button press is simulated.
		if (!Compatibility.isCompatible(Build.VERSION_CODES.ECLAIR_MR1)) {
			try {
				((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		} else {
			answerRingingCall();
		}
	}

	public void answerRingingCall() {
		try {
			// Intent确定后, 启动按下并释放Headset上按键
			// Simulate a press of the headset-button to pick up the call

			// announce a plugged-in headset
			Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			// Only dynamically registered receivers get this broadcast, and only receivers holding
			// CALL_PRIVILEGED get these ordered broadcasts.
			headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetPlugIntent.putExtra("state", 1);
			headsetPlugIntent.putExtra("microphone", 1);
			headsetPlugIntent.putExtra("name", "Headset");
			mContext.sendOrderedBroadcast(headsetPlugIntent, "android.permission.CALL_PRIVILEGED");

			// A down event followed by an up event forms one complete press of the hook key.
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			mContext.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			mContext.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

			// announce the headset as unplugged again
			headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headsetPlugIntent.putExtra("state", 0);
			headsetPlugIntent.putExtra("microphone", 1);
			headsetPlugIntent.putExtra("name", "Headset");
			mContext.sendOrderedBroadcast(headsetPlugIntent, "android.permission.CALL_PRIVILEGED");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 挂断gmate线路上的电话
	 */
	public void endGmateCall() {
		mPortManager.handupAllCall();
	}

	/**
	 * 检查本地是否处于空闲
	 */
	public boolean isLocalCallIdle() {
		// Only CALL_STATE_IDLE counts as idle; ringing and off-hook both count as busy.
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles USSD replies, device disconnects, and relayed USSD requests from this app's own
	 * screens.
	 */
	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.solbevia.phone.action.PHONE_USSD")) {
				short reply = intent.getShortExtra("reply", (short) 0);
				String message = intent.getStringExtra("message");

				Intent simo_ussd_intent = new Intent();
				simo_ussd_intent.putExtra("title", mContext.getString(R.string.executing_ussd_title));

				simo_ussd_intent.putExtra("message", message);

				simo_ussd_intent.putExtra("reply", reply);

				simo_ussd_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				simo_ussd_intent.setClass(mContext, SimoUssdDialog.class);
				// A reply of 0 ends the session, so the receiver is unregistered and the timeout
				// cancelled; a non-zero reply only closes the dialog, keeping the receiver
				// registered for further replies.
				if (reply == 0) {
					cancelProgressDialog(true);
				} else
					cancelProgressDialog(false);
				mContext.startActivity(simo_ussd_intent);
			} else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
				cancelProgressDialog(true);
			} else if (action.equals("com.solbevia.ussd")) {
				String callnum = intent.getStringExtra("callnum");
				// A missing control defaults to 0, which only forwards the code to the device.
				short control = intent.getShortExtra("control", (short) 0);

				sendUSSD(callnum, control);
			}
		}
	}

	/**
	 * 显示 ProgressDialog
	 */
	private void showProgressDialog(String message, boolean cancelable) {
		// Cancelling first unregisters any earlier receiver, so the registrations below never
		// stack. It also cancels the USSD timeout and may reset a call slot.
		cancelProgressDialog(true);
		doCommand = new CommandReceiver();
		mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.phone.action.PHONE_USSD"));
		mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.DISCONNECT"));
		mContext.registerReceiver(doCommand, new IntentFilter("com.solbevia.ussd"), USSD_PERMISSION, null);
		try {
			mProgressDialog = SimoProgressDialogFactory.showProgressDialog(mContext, null, message);
			mProgressDialog.setCancelable(cancelable);
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消定时器
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 取消 ProgressDialog
	 */
	public void cancelProgressDialog(boolean unregister) {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With unregister false the receiver stays attached for later USSD replies.
		if (doCommand != null && unregister) {
			mContext.unregisterReceiver(doCommand);
			doCommand = null;
		}
		// A device call whose actual number equals the dialed number is reset under its slot lock,
		// and the platform is told it hung up; slot 0 is checked first, and at most one slot is
		// reset.
		if (mPortManager.getCurrentCallsCount() > 0 && !"".equals(number)) {
			if (mPortManager.mGMate.mCalls[0].getActualNumber().equals(number)) {
				synchronized (mPortManager.mGMate.mCalls[0]) {
					mPortManager.mGMate.mCalls[0].reset();
				}
				mPortManager.mPlatform.notifyCallHandup(0);
			} else {
				if (mPortManager.mGMate.mCalls[1].getActualNumber().equals(number)) {
					synchronized (mPortManager.mGMate.mCalls[1]) {
						mPortManager.mGMate.mCalls[1].reset();
					}
					mPortManager.mPlatform.notifyCallHandup(1);
				}
			}
		}

		if (sendUSSDTimeout != null) {
			sendUSSDTimeout.cancel();
			sendUSSDTimeout = null;
		}
	}
}
