/*
 * Shows a fullscreen startup screen and starts SimoMateService from a separate handler thread. It
 * then waits for the "com.solbevia.service.action.Finish" broadcast, opens SimoMate with the
 * launching intent's type, if any, and finishes itself. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.solbevia.simomate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

public class SimoStartupView extends Activity {
	
	/**
	 * BroadcastReceiver,listen to other broadcasts
	 */
	private BroadcastReceiver doCommand;
	private String tab = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
				
		setContentView(R.layout.simo_startup_view);
		                  			
		Intent intent_tab = getIntent();
		// A null type leaves the field null, so no type is set on the SimoMate intent later.
		String tab = intent_tab.getType();		
		if(tab != null){
			this.tab = tab;
		}		
		//register brocast receiver
		doCommand = new CommandReceiver();
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.service.action.Finish"));
		
		// The handler is bound to this thread's looper, so the one message it gets runs
		// startService on that thread; handleMessage then quits the looper so the thread can end.
		HandlerThread t = new HandlerThread("handler_thread");
		t.start();		
		StartServiceHandler handler = new StartServiceHandler(t.getLooper());				
		Message msg = handler.obtainMessage();
		msg.sendToTarget();	
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(doCommand);
		super.onDestroy();
	}
	
	class StartServiceHandler extends Handler{
		public StartServiceHandler(Looper looper){
			super(looper);
		}
		public StartServiceHandler(){
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			startService(new Intent(SimoStartupView.this, SimoMateService.class));		
			getLooper().quit(); // its one message is handled
		}
		
	}
	
	/**
	 * Receive the broadcast command and start the main activity
	 * when the finish action arrives
	 */
	private class CommandReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("com.solbevia.service.action.Finish")) {
				Intent mainIntent = new Intent(SimoStartupView.this,SimoMate.class);
				if(SimoStartupView.this.tab != null){
					mainIntent.setType(tab);
				}
				startActivity(mainIntent);					
				// Finishing removes the startup screen from the back stack, and onDestroy then
				// unregisters this receiver.
				finish();
			}
		}		
	}
	
	private class ServiceStartup extends Thread{	
		@Override
		public void run() {
			try{
				startService(new Intent(SimoStartupView.this, SimoMateService.class));	
			}catch(Exception exe){
				exe.printStackTrace();
			}
			
		}
	}
		
}
