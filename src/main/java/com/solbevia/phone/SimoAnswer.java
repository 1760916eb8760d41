/*
 * Shows the incoming-call screen for the call ringing in slot 0 or slot 1 of the port manager's
 * call array, and lets the user answer or reject it with a sliding tab or hardware keys. onCreate
 * picks the ringing slot and reads the caller's name, number and photo under that call's lock. It
 * scales the photo to a size chosen from the screen dimensions and registers a receiver that
 * closes the screen on hang-up or disconnect broadcasts. Answering hands off to SimoCall, or opens
 * ChooseCallDialog while the phone's own line is busy. Rejecting records the refused call id in
 * static TelephoneActivity fields.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;

/**
 * Also acts as the sliding tab's trigger listener, so slider moves arrive in onTrigger.
 */
public class SimoAnswer extends Activity implements SlidingTab.OnTriggerListener {

	private TextView ringView = null;
	private PortManager mPortManager = null;
	private SimoMateService mService = null;
	private BroadcastReceiver doCommand = null;
	String num = "";
	String name = "";
	/**
	 * Index into mCalls of the ringing call, 0 or 1, used by answering, rejecting and the end-call
	 * key.
	 */
	int callID = 0;
	private Bitmap mBitmap = null;
	private ScreenLocker lockOverlay = null;
	/**
	 * Created only when the service exists and a call is present; otherwise it stays null, which
	 * is why onPause and onResume check it.
	 */
	private PowerManager.WakeLock mWakeLock;
	private SimoTitle mSimoTitle;
	private DisplayMetrics mDisplayMetrics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ringing);
		// Clears refusal state shared through TelephoneActivity; handupCall sets it again when
		// this call is rejected.
		TelephoneActivity.isAnswerRefused = false;
		TelephoneActivity.refusedCallId = 0;
		mSimoTitle = new SimoTitle(this);
		mDisplayMetrics = new DisplayMetrics();
		// Read once here; the width and height choose the photo size further down.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		lockOverlay = ((ScreenLocker) findViewById(R.id.lockerOverlay));

		lockOverlay.setActivity(this, this);
		
		// With no service, the layout is shown but no call data is loaded and mPortManager stays
		// null.
		mService = ((SimoApp)getApplicationContext()).getService();
		if (mService != null) {
			mPortManager = ((SimoApp)getApplicationContext()).getPortManager();
			
			// The early return skips registering the receiver, so doCommand stays null and
			// onDestroy skips unregistering it.
			if(mPortManager.getCurrentCallsCount() == 0)
			{
				mPortManager.handupAllCall();
				Intent intent = new Intent(this, SimoMate.class);
				startActivity(intent);		
				finish();
				return;
			}
			PowerManager pMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when onResume acquires the lock;
			// ON_AFTER_RELEASE keeps it lit briefly after onPause releases it.
			mWakeLock = pMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SimoIncomingCall");
			
	        //接收到挂断或断开连接的 Action 时，退出该 Activity
	        doCommand = new CommandReceiver();
	        // One receiver serves both filters; the single unregisterReceiver in onDestroy removes
	        // both registrations.
	        registerReceiver(doCommand, new IntentFilter("com.solbevia.phone.action.HANDUP"));
	        registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.DISCONNECT"));


	       
	        // If slot 0 is not ringing, slot 1 is assumed; that guess is checked under the lock
	        // below.
	        if(mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING)
	        {
	        	callID = 0;
	        }else{
	        	callID = 1;
	        }
	        byte photoBytes[] = null;
	        // The status check and the detail reads happen under the call object's monitor, so
	        // they match one call state for writers that lock the same object; a call that stopped
	        // ringing closes the screen.
	        synchronized (mPortManager.mGMate.mCalls[callID]) {
		        if(mPortManager.mGMate.mCalls[callID].getStatus() != Call.CALL_STATUS_RINGING)
		        {
		        	finish();
		        	return;
		        }
		        // Element 2 of the contact info array is shown as the caller name.
		        name= mPortManager.mGMate.mCalls[callID].getContactinfo()[2];
		        num = mPortManager.mGMate.mCalls[callID].getActualNumber();
		        photoBytes = mPortManager.mGMate.mCalls[callID].getPhoto();
			}
	        TextView ringNum = (TextView)this.findViewById(R.id.callringNum);
			ringNum.setText(num);

			TextView ringName = (TextView)this.findViewById(R.id.callringName);

			// A null or empty name hides the name view, leaving only the number.
			if(name != null && !"".equals(name))
			{
				ringName.setVisibility(View.VISIBLE);
				ringName.setText(name);
			}else{
				ringName.setVisibility(View.GONE);
			}
			
			ImageView contactImage = ((ImageView)this.findViewById(R.id.widget31));
			// Photo size by screen: 240x320 gives 42, 480x800 gives 144, and 320x480 falls to the
			// else branch and gives 96, since 320 is neither below 320 nor above 400.
			if(mDisplayMetrics.widthPixels < 320 && mDisplayMetrics.heightPixels<480) {
				if(photoBytes != null)
					mBitmap = small(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length,null), 42);
				else
					mBitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown), 42);
			}
			else if (mDisplayMetrics.widthPixels > 400 && mDisplayMetrics.heightPixels>700) {
				if(photoBytes != null)
					mBitmap = small(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length,null), 144);
				else
					mBitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown), 144);
				
				
			}
			else {
				if(photoBytes != null)
					mBitmap = small(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length,null), 96);
				else
					mBitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown), 96);
				
			}
			contactImage.setImageBitmap(mBitmap);

			ringView = (TextView)this.findViewById(R.id.ringing);
	        
			// Runs after the screen is filled in, so the chooser opens on top of it.
			dealWhenHaveLocalCall();
		}
		
	}
	
	private void dealWhenHaveLocalCall(){
        TelephonyManager tmgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than idle means the phone's own line is ringing or in a call, so the
        // user must choose between the calls.
        if(tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE){				
        	Intent intent = new Intent(this, ChooseCallDialog.class);
        	intent.putExtra("choose_call",1);
        	startActivity(intent);
    	}
	}
	
	public void answerCall()
	{
		// When the device is not connected, answering does nothing.
		if(mService.isGMateConnected())
		{
			TelephonyManager tmgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

	        if(tmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE){				
	        	// Resets the slider so the user can try again after leaving the chooser.
	        	lockOverlay.slidingTab.resetView();
	        	Intent mIntent = new Intent(this, ChooseCallDialog.class);
	        	mIntent.putExtra("choose_call",1);
	        	startActivity(mIntent);
	    	}
	    	else
	    	{
	    		// Answers this slot, then replaces this screen with the in-call screen.
	    		mPortManager.answerCall(callID);
	    		Intent intent = new Intent(this, SimoCall.class);
	    		startActivity(intent);
	    		finish();
	    	}
		}
	}
	
	/**
	 * Rejects from the slider; unlike the end-call key it does not finish here, but it records the
	 * refusal in TelephoneActivity.
	 */
	public void handupCall()
	{
		mPortManager.handupCall(callID);
		TelephoneActivity.add_call = false;
		TelephoneActivity.isAnswerRefused = true;
		TelephoneActivity.refusedCallId = callID;
	}

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneState = intent.getAction();
            // A hang-up closes the screen only while connected, first showing the
            // other-side-hung-up message.
            if (phoneState.equals("com.solbevia.phone.action.HANDUP")
            		&& mService.isGMateConnected()) {
                Resources rs = getResources();

                if (ringView != null && rs != null)
                	ringView.setText(rs.getString(R.string.opposite_side_hang_up));
                finish();
            }
            else if(phoneState.equals("com.solbevia.gmate.DISCONNECT"))
            {
    			finish();
            }
        }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock != null) {
			// Paired with the acquire in onResume so the lock is held only while this screen is in
			// front.
			mWakeLock.release();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	
	
	@Override
	protected void onDestroy() {
		if (doCommand != null) {
			unregisterReceiver(doCommand);
			doCommand = null;
		}

		// mSimoTitle is set before any early return in onCreate, so it is never null here.
		mSimoTitle.cancel();
		
		if(mBitmap != null)
		{
			// Frees the scaled photo's pixel memory once the screen is gone.
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			answerCall();
			handled = true;
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			// Hangs up and closes without setting the refusal flags that handupCall sets.
			mPortManager.handupCall(callID);
			finish();
			handled = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			handled = true;
			break;
		}
		return handled;
	}
	
	@Override
	public void onTrigger(View v, int whichHandle) {
		switch (whichHandle)
		{
			// Handle 0 answers, handle 1 rejects, and any other value is ignored.
			case 0: // left handle
				
				answerCall();
				break;
			case 1: // right handle
				handupCall();
				break;
			default:
				break;
		}
	}
	
	/**
	 * This scales to a square photoSize by photoSize bitmap without keeping the aspect ratio. For
	 * example, 200x100 scaled to 96 uses factors 0.48 and 0.96 and gives 96x96. A photo that did not
	 * decode (null) gives the unknown picture.
	 */
	private Bitmap small(Bitmap bitmap, int photoSize)
	{
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown);

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each axis gets its own factor, so width and height both end up equal to photoSize.
		matrix.postScale((float) photoSize / bmpWidth,
				(float) photoSize / bmpHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,
				bmpHeight, matrix, true);
		return resizeBmp;
	}
}
