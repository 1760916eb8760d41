/*
 * Draws a custom window title bar that shows the connected device's signal, battery, charging
 * animation, SIM presence, operator, logo, Bluetooth link and a clock. The constructor installs
 * the title layout, looks up its views and, when the service reports the device connected, fills
 * every indicator from the port manager. After that, one broadcast receiver routes each device
 * event to an Update method that redraws one indicator. While charging, a Timer task posts a
 * message every second to a handler, which steps an index that animates the battery fill. The
 * owning activity must call cancel() to stop the timer and unregister the receiver.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbevia.stack.port.BatteryError;
import com.solbevia.stack.port.PortManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 *Description:Title implement
 */

public class SimoTitle {
    /**
     * SIM presence taken from the hot-plug broadcast; starts at 1, and 0 means the card was
     * removed. It is also passed on when PIN/PUK retry counts are handled.
     */
    public short mSimState;
    private ImageView signalView;
    private ImageView batteryView;
    private ImageView chargingView;
    private ImageView logoView;
    private ImageView bluetoothView;
    private ImageView noSimView;
    private TextView operator;
    private TextView show_time;
    private TextView show_battery;
    /**
     * Animation step, reset to 0 when charging starts and raised once per timer tick;
     * UpdateBattery uses it modulo a band-dependent cycle length.
     */
    private int mBatteryChargingIndex = 0;
    /**
     * Non-null exactly while the charging animation is scheduled, so UpdateCharging and the
     * FULLBATTERY branch use it as the "animation running" flag.
     */
    private ChargingTask mChargingTask = null;
    private Timer mTimer = new Timer();
    private static final int MSG_UPDATE_CHARGING = 1;
    /**
     * Last known charging state; UpdateBattery reads it to choose between the animated fill and
     * the plain level with its number.
     */
    private boolean charging = false;
    private Context mContext;
    private SimoMateService mSimoMateService;
    private ChargingHandler mChargingHandler;
    private PortManager mPortManager;
    private CommandReceiver doCommand;
    private ProgressDialog mConnectingProgress;
    public SimoInputPinPuk pinPukImpl;
    
