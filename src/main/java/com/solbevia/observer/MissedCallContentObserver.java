/*
 * Reacts to call log changes by reading only the newest row, sorted by date descending. Incoming
 * and outgoing rows are only logged. A missed row whose NEW flag is 0 makes the service given at
 * construction run cancelMissedCallNotify. That service also supplies the content resolver.
 */
package com.solbevia.observer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.solbevia.simomate.SimoMateService;

public class MissedCallContentObserver extends ContentObserver
{
	private SimoMateService ctx;

	private static final String TAG = "MissedCallContentObserver";

	public MissedCallContentObserver(SimoMateService context, Handler handler)
	{
		super(handler);
		ctx = context;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		Cursor csr = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
						CallLog.Calls.NEW }, null, null, "date DESC");
		if (csr != null)
		{
			// An empty call log makes moveToFirst return false, so nothing is checked, but the
			// cursor is still closed.
			if (csr.moveToFirst())
			{
				int type = csr.getInt(csr
						.getColumnIndex(CallLog.Calls.TYPE));
				switch (type)
				{
				case CallLog.Calls.INCOMING_TYPE:// 来电
				{
					Log.v(TAG, "incoming type");
					break;
				}
				case CallLog.Calls.OUTGOING_TYPE:// 去电
				{
					Log.v(TAG, "outgoing type");
					break;
				}
				case CallLog.Calls.MISSED_TYPE:// 漏接
				{
					Log.v(TAG, "missed type");
					int newCall = csr.getInt(csr
							.getColumnIndex(CallLog.Calls.NEW));
					// NEW is 0 once the missed call has been acknowledged in the call log.
					if (newCall == 0)
					{
						Log.v(TAG, "you have a missed call");
						ctx.cancelMissedCallNotify();
					}
					break;
				}
				}
			}
			csr.close();
		}
	}

	@Override
	public boolean deliverSelfNotifications()
	{
		return super.deliverSelfNotifications();
	}
}
