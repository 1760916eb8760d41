/*
 * Wires the twelve keypad buttons of an activity's layout to one of two behaviours, chosen once
 * when the object is built. When the host is the SimoCall class, each press appends the key's
 * character to the inputNumET field and posts a DTMF code to dtmfHandler, which passes it to the
 * PortManager. Otherwise each press hands the character to TelephoneActivity.setNumberValue and
 * plays a local DTMF tone. Construct it with the activity, then call initVirtualKeyboard after
 * that activity's layout is set, because that method finds every view by id.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.Context;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;

public class VirtualKeyboard {
	/**
	 * Must be an Activity, because initVirtualKeyboard casts it to look up views.
	 */
	private Context mContext;
	/**
	 * Null until initVirtualKeyboard runs.
	 */
	private EditText dialogET;
	private PlayKeypadTone mPlayKeypadTone;
	private PortManager mPortManager;
	/**
	 * Fixed in the constructor and tested by every listener. When true, mPortManager is also set.
	 */
	private boolean inCallMode;
	public VirtualKeyboard(Context context){
		this.mContext = context;
		// Created in both modes, but only dialling-mode presses call startTone.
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
			// Only the twelve codes below are forwarded, and any other what value is dropped. Each
			// case sends the same constant it matched, so the message code and the DTMF code sent
			// are equal.
			switch (msg.what) {
			case Call.DTMF_0:
				mPortManager.sendDTMF(Call.DTMF_0);
				break;
			case Call.DTMF_1:
				mPortManager.sendDTMF(Call.DTMF_1);
				break;
			case Call.DTMF_2:
				mPortManager.sendDTMF(Call.DTMF_2);
				break;
			case Call.DTMF_3:
				mPortManager.sendDTMF(Call.DTMF_3);
				break;
			case Call.DTMF_4:
				mPortManager.sendDTMF(Call.DTMF_4);
				break;
			case Call.DTMF_5:
				mPortManager.sendDTMF(Call.DTMF_5);
				break;
			case Call.DTMF_6:
				mPortManager.sendDTMF(Call.DTMF_6);
				break;
			case Call.DTMF_7:
				mPortManager.sendDTMF(Call.DTMF_7);
				break;
			case Call.DTMF_8:
				mPortManager.sendDTMF(Call.DTMF_8);
				break;
			case Call.DTMF_9:
				mPortManager.sendDTMF(Call.DTMF_9);
				break;
			case Call.DTMF_ASTERISK:
				mPortManager.sendDTMF(Call.DTMF_ASTERISK);
				break;
			case Call.DTMF_SHARP:
				mPortManager.sendDTMF(Call.DTMF_SHARP);
				break;
			}
		} 
	};
	/**
	 * Must run after the activity's layout holding inputNumET and the num_* buttons is set:
	 * findViewById returns null otherwise, and the setVisibility and setOnClickListener calls
	 * throw. Calling it again replaces every listener and, in call mode, empties the field.
	 */
	public void initVirtualKeyboard(){
		dialogET = (EditText)((Activity) mContext).findViewById(R.id.inputNumET);
		if(inCallMode){
			// In call mode the field echoes the tones sent during the call, starting empty each
			// time this runs.
			dialogET.setVisibility(View.VISIBLE);
			dialogET.setText("");
		}else{
			// Hidden while dialling, because the number goes to TelephoneActivity instead.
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
					// Posting the message instead of calling sendDTMF directly means the send
					// happens after onClick returns, on the looper dtmfHandler is bound to. No
					// local tone is played in call mode.
					dtmfHandler.obtainMessage(Call.DTMF_0).sendToTarget();
				}else{
					// A static call, so no reference to the TelephoneActivity instance is needed
					// here.
					TelephoneActivity.setNumberValue("0");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_0, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		// A long press on 0 enters "+" while dialling. Returning true consumes the press, so
		// onClick does not fire as well; in call mode that means a long press on this key sends
		// nothing.
		num_0_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					TelephoneActivity.setNumberValue("+");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_0, SimoCall.TONE_LENGTH_MS);
				}
				return true;
			}
		});
		num_1_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("1");
					dtmfHandler.obtainMessage(Call.DTMF_1).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("1");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_1, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_2_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("2");
					dtmfHandler.obtainMessage(Call.DTMF_2).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("2");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_2, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_3_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("3");
					dtmfHandler.obtainMessage(Call.DTMF_3).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("3");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_3, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_4_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("4");
					dtmfHandler.obtainMessage(Call.DTMF_4).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("4");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_4, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_5_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("5");
					dtmfHandler.obtainMessage(Call.DTMF_5).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("5");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_5, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_6_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("6");
					dtmfHandler.obtainMessage(Call.DTMF_6).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("6");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_6, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_7_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("7");
					dtmfHandler.obtainMessage(Call.DTMF_7).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("7");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_7, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_8_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("8");
					dtmfHandler.obtainMessage(Call.DTMF_8).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("8");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_8, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_9_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("9");
					dtmfHandler.obtainMessage(Call.DTMF_9).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("9");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_9, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_pound_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("#");
					dtmfHandler.obtainMessage(Call.DTMF_SHARP).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("#");
					// TONE_DTMF_P is ToneGenerator's pound-key tone. The star key below uses
					// TONE_DTMF_S.
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_P, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_pound_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					// A long press on # enters ";" while dialling, and one on * enters ",". Both
					// return true like the 0 key, so no "#" or "*" is added as well.
					TelephoneActivity.setNumberValue(";");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_P, SimoCall.TONE_LENGTH_MS);
				}
				return true;
			}
		});
		num_star_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(inCallMode){
					dialogET.append("*");
					dtmfHandler.obtainMessage(Call.DTMF_ASTERISK).sendToTarget();
				}else{
					TelephoneActivity.setNumberValue("*");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_S, SimoCall.TONE_LENGTH_MS);
				}
			}
		}) ;
		num_star_imgbtn.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(!inCallMode){
					TelephoneActivity.setNumberValue(",");
					mPlayKeypadTone.startTone(ToneGenerator.TONE_DTMF_S, SimoCall.TONE_LENGTH_MS);
				}
				return true;
			}
		});
	}
}
