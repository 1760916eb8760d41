/*
 * On every change to the URI it is registered for, calls cancelSmsNotify on the service given at
 * construction. The change itself is never inspected.
 */
package com.solbevia.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.solbevia.simomate.SimoMateService;

public class SmsContentObserver extends ContentObserver
{

	private SimoMateService ctx;

	private static final String TAG = "SmsContentObserver";

	public SmsContentObserver(SimoMateService context, Handler handler)
	{
		super(handler);
		ctx = context;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		ctx.cancelSmsNotify();
	}

	@Override
	public boolean deliverSelfNotifications()
	{
		return super.deliverSelfNotifications();
	}

}
