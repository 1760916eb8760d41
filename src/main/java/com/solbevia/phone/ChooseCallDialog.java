/*
 * A no-title choice screen shown while a call is pending. The choose_call extra decides whether
 * the lower button answers a local call (0) or acts through endLocalCall (any other value). The
 * upper button always refuses. A Receiver listens for phone-state and HANDUP broadcasts and closes
 * the screen when the local call is idle or getDialOrAnswer returns -1. The back key is swallowed,
 * so the user must pick a button.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solbevia.simomate.R;

public class ChooseCallDialog extends Activity
{

	private Receiver mReceiver;
	private DialingCall mDialingCall;

	private Button choose_phone_dialog_up, choose_phone_dialog_down;

	private int choose_call = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This must come before any content is set, so it is placed even ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simo_choose_phone_dialog);

        mReceiver = new Receiver();
        IntentFilter phoneStateFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        // Both filters share one receiver instance, so the single unregisterReceiver call in
        // onDestroy removes both.
        registerReceiver(mReceiver, phoneStateFilter);
        IntentFilter handupFilter = new IntentFilter("com.solbevia.phone.action.HANDUP");
        registerReceiver(mReceiver, handupFilter);
		
		choose_call = getIntent().getIntExtra("choose_call", 0);
		// mDialingCall is assigned after registration, but these broadcasts reach onReceive on the
		// main thread only after onCreate returns, so it is always set by then.
		mDialingCall = new DialingCall(this);

		
		choose_phone_dialog_up = (Button) findViewById(R.id.choose_phone_dialog_up);
		choose_phone_dialog_down= (Button) findViewById(R.id.choose_phone_dialog_down);
	
		choose_phone_dialog_up.setText(R.string.call_choose_refused);
		if(choose_call==0){
			choose_phone_dialog_down.setText(R.string.call_choose_local);
		} else
		{
			choose_phone_dialog_down.setText(R.string.call_choose_gmate);
		}

		choose_phone_dialog_up.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refusing ends one local call when choose_call is 0, otherwise the Gmate call,
				// and always closes the dialog.
				if(choose_call==0){
					mDialingCall.endOneLocalCall();
				} 
				else {
					mDialingCall.endGmateCall();
				}
				
				finish();
			}
		});
		
		choose_phone_dialog_down.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (choose_call == 0)
				{
					mDialingCall.endGmateCall();
					mDialingCall.answerLocalCall();
					finish();
				}
				else
				{
					// This branch does not finish. The dialog stays until the PHONE_STATE receiver
					// finds the local call idle.
					mDialingCall.endLocalCall();
				}
			}
		});

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true consumes Back, so the dialog cannot be dismissed without a choice.
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("android.intent.action.PHONE_STATE"))
			{
				if (mDialingCall.isLocalCallIdle())
				{
					mDialingCall.cancelProgressDialog(true);
					finish();
				}
			}
			else if (action.equals("com.solbevia.phone.action.HANDUP"))
			{
				if (mDialingCall.getDialOrAnswer() == -1)
				{
					mDialingCall.cancelTimer();
					mDialingCall.cancelProgressDialog(true);
					finish();
				}
			}
		}
	}
}
