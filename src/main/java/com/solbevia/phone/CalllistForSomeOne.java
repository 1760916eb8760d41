/*
 * Shows the call history of one number. onCreate reads the number and name extras, fills the
 * header, loads a contact photo and wires the call, SMS and add-contact buttons. onResume loads
 * the rows from the app database through mSimoDBAdapter. CallLogsCursorAdapter draws each row with
 * its date, its duration from formatDuration and a type icon from the activity's drawables. If the
 * application has no service yet, the activity opens SimoStartupView and finishes instead.
 */
package com.solbevia.phone;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoStartupView;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.sms.SendSms;

public class CalllistForSomeOne extends ListActivity
{
	public static final int MENU_ITEM_DELETE_CALL = 1;
	public static final int MENU_ITEM_DELETE_ALL = 2;

	/**
	 * Both start as empty strings and are replaced by the intent extras in onCreate. When they are
	 * equal, the entry is treated as having no name.
	 */
	private String number = "";
	private String name = "";
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	private TextView viewCallName;
	private TextView viewCallNumber;
	private ImageView calllogImage;

	private SimoMateService mService;
	private SimoTitle mSimoTitle;
	/**
	 * Created on the first onResume and kept. Later resumes only swap its cursor.
	 */
	private CallLogsCursorAdapter mCallLogsCursorAdapter = null;
	private ContactPhotoLoader mContactPhotoLoader = null;