    /**
     * The custom title has to be installed before get_widget runs, because the views it looks up
     * live in that layout.
     */
    public SimoTitle(Context context) {
        this.mSimState = 1;
        mContext = context;
        ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.tab_custom_title);
        get_widget();
        mSimoMateService = ((SimoApp) context.getApplicationContext()).getService();
        // Without a running service the activity is replaced by the startup screen. The receiver,
        // handler and port manager are then never set, so cancel() only finds null fields.
        if (mSimoMateService == null) {
            context.startActivity(new Intent(context, SimoStartupView.class));
            ((Activity) context).finish();
        } else {
            pinPukImpl = SimoInputPinPuk.getInstance(context);
            mPortManager = mSimoMateService.getPortManager();
            mChargingHandler = new ChargingHandler();
            // Only a connected device gets full screen and indicator values here; otherwise the
            // views keep their layout defaults until a CONNECTED broadcast arrives.
            if (mSimoMateService.isGMateConnected()) {
                ((Activity) mContext).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                settingTime(getTime_12_24());
                UpdateSimOperator(mPortManager.mGMate.mSims[0].getOperator());
                UpdateBluetooth(true);
                UpdateLogoState(mSimoMateService.logostate);
                UpdateSimState(mPortManager.mGMate.mSims[0].getType());
                UpdateBattery(mPortManager.mGMate.getBattery());
                // charging has to be set before UpdateCharging, which starts the timer only when
                // this flag is true.
                charging = mPortManager.mGMate.getCharging();
                UpdateCharging();
                UpdateSignal(mPortManager.mGMate.mSims[0].getSignal());
            }
            wrapRegisterReceiver();
        }
    }

    /**
     * Runs on the Timer's background thread and only posts a message, so the view changes in
     * UpdateBattery happen on the handler's thread.
     */
    class ChargingTask extends TimerTask {
        private Handler mHandler = null;
        
        /**
         * Description: constructor
         * @param handler
         */
        public ChargingTask(Handler handler) {
            mHandler = handler;
        }

        public void run() {
            mHandler.sendEmptyMessage(MSG_UPDATE_CHARGING);
        }
    }

    /**
     * Every lookup goes through the activity, so the context passed to the constructor must be an
     * Activity whose window holds the custom title.
     */
    private void get_widget() {
        signalView = (ImageView) ((Activity) mContext).findViewById(R.id.title_signal);
        batteryView = (ImageView) ((Activity) mContext).findViewById(R.id.title_battery);
        chargingView = (ImageView) ((Activity) mContext).findViewById(R.id.title_charging);
        show_battery = (TextView) ((Activity) mContext).findViewById(R.id.show_battery);
        logoView = (ImageView) ((Activity) mContext).findViewById(R.id.title_logo);
        bluetoothView = (ImageView) ((Activity) mContext).findViewById(R.id.title_bluetooth);
        operator = (TextView) ((Activity) mContext).findViewById(R.id.operator);
        
        noSimView = (ImageView) ((Activity) mContext).findViewById(R.id.title_no_sim);
        show_time = (TextView) ((Activity) mContext).findViewById(R.id.show_time);
    }

    /**
     * Description: Register Broadcast receiver
     */
    private void wrapRegisterReceiver() {
        // One receiver instance is registered once per action; cancel() removes all of these
        // registrations with a single unregisterReceiver call.
        doCommand = new CommandReceiver();
        IntentFilter filter = new IntentFilter("com.solbevia.gmate.CONNECTED");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.DISCONNECT");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.CONNECTFAIL");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.SIGNAL");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.BATTERY");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.FULLBATTERY");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.CHARGING");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.SIM_NAME_NUMBER");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.SIM_OPERATOR");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.CHARGEREQUEST");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.gmate.SIM_HOT_PLUGGING");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.intent.extra.gmate.battery.exception");
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.update_logo_state");
        mContext.registerReceiver(doCommand, filter);
        //minute tick for the clock
        filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        mContext.registerReceiver(doCommand, filter);
        filter = new IntentFilter("com.solbevia.phone.action.GET_LEFT_TIMES");
        mContext.registerReceiver(doCommand, filter);
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built SimoTitle.
     */
    private class ChargingHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_CHARGING:
                    // Each tick moves the animation one step and redraws the battery from the
                    // device's current level.
                    mBatteryChargingIndex++;
                    UpdateBattery(mPortManager.mGMate.getBattery());
                    break;
            }
        }
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.solbevia.gmate.CONNECTED")) {
                gmateConnected();
            } else if (action.equals("com.solbevia.gmate.SIM_HOT_PLUGGING")) {
                // A missing extra reads as 0, which the branch below treats as the card being
                // removed.
                mSimState = intent.getShortExtra("state", (short) 0);
                if (mSimState == 0) {
                    // Type 2 is the value UpdateSimState shows as the no-SIM icon, so removal
                    // forces that icon on.
                    UpdateSimState((short) 2);
                    //close dialog for inputing pin(puk)
                    pinPukImpl.closeDialogOfPINorPUK();
                } else {
                    UpdateSimState(mPortManager.mGMate.mSims[0].getType());
                }
            } else if (action.equals("com.solbevia.gmate.DISCONNECT")) {
                gmateDisconnect();
                //close dialog for inputing pin(puk)
                pinPukImpl.closeDialogOfPINorPUK();
            } else if (action.equals("com.solbevia.gmate.CONNECTFAIL")) {
                gmateConnectingFail();
                //close dialog for inputing pin(puk)
                pinPukImpl.closeDialogOfPINorPUK();
            } else if (action.equals("com.solbevia.gmate.SIGNAL")) {
                short signal = mPortManager.mGMate.mSims[0].getSignal();
                UpdateSignal(signal);
            } else if (action.equals("com.solbevia.gmate.BATTERY")) {
                // The level comes from the intent extra here, while the other branches read it
                // from the port manager.
                short battery = intent.getShortExtra("com.solbevia.intent.extra.gmate.BATTERY", (short) 0);
                UpdateBattery(battery);
            } else if (action.equals("com.solbevia.gmate.FULLBATTERY")) {
                // Acts only while the animation runs: it stops the task, re-reads the charging
                // flag and redraws once, so the fill stops moving.
                if (mChargingTask != null) {
                    mChargingTask.cancel();
                    mChargingTask = null;
                    charging = mPortManager.mGMate.getCharging();
                    UpdateBattery(mPortManager.mGMate.getBattery());
                }

            } else if (action.equals("com.solbevia.gmate.SIM_OPERATOR")) {
                String sim_operator = mPortManager.mGMate.mSims[0].getOperator();
                UpdateSimOperator(sim_operator);
            } else if (action.equals("com.solbevia.gmate.CHARGING")) {
                charging = intent.getBooleanExtra("com.solbevia.intent.extra.gmate.CHARGING", false);
                UpdateCharging();
            } else if (action.equals("com.solbevia.intent.extra.gmate.battery.exception")) {
                short status = intent.getShortExtra("status", (short) 0);
                // -1 means no message resource exists for this status, and then no toast is shown.
                int resid = BatteryError.getBatteryErrorText(mContext, status);
                if (resid != -1)
                    ToastFactory.showToastById(mContext, resid);
            }else if (action.equals("com.solbevia.update_logo_state")) {
            	// If the extra is missing, the skyroam_icon2 drawable is used as the logo.
            	int logostate = intent.getIntExtra("logostate",R.drawable.skyroam_icon2);
            	UpdateLogoState(logostate);
            }else if (action.equals(Intent.ACTION_TIME_TICK)) {
            	settingTime(getTime_12_24());
            }else if(action.equals("com.solbevia.phone.action.GET_LEFT_TIMES")){
            	// Passes the service's static retry data and the current SIM state to the PIN/PUK
            	// helper.
            	pinPukImpl.dealLeftTimesOfPINOrPUK(SimoMateService.mflag_of_times, 
            			SimoMateService.mLeftTimes,mSimState);
            }
        }

    }

    /**
     * Description: update logo state
     * @param resid
     */
    public void UpdateLogoState(int resid) {
    	
    	logoView.setImageResource(resid);
    }

    /**
     * Description: setting time
     * 
     */
    public void settingTime(boolean is24Hour) {
    	// When the device is not connected, the clock is cleared by setting it to this empty
    	// string.
    	String time_string="";

    	if(!mSimoMateService.isGMateConnected()){

			show_time.setText(time_string);

		}else{
		
	        Calendar calendar = Calendar.getInstance();
	        int hour = calendar.get(Calendar.HOUR_OF_DAY);
	        int min = calendar.get(Calendar.MINUTE);
	        calendar.clear();
	        // In 12-hour mode only hours above 12 are reduced, e.g. 14:05 becomes 2:05, while hour
	        // 0 stays 0.
	        if (!is24Hour && hour > 12) {
	            hour = hour - 12;
	        }
	        
	        // One-digit hours get a leading space and minutes are zero-padded, so 9:05 shows as "
	        // 9:05" and 14:30 in 24-hour mode as "14:30".
	        if (hour >= 10) {
	        	if(min < 10){
	        		time_string = new StringBuilder().append(hour).append(":0").append(min).toString();
	        	}else{
	        		time_string = new StringBuilder().append(hour).append(":").append(min).toString();
	        	}
	        } else {
	        	if(min < 10){
	        		time_string = new StringBuilder(" ").append(hour).append(":0").append(min).toString();
	        	}else{
	        		time_string = new StringBuilder(" ").append(hour).append(":").append(min).toString();
	        	}
	            
	        }
	        show_time.setText(time_string);
		}

    }

    /**
     * Description: 关于用时间格式是12小时还是24小时
     * @return
     */
    private boolean getTime_12_24() {
        // A missing setting (null) and any value other than "24" both give 12-hour mode.
        boolean is24Hour = false;
        String strTimeFormat = Settings.System.getString(mContext.getContentResolver(),
                Settings.System.TIME_12_24);
        if (strTimeFormat != null) {
            if ("24".equals(strTimeFormat)) {
                is24Hour = true;
            } else
                is24Hour = false;
        }
        return is24Hour;

    }

    /**
     * Description: update Sim type 
     * @param type
     */
    public void UpdateSimState(short type) {
        // Only type 2 shows the no-SIM icon; any other type hides it with GONE, so it takes no
        // space in the title.
        if (type == 2) {
            noSimView.setImageResource(R.drawable.stat_sys_no_sim);
            noSimView.setVisibility(View.VISIBLE);
        } else {
            noSimView.setVisibility(View.GONE);
        }
    }

    /**
     * Description: update operator
     * @param sim_operator
     */
    private void UpdateSimOperator(String sim_operator) {
        operator.setText(sim_operator);
    }

    /**
     * Description: update the state of Bluetooth 
     * @param connected
     */
    private void UpdateBluetooth(boolean connected) {
        if (connected) {
            bluetoothView.setImageResource(R.drawable.bt_connected);
        } else {
            bluetoothView.setImageResource(R.drawable.bt_disconnected);
        }
    }

    /**
     * Description: update the state of charging
     */
    private void UpdateCharging() {
        // Starts the animation only if none is running, so repeated CHARGING broadcasts do not
        // stack timer tasks. The first tick runs at once, then every 1000 ms.
        if (charging) {
            if (mChargingTask == null) {
                mBatteryChargingIndex = 0;
                mChargingTask = new ChargingTask(mChargingHandler);
                mTimer.schedule(mChargingTask, 0, 1000);
            }
        } else {
            // When charging stops, the battery is redrawn before the task is cleared, with
            // charging already false, so the plain level and its number replace the last animation
            // frame.
            if (mChargingTask != null) {
                UpdateBattery(mPortManager.mGMate.getBattery());
                mChargingTask.cancel();
                mChargingTask = null;
            }
        }
    }

    /**
     * Description: update battery
     * @param battery
     */
    private void UpdateBattery(short battery) {
        // Red is the default fill, so a non-charging level of 0 or below keeps red, although the
        // bare frame is drawn in that case.
        float fillFraction = 0;
        int drawable_bm = R.drawable.battery_red;
        // While charging, the numeric label is blank and the fill steps up in extra 20-point
        // increments. Lower levels cycle through more steps: at or below 20 there are 6 steps,
        // above 80 only 2.
        if (charging) {
        	show_battery.setText("");
            if (battery <= 20) {
                // Example at level 30 (5-step cycle): at index 3, (3*20+30)/125 = 0.72; at index
                // 4, (80+30)/125 = 0.88, which is then capped to 0.8.
                fillFraction = ((mBatteryChargingIndex % 6) * 20 + battery) / 125.0f;
            } else if (battery > 20 && battery <= 40) {
                fillFraction = ((mBatteryChargingIndex % 5) * 20 + battery) / 125.0f;
            } else if (battery > 40 && battery <= 60) {
                fillFraction = ((mBatteryChargingIndex % 4) * 20 + battery) / 125.0f;
            } else if (battery > 60 && battery <= 80) {
                fillFraction = ((mBatteryChargingIndex % 3) * 20 + battery) / 125.0f;
            } else {
                fillFraction = ((mBatteryChargingIndex % 2) * 20 + battery) / 125.0f;
            }
            // Caps the animated fill at 0.8, the value a level of 100 gives (100/125).
            if (fillFraction > 0.8f) {
                fillFraction = 0.8f;
            }
            // While charging, the colour follows the animated fraction: below 0.16 (level 20 with
            // no extra step) the fill is red, otherwise blue.
            if(fillFraction < 0.16f){
            	drawable_bm = R.drawable.battery_red;
            }else{
            	drawable_bm = R.drawable.battery_blue;
            }
            chargingView.setVisibility(View.VISIBLE);
        } else {
            chargingView.setVisibility(View.GONE);
            if(battery == 0){
            	show_battery.setText("");
            }else{
            	show_battery.setText(String.valueOf(battery));
            }
            
            // Without charging the fraction is level/125, e.g. 50 gives 0.4 with a blue fill, and
            // 15 gives 0.12 with a red fill.
            fillFraction = battery / 125.0f;
            if (battery <= 20 && battery > 0) {
                drawable_bm = R.drawable.battery_red;
            } else if(battery > 20){
                drawable_bm = R.drawable.battery_blue;
            }
        }
        // Both bitmaps are decoded again on every call, including each one-second animation tick.
        Bitmap fill = BitmapFactory.decodeResource(mContext.getResources(), drawable_bm);
        Bitmap frame = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_frame);
        // A positive level stretches the fill bitmap; zero or below shows the empty frame bitmap
        // instead.
        if(battery > 0){
	        Matrix matrix = new Matrix();
	        // The x scale is frame width times fraction, e.g. a 40-pixel frame at 0.4 gives 16.
	        // The floor of 0.5 keeps a tiny fraction from shrinking the fill to nothing.
	        if(frame.getWidth() * fillFraction >= 0.5f){
	        	matrix.setScale(frame.getWidth() * fillFraction, 1.0f);
	        }else{
	        	matrix.setScale(0.5f, 1.0f);
	        }
	        Bitmap bmp = Bitmap
	                .createBitmap(fill, 0, 0, fill.getWidth(), fill.getHeight(), matrix, true);
	
	        batteryView.setImageBitmap(bmp);
	        // FIT_END keeps the scaled fill aligned to the end of the view.
	        batteryView.setScaleType(ImageView.ScaleType.FIT_END);
        }else{
        	batteryView.setImageBitmap(frame);
        }        
        // The label is sized to the frame so the number sits over the battery image.
        show_battery.setHeight(frame.getHeight());
        show_battery.setWidth(frame.getWidth());
    }

    /**
     * Description: update signal
     * @param signal
     */
    private void UpdateSignal(short signal) {
        // Only the exact values 0, 25, 50, 75 and 100 change the icon; any other value leaves the
        // previous image.
        if (signal == 0) {
            signalView.setImageResource(R.drawable.signal_0);
        } else if (signal == 25) {
            signalView.setImageResource(R.drawable.signal_1);
        } else if (signal == 50) {
            signalView.setImageResource(R.drawable.signal_2);
        } else if (signal == 75) {
            signalView.setImageResource(R.drawable.signal_3);
        } else if (signal == 100) {
            signalView.setImageResource(R.drawable.signal_4);
        }
    }

    /**
     * Description: cancel the timer 
     */
    public void cancel() {
    	if(pinPukImpl!=null){
    		pinPukImpl.destory();
    	}
        if (mTimer != null) {
            // Timer.cancel also discards the scheduled charging task.
            mTimer.cancel();
            mTimer = null;
        }
        if (doCommand != null) {
            mContext.unregisterReceiver(doCommand);
            doCommand = null;
        }
    }

    /**
     * Description: gmate connected
     */
    private void gmateConnected() {
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        settingTime(getTime_12_24());
        // Reads the charging state before UpdateCharging so a device that is already charging
        // starts the animation at once.
        charging = mPortManager.mGMate.getCharging();
        UpdateCharging();
        UpdateSimOperator(mPortManager.mGMate.mSims[0].getOperator());
        UpdateSimState(mPortManager.mGMate.mSims[0].getType());
        UpdateBluetooth(true);
        ToastFactory.showToastById(mContext, R.string.notify_connected);
        // Dismisses the connecting progress dialog if one is stored in this field.
        if (mConnectingProgress != null) {
            mConnectingProgress.dismiss();
            mConnectingProgress = null;
        }
    }

    /**
     * Description: gmate disconnect
     */
    private void gmateDisconnect() {
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // charging is cleared first so UpdateCharging stops the animation and UpdateBattery(0)
        // draws the empty frame with no number.
        charging = false;
        // The service is expected to report disconnected here, so settingTime clears the clock.
        settingTime(getTime_12_24());
        UpdateCharging();
        UpdateSimOperator("");
        UpdateSimState(mPortManager.mGMate.mSims[0].getType());
        UpdateBluetooth(false);
        UpdateBattery((short) 0);
        UpdateSignal((short) 0);
        ToastFactory.showToastById(mContext, R.string.bt_connected_lost);
    }

    /**
     * Description: gmate connect fail
     */
    private void gmateConnectingFail() {
        // Drops the progress dialog before showing the failure toast.
        if (mConnectingProgress != null) {
            mConnectingProgress.dismiss();
            mConnectingProgress = null;
        }
        ToastFactory.showToastById(mContext, R.string.bt_connecting_fail);
    }
}
