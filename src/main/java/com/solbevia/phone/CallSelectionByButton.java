/*
 * Forwards to SimoStartupView with tab_call set as the intent type, then finishes itself at once,
 * so it never shows a screen of its own.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solbevia.simomate.SimoStartupView;

/**
 * @ClassName: CallSelectionByButton
 * @Description: 打开启动界面的通话页
 * 
 */
public class CallSelectionByButton extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent mIntent = new Intent(this,
				SimoStartupView.class);
		mIntent.setType("tab_call");
		startActivity(mIntent);
		finish();
	}
}
