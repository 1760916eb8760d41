/*
 * Watches whatever content URI it is registered for, and on every change empties the contactInfo
 * collection held by the service. The service comes from the application object once, when the
 * observer is built.
 */
package com.solbevia.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;

public class ContactObserver extends ContentObserver
{
	private SimoMateService mService;

	public ContactObserver(Context context, Handler handler)
	{
		super(handler);
		this.mService = ((SimoApp) context.getApplicationContext())
				.getService();
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
		mService.contactInfo.clear();
	}

	@Override
	public boolean deliverSelfNotifications()
	{
		return super.deliverSelfNotifications();
	}

}