	@Override
	protected void onResume()
	{
		super.onResume();
	    // The header is rewritten on every resume, so a number equal to its name shows the no_name
	    // string instead of the number twice.
	    viewCallName.setText(number.equals(name) ? getString(R.string.no_name) : name);
	    viewCallNumber.setText(number);
        try{
            SimoMateService.mSimoDBAdapter.open();
            // Rows come from the app's own database through SimoMateService's static adapter, not
            // from the system call log, and are ordered by the date column.
            Cursor cursor = SimoMateService.mSimoDBAdapter.getCursorCalllogByNumber(number,"date");
            if (mCallLogsCursorAdapter == null)
            {
                mCallLogsCursorAdapter = new CallLogsCursorAdapter(this, cursor);
                setListAdapter(mCallLogsCursorAdapter);
            }
            else
            {
                // changeCursor closes the previous cursor, so repeated resumes do not leave one
                // open per visit.
                mCallLogsCursorAdapter.changeCursor(cursor);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // The custom title feature must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.calllist_forone);

		mSimoTitle = new SimoTitle(this);
		mService = ((SimoApp) getApplicationContext()).getService();
		if (mService == null)
		{
			// getContactByNumber below needs the service, so without one the user is sent to the
			// startup view and this screen closes.
			Intent mIntent = new Intent(this, SimoStartupView.class);
			startActivity(mIntent);
			finish();
		}
		else
		{
			drawableIncoming = getResources().getDrawable(
					R.drawable.ic_call_log_list_incoming_call);
			drawableOutgoing = getResources().getDrawable(
					R.drawable.ic_call_log_list_outgoing_call);
			drawableMissed = getResources().getDrawable(
					R.drawable.ic_call_log_list_missed_call);

			Intent in = getIntent();
			number = in.getStringExtra("number");
			name = in.getStringExtra("name");
			viewCallName = (TextView) findViewById(R.id.calllogName);
			viewCallNumber = (TextView) findViewById(R.id.calllogNumber);
			calllogImage = (ImageView) findViewById(R.id.calllogImage);

			mContactPhotoLoader = new ContactPhotoLoader(this,
					R.drawable.ic_menu_contact);
			// The photo id is the fourth element of the array returned by getContactByNumber,
			// parsed as a long.
			mContactPhotoLoader.loadPhoto(calllogImage, Long
					.parseLong(mService.getContactByNumber(number)[3]));

			if (number.equals(name))
			{
				viewCallName.setText(getResources().getString(R.string.no_name));
				viewCallNumber.setText(number);
			}
			else
			{
				viewCallName.setText(name);
				viewCallNumber.setText(number);
			}

			Button callBtn = (Button) findViewById(R.id.call);
			Button send_sms = (Button) findViewById(R.id.send_message);
			Button add_contact = (Button) findViewById(R.id.add_contact);
			
            add_contact.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// Opens the system insert-or-edit contact screen with the number prefilled in
					// the phone extra.
					Intent it = new Intent("android.intent.action.INSERT_OR_EDIT");
					it.setType("vnd.android.cursor.item/contact");
					it.putExtra("phone", number);
					startActivity(it);
				}});
			
            send_sms.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Intent it = new Intent(CalllistForSomeOne.this, SendSms.class);
                    String smsNumber;
                    // With a name, the recipient is passed as name<number>, for example Ann<555>.
                    // Without one, it is just the number.
                    if(number.equals(name)){
                        smsNumber = number;
                    }else{
                        smsNumber = name + "<" + number + ">";
                    }
                    it.putExtra("smsphone", smsNumber);
                    startActivity(it);
                }});
			
			callBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					DialingCall mDialingCall = new DialingCall(CalllistForSomeOne.this);
					mDialingCall.call(number);
				}
			});

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The adapter exists only after onResume has run, so it is null when the activity finished
		// early in onCreate.
		if (mCallLogsCursorAdapter!=null&&mCallLogsCursorAdapter.getCursor() != null)
			mCallLogsCursorAdapter.getCursor().close();

		mSimoTitle.cancel();

		if (mContactPhotoLoader != null)
		{
			mContactPhotoLoader.stop();
		}
	}

	/**
	 * Splits the seconds into whole minutes and a remainder, then joins them with the localized
	 * minute and second strings. For example, 125 gives 2 minutes 5 seconds, and 45 gives 0
	 * minutes 45 seconds.
	 */
	private String formatDuration(long seconds)
	{
		long min = 0;
		if (seconds >= 60)
		{
			min = seconds / 60;
			seconds = seconds - 60 * min;
		}

		String str_min = String.valueOf(min);
		String str_seconds = String.valueOf(seconds);
		String str = str_min + " " + getResources().getString(R.string.minute)
				+ " " + str_seconds + " "
				+ getResources().getString(R.string.second);

		return str;
	}

	/**
	 * Holds a row's child views. It is built once in newView and stored as the view tag, so
	 * bindView does not call findViewById again.
	 */
	public static final class RecentCallsListItemViews
	{
		TextView labelView;
		TextView line1View;
		TextView durationView;
		ImageView iconView;
		TextView numberView;
	}

	class CallLogsCursorAdapter extends ResourceCursorAdapter implements
			View.OnClickListener
	{
		public CallLogsCursorAdapter(Context context, Cursor c)
		{
			super(context, R.layout.calls_datail_list_item, c);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The tag is always present, because every row view is created by newView below.
			RecentCallsListItemViews tagView = (RecentCallsListItemViews) view
					.getTag();

			// column indices: 4 = date, 8 = call type, 5 = duration
			long date = cursor.getLong(4);
			int type = cursor.getInt(8);
			long duration = cursor
					.getLong(5);

			// Every row shows the activity's number, not a value from the cursor. An empty number
			// shows the unknown string.
			if ("".equals(number))
			{
				tagView.numberView.setText(R.string.unknown);
			}
			else
			{
				tagView.numberView.setText(number);
			}

			int flags = DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_YEAR
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL;

			CharSequence dateClause = DateUtils.formatDateRange(context, date,
					date, flags);

			flags = DateUtils.FORMAT_ABBREV_RELATIVE;

			DateUtils.getRelativeTimeSpanString(date, System
					.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags);

			tagView.line1View.setText(dateClause);

			// The duration is written into the view with id date and made visible on every bind.
			tagView.durationView.setVisibility(View.VISIBLE);
			tagView.durationView.setText(formatDuration(duration));

			// Only these three types set an icon. Any other type value leaves the icon view as it
			// was.
			switch (type)
			{
			case Calls.OUTGOING_TYPE:
				tagView.iconView.setImageDrawable(drawableOutgoing);
				break;
			case Calls.INCOMING_TYPE:
				tagView.iconView.setImageDrawable(drawableIncoming);
				break;
			case Calls.MISSED_TYPE:
				tagView.iconView.setImageDrawable(drawableMissed);
				break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = super.newView(context, cursor, parent);

			RecentCallsListItemViews tagView = new RecentCallsListItemViews();

			tagView.line1View = (TextView) view.findViewById(R.id.line1);
			tagView.numberView = (TextView) view.findViewById(R.id.number);
			tagView.durationView = (TextView) view.findViewById(R.id.date);
			tagView.iconView = (ImageView) view.findViewById(R.id.call_type_icon);

			view.setTag(tagView);

			return view;
		}

		@Override
		public void onClick(View arg0)
		{

		}
	}
}
