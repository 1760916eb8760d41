package com.solbevia.phone;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.stack.port.PortManager;

/**
 * Chooses between two modes: in-call DTMF sending, or building a number to dial through
 * TelephoneActivity.
 */
public class VirtualKeyboard {
	private Context mContext;
	private EditText dialogET;
	private PlayKeypadTone mPlayKeypadTone;
	private PortManager mPortManager;
	private boolean inCallMode;
	public VirtualKeyboard(Context context){
		this.mContext = context;
		mPlayKeypadTone = PlayKeypadTone.init(context);
		// Exact class-name match, so a subclass of SimoCall gets dialling mode. mPortManager is
		// set only when inCallMode is true.
		if("com.solbevia.phone.SimoCall".equals(context.getClass().getName())){
			mPortManager = ((SimoApp) context.getApplicationContext()).getPortManager();
			inCallMode = true;
		}else{
			inCallMode = false;
		}
	}
	/**
	 * Created without a Looper, so it binds to the constructing thread's Looper; the constructor
	 * must run on a thread that has one. It is reached only when inCallMode is true, so mPortManager is
	 * non-null here.
	 */
	Handler dtmfHandler = new Handler(){
		public void handleMessage(Message msg){
			// The message code is passed unchanged as the DTMF value: 0-9 are digits, 10 is '*',
			// 11 is '#'. Any other code is ignored.
			switch (msg.what) {
			case 0:
				mPortManager.sendDTMF((short)0);
				break;
			case 1:
				mPortManager.sendDTMF((short)1);
				break;
			case 2:
				mPortManager.sendDTMF((short)2);
				break;
			case 3:
				mPortManager.sendDTMF((short)3);
				break;
			case 4:
				mPortManager.sendDTMF((short)4);
				break;
			case 5:
				mPortManager.sendDTMF((short)5);
				break;
			case 6:
				mPortManager.sendDTMF((short)6);
				break;
			case 7:
				mPortManager.sendDTMF((short)7);
				break;
			case 8:
				mPortManager.sendDTMF((short)8);
				break;
			case 9:
				mPortManager.sendDTMF((short)9);
				break;
			case 10:
				mPortManager.sendDTMF((short)10);
				break;
			case 11:
				mPortManager.sendDTMF((short)11);
				break;
			}
		} 
	};
	/**
	 * Casts the context to Activity and looks up views, so it must run after a layout with
	 * inputNumET and all twelve keys has been set.
	 */
	public void initVirtualKeyboard(){
		dialogET = (EditText)((Activity) mContext).findViewById(R.id.inputNumET);
		// The input field shows only in call mode; it is cleared on each init.
		if(inCallMode){
			dialogET.setVisibility(View.VISIBLE);
			dialogET.setText("");
		}else{
			dialogET.setVisibility(View.GONE);
		}
		ImageButton num_0_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_0);
		ImageButton num_1_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_1);
		ImageButton num_2_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_2);
		ImageButton num_3_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_3);
		ImageButton num_4_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_4);
		ImageButton num_5_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_5);
		ImageButton num_6_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_6);
		ImageButton num_7_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_7);
		ImageButton num_8_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_8);
		ImageButton num_9_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_9);
		ImageButton num_pound_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_pound);
		ImageButton num_star_imgbtn = (ImageButton) ((Activity) mContext).findViewById(R.id.num_star);
		num_0_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("0");
					// Posted through the handler, so the tone is sent after the click returns, not
					// inside it.
					dtmfHandler.obtainMessage(0).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("0");
					mPlayKeypadTone.startTone(0, 150);
				}
			}
		}) ;
		// Returning true consumes the long press even in call mode, so no click event follows it
		// there and no digit is sent.
		num_0_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					// Long press on 0 enters '+' and plays the same tone as 0.
					TelephoneActivity.setNumberValue("+");
					mPlayKeypadTone.startTone(0, 150);
				}
				return true;
			}
		});
		num_1_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("1");
					dtmfHandler.obtainMessage(1).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("1");
					mPlayKeypadTone.startTone(1, 150);
				}
			}
		}) ;
		num_2_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("2");
					dtmfHandler.obtainMessage(2).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("2");
					mPlayKeypadTone.startTone(2, 150);
				}
			}
		}) ;
		num_3_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("3");
					dtmfHandler.obtainMessage(3).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("3");
					mPlayKeypadTone.startTone(3, 150);
				}
			}
		}) ;
		num_4_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("4");
					dtmfHandler.obtainMessage(4).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("4");
					mPlayKeypadTone.startTone(4, 150);
				}
			}
		}) ;
		num_5_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("5");
					dtmfHandler.obtainMessage(5).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("5");
					mPlayKeypadTone.startTone(5, 150);
				}
			}
		}) ;
		num_6_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("6");
					dtmfHandler.obtainMessage(6).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("6");
					mPlayKeypadTone.startTone(6, 150);
				}
			}
		}) ;
		num_7_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("7");
					dtmfHandler.obtainMessage(7).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("7");
					mPlayKeypadTone.startTone(7, 150);
				}
			}
		}) ;
		num_8_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("8");
					dtmfHandler.obtainMessage(8).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("8");
					mPlayKeypadTone.startTone(8, 150);
				}
			}
		}) ;
		num_9_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("9");
					dtmfHandler.obtainMessage(9).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("9");
					mPlayKeypadTone.startTone(9, 150);
				}
			}
		}) ;
		num_pound_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("#");
					// '#' uses code 11 for both DTMF and the local tone; '*' uses 10.
					dtmfHandler.obtainMessage(11).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("#");
					mPlayKeypadTone.startTone(11, 150);
				}
			}
		}) ;
		num_pound_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					// Long press on '#' enters ';' and on '*' enters ','. Both are dialling mode
					// only.
					TelephoneActivity.setNumberValue(";");
					mPlayKeypadTone.startTone(11, 150);
				}
				return true;
			}
		});
		num_star_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("*");
					dtmfHandler.obtainMessage(10).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("*");
					mPlayKeypadTone.startTone(10, 150);
				}
			}
		}) ;
		num_star_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					TelephoneActivity.setNumberValue(",");
					mPlayKeypadTone.startTone(10, 150);
				}
				return true;
			}
		});
	}
}
