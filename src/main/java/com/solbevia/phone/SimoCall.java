/*
 * Shows the in-call screen for one or two calls kept in the port manager's call array, and lets
 * the user hold, swap, mute, switch the speaker, end calls and open a keypad. onCreate sets up the
 * views, listeners, proximity sensor and broadcast receiver only when the application service
 * exists. onStart then picks which array slot is the shown call and which is the held one, and
 * set_call paints that slot's number, name, photo, timer and buttons. Broadcasts for connect,
 * hang-up, hold, speaker changes and dialing failures re-run set_call or finish the activity. The
 * static flags are shared with other screens, and some are reset in onDestroy.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;

public class SimoCall extends Activity implements SensorEventListener{
	/**
	 * Filled by init_Interface; hold_another_phone and hold_show are only made visible when two
	 * calls exist.
	 */
	private TextView showPhoneState,calltime,telNumTV, telNameTV,anotherTV,keeptext,hold_another_phone,hold_show;
	private ImageButton keepbtn;
	private ImageView contactImage,current_dial,current_hold;
	private Button endbtn, muteImgBt, bugleImgBt;
	private Button virtualKeyboardBtn;
	
	/**
	 * Copied from the shown call in set_call; null makes set_call fall back to the default
	 * picture.
	 */
	private byte[] photoBytes = null;
	private boolean keyboardShown = false;
	/**
	 * muteOn mirrors the port manager's mute state, read after each call_interface pass.
	 * changeStateFlag is true while slot 1 is the shown call and is flipped on every swap.
	 */
	boolean muteOn,changeStateFlag;
	/**
	 * Indexes (0 or 1) into mPortManager.mGMate.mCalls, chosen in call_interface and exchanged by
	 * swaps and hang-ups.
	 */
	private int callID, holdCallID;
	private String num, name; //the shown call's name and Num
	private String holdCallNum;
	public static final String INTENT_BUNDLE = "bundle";
	/**
	 * When true at start with two calls, call_interface treats slot 1 as the new call if slot 0 is
	 * connected or held; it is cleared after every pass.
	 */
	public static boolean add_another_phone; 
	private Chronometer elapsedTime=null;
	
	/**
	 * If another screen sets this before start, call_interface shows a toast, clears the flag and
	 * finishes at once.
	 */
	public static boolean CALL_NO_SEND = false;
	private CommandReceiver  doCommand = null;
	/**
	 * Used as the Chronometer base for connected and held calls, so it is read in the
	 * SystemClock.elapsedRealtime time base the Chronometer compares against.
	 */
	private long beginTime = 0;
	/**
	 * Status snapshot taken under the call's lock in set_call; the later UI branches use this copy
	 * outside the lock.
	 */
	private short mStatus;
	public static boolean callActive=true; //判断call是否被hold
	/**
	 * Set false after a hold or swap press and true again when a HOLD or CONNECTED broadcast
	 * arrives, so repeated presses are ignored until the stack answers.
	 */
	public static boolean holdClickable=true; //屏幕中的hold按钮能否被点击
	/**
	 * Scaled contact picture, recycled before each replacement and in onDestroy.
	 */
	private Bitmap mBitmap = null;
	
    private View importPanel;
    private VirtualKeyboard mVirtualKeyboard;

	private SharedPreferences mPreferences = null;
	private DisplayMetrics mDisplayMetrics;
	
	private SensorManager mSensorManager;
	private Sensor mSensorProximity;
	/**
	 * A reading counts as near only when it is below this value and also below the sensor's
	 * maximum range.
	 */
	private static final float PROXIMITY_THRESHOLD = 5.0f;
    /**
     * Overlay made visible by show() while the sensor reports far and removed by hide() while
     * near.
     */
    private View callLockScreen;
	private PortManager mPortManager;
	private SimoMateService mService;
	private SimoTitle mSimoTitle;
	
	@Override
    protected void onResume() {
		// Clears any add-call text each time the screen resumes.
		anotherTV.setVisibility(View.GONE);
		super.onResume();
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
	}
	
	static final int TONE_LENGTH_MS = 150;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Drops the add-call request made from the options menu whenever this screen starts again.
		TelephoneActivity.add_call = false;
		// call_interface may finish the activity; showMuteAndSpeakerState still runs afterwards
		// and reads the port manager.
		call_interface();
		showMuteAndSpeakerState();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	@Override protected void onDestroy() {
		// Restores the static flags so the next instance starts with an active call and a usable
		// hold button.
		holdClickable = true;
		callActive = true;
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		} 
		if (doCommand != null) {
			// One unregister removes every filter register_IntentFilter attached to this receiver;
			// nulling it prevents a second unregister.
			unregisterReceiver(doCommand);
			doCommand = null;
		}
		
		if(mBitmap != null) {
			mBitmap.recycle();
		}
		
		if (elapsedTime != null) {
			elapsedTime.stop();
		}
		
		mSimoTitle.cancel();
		super.onDestroy();
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.phonetalking);
		
		mSimoTitle = new SimoTitle(this);
	
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		//Initilize the GMate Service;
		//Initilize Phone Manager
		mService = ((SimoApp)getApplicationContext()).getService();
		// Everything below depends on the service; without it no listeners, receiver or sensor are
		// set up.
		if (mService != null) {
			mPortManager = ((SimoApp)getApplicationContext()).getPortManager();
			
			mVirtualKeyboard = new VirtualKeyboard(this);
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensorProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// Unregistered in onDestroy along with every other sensor this listener holds.
			mSensorManager.registerListener(this, mSensorProximity,SensorManager.SENSOR_DELAY_UI);
			
			// Volume keys now change the voice-call stream instead of the ringer or media stream.
			this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				
			register_IntentFilter();//register the listener of phone's state

			// Must run before the listeners below, because it fills the button fields they are
			// attached to.
			init_Interface();	//init the interface
			
			keepbtn.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// Hold or swap is refused while the device's own telephony is ringing or
					// off-hook.
					if (telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						ToastFactory.showToastById(SimoCall.this, R.string.phone_not_idle);
						return;
					}
					// The flag stays false until a HOLD or CONNECTED broadcast confirms the
					// request.
					if(holdClickable){
						keep_change_call();
						holdClickable = false;
					}		
				}
			});

					
			muteImgBt.setOnClickListener ( new View.OnClickListener () {   //mute the mic
				public void onClick(View v) {
					if (muteOn == false) {
						muteOn = true; 
						muteImgBt.setBackgroundResource(R.drawable.call_button_checked);
					} else {
						muteOn = false;
						muteImgBt.setBackgroundResource(R.drawable.call_button_unchecked);
					} 
					// muteOn is flipped first, then the new value is pushed to the stack.
					mPortManager.mute(muteOn);
				}
			});
				
			
			bugleImgBt.setOnClickListener ( new View.OnClickListener () {   //control the bugle
				public void onClick(View v) {
					// The background is not repainted here; it changes when a SPEAKER_CHANGED
					// broadcast reaches the receiver, or on the next onStart.
					if (mPortManager.isSpeakerOn() == false) {
						mPortManager.setSpeakerphoneOn(true);
					} else {
						mPortManager.setSpeakerphoneOn(false);
					}
				}
			});
			endbtn.setOnClickListener (new View.OnClickListener() {					
				public void onClick(View v) {
					end_call();	
				}	
			});
			virtualKeyboardBtn.setOnClickListener ( new View.OnClickListener () {   //show or unshow the virtual keyboard
				public void onClick(View v) {
					if (keyboardShown == true) {
						importPanel.setVisibility(View.GONE);
						virtualKeyboardBtn.setBackgroundResource(R.drawable.call_button_unchecked);
						keyboardShown = false;
					} else {
						// The keypad is re-initialised every time it is opened, not only the first
						// time.
						mVirtualKeyboard.initVirtualKeyboard();
						virtualKeyboardBtn.setBackgroundResource(R.drawable.call_button_checked);
						importPanel.setVisibility(View.VISIBLE);
						keyboardShown = true;
					}  
				}
			});
		}
	}
	

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		if( event.sensor.getType() == Sensor.TYPE_PROXIMITY ) {
			float distance = event.values[0];
			// For example, on a sensor with range 8, a reading of 3 is near and hides the overlay,
			// while 8 is far and shows it.
			boolean  near = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance< event.sensor.getMaximumRange());
			if (!near) {
				this.show();
			} else {
				this.hide();
			}
		}
	}
	
	/**
	 * Every action uses its own IntentFilter but shares one receiver, whose onReceive dispatches
	 * on the action string.
	 */
	private void register_IntentFilter() {
		doCommand = new CommandReceiver();
		registerReceiver(doCommand,new IntentFilter("com.solbevia.phone.action.CONNECTED"));
		registerReceiver(doCommand,new IntentFilter("com.solbevia.phone.action.HANDUP"));
		registerReceiver(doCommand,new IntentFilter("com.solbevia.gmate.DISCONNECT"));
		registerReceiver(doCommand,new IntentFilter("com.solbevia.gmate.CHARGEREQUEST"));
        registerReceiver(doCommand,new IntentFilter("com.solbevia.phone.action.DIALING_FAILED"));
        registerReceiver(doCommand, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(doCommand, new IntentFilter("com.solbevia.phone.action.HOLD"));
        registerReceiver(doCommand, new IntentFilter("com.solbevia.phone.action.SPEAKER_CHANGED"));        
	}
	
	private void init_Interface() {
		showPhoneState = (TextView) findViewById(R.id.calling);		
		keepbtn = (ImageButton) findViewById(R.id.phone_state_pause);	
		keeptext = (TextView) findViewById(R.id.keep);
		contactImage = (ImageView) findViewById(R.id.widget31);
		telNameTV = (TextView) findViewById(R.id.NameTV);
		telNumTV = (TextView) findViewById(R.id.NumTV);
		current_dial = (ImageView)findViewById(R.id.current_dial);
		calltime=(TextView)findViewById(R.id.tongh);
		elapsedTime=(Chronometer)findViewById(R.id.elapsedTime);
		anotherTV=(TextView)findViewById(R.id.anotherCall);
		current_hold=(ImageView)findViewById(R.id.current_hold);
		hold_another_phone=(TextView)findViewById(R.id.hold_another_phone);
		hold_show=(TextView)findViewById(R.id.holdphoneNum);
		endbtn = (Button) findViewById(R.id.endcall);
		muteImgBt = (Button) findViewById(R.id.mute);
		virtualKeyboardBtn = (Button) findViewById(R.id.numbtn);
		bugleImgBt = (Button) findViewById(R.id.bugle);
		callLockScreen = findViewById(R.id.callLockScreen);
		// The keypad stub is inflated once at setup and then hidden; the keypad button only
		// toggles its visibility afterwards.
		ViewStub importPanelStub = (ViewStub) findViewById(R.id.stub_import);
  	   	importPanel = importPanelStub.inflate();  	   	
  	   	importPanel.setVisibility(View.GONE);
		
	}
	
	private void showMuteAndSpeakerState(){		
		if (muteOn == true)  {     
			muteImgBt.setBackgroundResource(R.drawable.call_button_checked);
		}
		// The speaker state always comes from the port manager, so the button follows changes made
		// elsewhere.
		if (mPortManager.isSpeakerOn()) {
			bugleImgBt.setBackgroundResource(R.drawable.call_button_checked);
		} else {
			bugleImgBt.setBackgroundResource(R.drawable.call_button_unchecked);
		}
	}
	
	public void show() {
		callLockScreen.setVisibility(View.VISIBLE);
	}
	public void hide() {
		callLockScreen.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		super.onCreateOptionsMenu(aMenu);
		String menu_title = this.getResources().getString(R.string.add_another_phone);
		// A single item is added; onMenuOpened retitles it depending on the call count.
		aMenu.add(0, ADD_ID, 0, menu_title);
		return super.onCreateOptionsMenu(aMenu);
	}
	
    public static final int ADD_ID = Menu.FIRST;
	@Override
	public boolean onMenuOpened(int featureId, Menu aMenu) {
		String menu_title = this.getResources().getString(R.string.add_another_phone);
		// With two calls the same item reads hang up all, matching what onOptionsItemSelected then
		// does.
		if (mPortManager.getCurrentCallsCount() == 2) {
			menu_title = this.getResources().getString(R.string.hang_up_all);
		} 
		aMenu.getItem(featureId).setTitle(menu_title);
		return true; 
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		switch(aMenuItem.getItemId()) {
			case ADD_ID:
				// With one call, the add-call flag is set and the main screen opens to dial a
				// second number; with zero or two calls, every call is hung up.
				if (mPortManager.getCurrentCallsCount() == 1) {
					anotherTV.setText(this.getResources().getString(R.string.add_another_phone));
					TelephoneActivity.add_call = true;
					Intent intent = new Intent(this,SimoMate.class);
					startActivity(intent);
				} else {
					mPortManager.handupAllCall();
				}
		}
		return super.onOptionsItemSelected(aMenuItem);
	}
	
	//determine how many calls should be shown
	private void call_interface() {
		// The flag is consumed here, so the toast shows only once per request.
		if (CALL_NO_SEND == true) {
			CALL_NO_SEND = false;
			ToastFactory.showToastById(this, R.string.call_no_send);
			finish();
		} else {
			// With no calls left, hang-up-all resets the stack before returning to the main
			// screen.
			if (mPortManager.getCurrentCallsCount() == 0) {
				mPortManager.handupAllCall();
				startActivity ( new Intent(this,SimoMate.class));
				finish();
			} else {
				if (mPortManager.getCurrentCallsCount() == 1) {
					callID = mPortManager.getCurrentCallID();
				} else {
					if (add_another_phone == true ) {
						// For example, with add_another_phone true and slot 0 connected, slot 1
						// becomes the shown call and slot 0 the held one.
						if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED
								|| mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_HOLD) {
							changeStateFlag = true;
							callID =1;
							holdCallID = 0;
						} else {
							changeStateFlag = false;
							callID = 0;
							holdCallID =1;
						}
					} else {
						//判断来电出现在替待机之前还是之后
						if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING) {
							changeStateFlag = false;
							callID = 0;
							holdCallID =1;
						} else if(mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING){
							changeStateFlag = true;
							callID =1;
							holdCallID = 0;
						} else {
							// With no ringing slot, a connected slot 0 is shown; otherwise slot 1
							// is shown.
							if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_CONNECTED) {
								changeStateFlag = false;
								callID = 0;
								holdCallID =1;
							} else {
								changeStateFlag = true;
								callID =1;
								holdCallID = 0;
							}
						}
					}
				} 
				add_another_phone = false;
				set_call(this.callID,mPortManager.getCurrentCallsCount());
				// Read after set_call so the mute button reflects the stack's real state.
				muteOn = mPortManager.isMute();
			}
		}
		
	}
	
	//show the call's contacts and something else
	private void set_call(int call_ID,int callsCount) {
		// Status, name, number, start time and photo are read together under the call object's
		// lock, so they come from one consistent state. The view updates happen after the lock is
		// released.
		synchronized (mPortManager.mGMate.mCalls[call_ID]) {
			mStatus = mPortManager.mGMate.mCalls[call_ID].getStatus();
			// An idle slot is skipped by re-entering with the port manager's current call, or the
			// activity finishes when no calls remain.
			if( mStatus == Call.CALL_STATUS_IDLE	) {	
				if (mPortManager.getCurrentCallsCount() != 0) {
					set_call(mPortManager.getCurrentCallID(),mPortManager.getCurrentCallsCount());
				} else {
					finish();
				}
				return;
			}
			// Index 2 of the contact info is shown as the name; the held call's line below uses
			// index 1.
			name = mPortManager.mGMate.mCalls[call_ID].getContactinfo()[2];
			num = mPortManager.mGMate.mCalls[call_ID].getActualNumber();
			beginTime = mPortManager.mGMate.mCalls[call_ID].getStartTime();
			photoBytes = mPortManager.mGMate.mCalls[call_ID].getPhoto();
		}
		telNumTV.setText(num);
		// A null or empty name hides the name view rather than showing a blank line.
		if (name != null && !"".equals(name)) {
			telNameTV.setVisibility(View.VISIBLE);
			telNameTV.setText(name);
		} else {
			telNameTV.setVisibility(View.GONE);
		}
		// The old picture is recycled before a new one is decoded, to free its pixel memory.
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
       	// Photo size follows the screen. For example, 240x400 gives 42 px, 480x800 gives 144 px,
       	// and 320x480 matches neither test and gives 96 px.
       	if(mDisplayMetrics.widthPixels < 320 && mDisplayMetrics.heightPixels < 480) {
      	    if (photoBytes != null) {     	    
           	    mBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
      	        mBitmap = small(mBitmap,42); 		
      	    } else {
      	        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown);
      	        mBitmap = small(mBitmap,42); 
      	    } 	
      	} else if(mDisplayMetrics.widthPixels > 400 && mDisplayMetrics.heightPixels > 700) {
      	    if (photoBytes != null) {     	    
           	    mBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
      	        mBitmap = small(mBitmap,144); 		
      	    } else {
      	        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown);
      	        mBitmap = small(mBitmap,144); 
      	    } 
      	} else {
      		if (photoBytes != null) {     	    
           	    mBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
      	        mBitmap = small(mBitmap,96); 		
      	    } else {
      	        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown);
      	        mBitmap = small(mBitmap,96); 
      	    } 
      	}
		contactImage.setImageBitmap(mBitmap);	
		
		//if the status is dialing, then hide these below
		if(mStatus == Call.CALL_STATUS_DIALING) {
			keepbtn.setVisibility(View.GONE);
			keeptext.setVisibility(View.GONE);	
			elapsedTime.setVisibility(View.GONE);	
			calltime.setVisibility(View.GONE);	
			showPhoneState.setText(this.getResources().getString(R.string.phone_state_dial));	
		} else {
			//if dialing is done, then show the keep(hold) and free from buttons
			keepbtn.setVisibility(View.VISIBLE);
			keeptext.setVisibility(View.VISIBLE);
			elapsedTime.setVisibility(View.VISIBLE);	
			calltime.setVisibility(View.VISIBLE);
			// With one call, the hold button shows either pause or resume, according to
			// callActive.
			if (callsCount == 1) {
				if (callActive) {
					keepbtn.setBackgroundResource(R.drawable.phone_pauseing_9);
					keeptext.setText(this.getResources().getString(R.string.phone_keep));
				} else {
					keepbtn.setBackgroundResource(R.drawable.phone_restart_9);
					keeptext.setText(this.getResources().getString(R.string.phone_free_from));
				}
			} else {
				// With two calls, the held slot's number is shown and the hold button becomes a
				// swap button.
				holdCallNum=mPortManager.mGMate.mCalls[holdCallID].getContactinfo()[1];
				current_dial.setVisibility(View.VISIBLE);
				current_hold.setVisibility(View.VISIBLE);	
				hold_another_phone.setVisibility(View.VISIBLE);	
				hold_show.setVisibility(View.VISIBLE);
				hold_another_phone.setText(holdCallNum);
				keepbtn.setBackgroundResource(R.drawable.call_switch_btn);
				keeptext.setText(this.getResources().getString(R.string.exchange_phone));
				showPhoneState.setText(this.getResources().getString(R.string.phone_state_conn));
			}	
			if( mStatus == Call.CALL_STATUS_RINGING) {//ringing	
				// A ringing call's timer counts from now, because it has no start time yet.
				elapsedTime.setBase(SystemClock.elapsedRealtime());
				elapsedTime.start();
				if (callsCount == 1) {
					showPhoneState.setText(this.getResources().getString(R.string.phone_state_conn));
					bugleImgBt.setBackgroundResource(R.drawable.call_button_unchecked);
				}
			} else if(mStatus == Call.CALL_STATUS_CONNECTED) {//num connected
				// A connected call's timer counts from the call's own start time, so elapsed time
				// survives a screen restart.
				elapsedTime.setBase(beginTime);
				elapsedTime.start();
				if (callsCount == 1) {
					showPhoneState.setText(this.getResources().getString(R.string.phone_state_conn));
					calltime.setText(this.getResources().getString(R.string.add_another_phone_prompt));
				} else {
					calltime.setText(this.getResources().getString(R.string.phone_currenLab));			
				}
			} else if(mStatus == Call.CALL_STATUS_HOLD) {//call hold
				elapsedTime.setBase(beginTime);
				elapsedTime.start();
				// A single held call hides the timer, switches the button to resume and sets
				// callActive false.
				if (callsCount == 1) {
					elapsedTime.setVisibility(View.GONE);	
					keepbtn.setBackgroundResource(R.drawable.phone_restart_9);
					keeptext.setText(this.getResources().getString(R.string.phone_free_from));
					showPhoneState.setText(this.getResources().getString(R.string.phone_keep_text));
					calltime.setText(this.getResources().getString(R.string.add_another_phone_prompt));
					callActive=false;
				} 
			}
		}

	}
	
	/**
	 * Scales the bitmap to a photoSize square without keeping its aspect ratio. For example,
	 * 200x100 scaled to 96 uses factors 0.48 and 0.96. A null bitmap from undecodable bytes is
	 * first replaced by the default picture.
	 */
	private Bitmap small(Bitmap bitmap,int photoSize){  //scale the photo 
		if (bitmap == null) { // photo bytes that do not decode
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_unknown);
		}
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 设置想要的大小
		int newWidth = photoSize;
		int newHeight = photoSize;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
		return resizeBmp;
	}
	
	/**
	 * With one call, this toggles hold and resume from callActive. With no calls, it hangs
	 * everything up. With two calls, it asks the stack to swap and exchanges callID and
	 * holdCallID.
	 */
	private void keep_change_call() {
		if(mPortManager.getCurrentCallsCount() == 1) {
			if (callActive == true) {//hold the call
				callActive = false;
				mPortManager.holdCall(this.callID);
			} else {//active this call
				callActive = true;
				mPortManager.resumeCall(this.callID);
			}
		} else if (mPortManager.getCurrentCallsCount() == 0){
			mPortManager.handupAllCall();
		} else {
			mPortManager.swapCall();
			// Both branches exchange the ids in the same way; only changeStateFlag differs, and it
			// is inverted each time.
			if (changeStateFlag == true) {
				changeStateFlag = false;
				int ID;
				ID = this.holdCallID;
				this.holdCallID = this.callID;
				this.callID = ID;
			} else {
				changeStateFlag = true;
				int ID;
				ID = this.holdCallID;
				this.holdCallID = this.callID;
				this.callID = ID;
			}
		}
	} 
	/**
	 * Only the status text changes here; the screen is redrawn when the HANDUP broadcast arrives.
	 */
	private void end_call() {//end call
		showPhoneState.setText(this.getResources().getString(R.string.phone_state_hang_up));
		mPortManager.handupCall(this.callID);
	}
	/*
	 * listen the phone's state
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String stringAction = i.getAction();
			if (stringAction.equals("com.solbevia.gmate.DISCONNECT")) {//gmate disconnect event
				finish();
			} else if(stringAction.equals("com.solbevia.phone.action.CONNECTED")) {
				// The hold button is usable again. With one call, callActive is forced true,
				// because a connect means the call is active.
				holdClickable = true;
				if(mPortManager.getCurrentCallsCount() == 2){
					set_call(callID,2);					
				} else {			
					callActive = true;
					set_call(callID,1);
				}
			}else if (stringAction.equals("com.solbevia.phone.action.HANDUP")) {//hand up call
				if(mPortManager.getCurrentCallsCount() == 0) {
					finish();
				} else {
					// If the shown slot went idle, the held slot is promoted. For example, callID
					// 0 idle with holdCallID 1 gives callID 1 and holdCallID 0. When both ids are
					// equal, nothing remains to show and the activity finishes.
					if (mPortManager.mGMate.mCalls[callID].getStatus() == Call.CALL_STATUS_IDLE) {
						if (callID == holdCallID) {	
							finish();
							return;
						}
						callID = holdCallID;
						holdCallID = 1 - callID;
					} 
					// After a hang-up the screen is always drawn as a single call, and the
					// second-call views are hidden.
					set_call(callID,1);
					current_dial.setVisibility(View.GONE);
					current_hold.setVisibility(View.GONE);	
					hold_another_phone.setVisibility(View.GONE);	
					hold_show.setVisibility(View.GONE);
				}
			} else if (stringAction.equals("com.solbevia.phone.action.DIALING_FAILED")) {//receive dialing failed event
				if(TelephoneActivity.handler != null) {
					TelephoneActivity.handler.sendEmptyMessage(0);
				}
				Bundle b = i.getBundleExtra("com.solbevia.intent.extra.BUNDLE");
				// A missing error code defaults to 0 and gets the general prompt; only codes 15
				// and 25 select specific messages.
				int error = b.getInt("com.solbevia.intent.extra.phone.ERRCODE", 0);
				int prompt;
				if (error == 15) {
					prompt = R.string.call_error_low_battery;
				} else if (error == 25){
					prompt = R.string.call_error_not_activated;
				} else {
					prompt = R.string.call_error_general;
				}
				ToastFactory.showToastById(SimoCall.this, prompt);
				finish();
			} else if (stringAction.equals("com.solbevia.phone.action.HOLD")) {//call hold
				holdClickable = true;
				// HOLD only redraws when one call exists; with two calls, the swap path keeps the
				// ids current.
				if(mPortManager.getCurrentCallsCount() == 1) {
					callActive=false;
					set_call(callID,mPortManager.getCurrentCallsCount());
				}
			} else if (stringAction.equals("com.solbevia.phone.action.SPEAKER_CHANGED")) {
				// Repaints both toggle buttons from the port manager after a speaker change.
				showMuteAndSpeakerState();
			}
		}
	}
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// End and media keys hang up the shown call. With two calls, callID then points at the
			// held slot while holdCallID is left unchanged. With one call, the main screen opens
			// with type tab_missedcall.
			if(keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				showPhoneState.setText(this.getResources().getString(R.string.phone_state_hang_up));
				if (mPortManager.getCurrentCallsCount() == 2) {
					mPortManager.handupCall(callID);
					callID = holdCallID;
				} else {
					mPortManager.handupCall(callID);
					Intent intent = new Intent(this,SimoMate.class);
					intent.setType("tab_missedcall");
					startActivity(intent);
				}
				
			} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ) {
				showPhoneState.setText(this.getResources().getString(R.string.phone_state_hang_up));
				// Headset-button handling is left to the service; only the status text changes
				// here.
				mService.handleHeadsetButtonPressed();
			
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			// Returns false for every key, so each event is reported as unhandled even after
			// acting on it.
			return false;
			
		}
}
