/*
 * Shows the list of SMS conversations stored in the app's database, with a "new message" row as
 * header at position 0. Loads run one at a time in a background AsyncTask. onTaskComplete hands
 * each cursor to an SmsAdapter, creating the adapter on the first load and swapping the cursor
 * after that. The four registered broadcasts and both delete dialogs reload the list through
 * startTask. The contact photo loader follows the lifecycle: resumed in onResume, paused in
 * onStop, stopped in onDestroy.
 */
package com.solbevia.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbevia.adapter.SmsAdapter;
import com.solbevia.phone.ContactPhotoLoader;
import com.solbevia.phone.DialingCall;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.ToastFactory;

public class SimoSms extends ListActivity{

	/**
	 * A value of -1 means no row to restore; onTaskComplete scrolls only when the value lies
	 * between 0 and the adapter's count minus one.
	 */
	protected int mInitialSelection = -1;
	private View new_message_head;
	private CommandReceiver doCommand;
	private SimoMateService mService;
	/**
	 * Broadcast action registered in onCreate; receiving it reloads the conversation list.
	 */
	final public static String NOTIFY_SMS_UPDATE = "com.solbevia.sms.action.MessageIsEmpty";

	private ListView sms_list_view;
	/**
	 * Non-null while a load is in flight; startTask ignores requests while it is set, and
	 * onTaskComplete clears it.
	 */
	private TaskConversation mTaskConversation;
	private SmsAdapter mCursorAdapter = null;
	private ContactPhotoLoader mContactPhotoLoader = null;

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mContactPhotoLoader.resume();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
		mContactPhotoLoader.pause();
	}

	@Override
	protected void onDestroy() {
		// One call unregisters the receiver for all four filters it was registered with in
		// onCreate.
		unregisterReceiver(doCommand);
		// Closes the cursor the adapter currently holds, since nothing else releases the last
		// loaded cursor.
		if (mCursorAdapter != null && mCursorAdapter.getCursor() != null)
			mCursorAdapter.getCursor().close();
		// A load still running hands its cursor to onCancelled, which closes it.
		if (mTaskConversation != null)
			mTaskConversation.cancel(false);
		mContactPhotoLoader.stop();
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_smslist);

		mService = ((SimoApp) getApplicationContext()).getService();

		doCommand = new CommandReceiver();
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.sms.action.Recevied"));
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.sms.action.Failed"));
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.sms.action.Success"));
		registerReceiver(doCommand, new IntentFilter(
				SimoSms.NOTIFY_SMS_UPDATE));
		
		/* 联系人加载器 */
		mContactPhotoLoader = new ContactPhotoLoader(SimoSms.this, R.drawable.ic_menu_contact);

		sms_list_view = getListView();

		// The header is added before any adapter is set, so it takes position 0, which both click
		// listeners treat as the "new message" row.
		new_message_head = LayoutInflater.from(SimoSms.this).inflate(R.layout.new_message_view, null);
		sms_list_view.addHeaderView(new_message_head);

		// Action 2 queries all conversations; the adapter is only created when this load finishes.
		startTask(SimoSms.this, 2, null);

		sms_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

				if (position != 0) {	//点击的不是“新短信”这一项

					// The hidden thread_id text holds the thread id and the number joined by a
					// space, e.g. "12 100"; MessageList receives the whole string.
					TextView thread_id_view = (TextView) view.findViewById(R.id.thread_id);
					String threadIdAndNumber = thread_id_view.getText().toString();

					ImageView image_unread_view = (ImageView) view.findViewById(R.id.image_unread);
					Intent intent = new Intent(SimoSms.this, MessageList.class);
					intent.putExtra("thread_id", threadIdAndNumber);
					// Hides the unread marker on this row at once, without waiting for a reload.
					image_unread_view.setVisibility(View.GONE);
					startActivity(intent);
				} else {
					startActivity(new Intent(SimoSms.this, SendSms.class));
				}

			}

		});

		// Long click shows the options for a conversation
		sms_list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {

				if (position != 0) {	//点击的不是“新短信”这一项
					
					TextView thread_id_view = (TextView) view.findViewById(R.id.thread_id);
					final String threadIdAndNumber = thread_id_view.getText().toString();

					// The thread_id text must contain a space, or index 1 does not exist and the
					// split throws.
					final String number = threadIdAndNumber.split(" ")[1];

					AlertDialog.Builder builder;
					final AlertDialog alertDialog;
					builder = new AlertDialog.Builder(SimoSms.this);
					builder.setTitle(number);
					
					// The order of this array fixes the switch indices below: 0 view, 1 call, 2
					// delete, 3 add contact, 4 delete all.
					final String items[] = { getResources().getString(R.string.view_thread), getResources().getString(R.string.call_btn) + " " + number, getResources().getString(R.string.delete),
							getResources().getString(R.string.add_contact), getResources().getString(R.string.delete_all_thread) };
					builder.setItems(items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case 3: {
								// Opens the contact insert-or-edit screen with the number
								// prefilled under the "phone" extra.
								Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
								intent.setType("vnd.android.cursor.item/contact");
								intent.putExtra("phone", number);
								startActivity(intent);
								break;
							}

							case 2: {
								Dialog delete_thread_warn_dialog = new AlertDialog.Builder(SimoSms.this)
										.setIcon(R.drawable.ic_list_alert_sms_failed)
										.setTitle(getResources().getString(R.string.delete))
										.setMessage(getResources().getString(R.string.delete_thread_warn))
										.setPositiveButton(getResources().getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {

														// Index 0 is parsed as the integer thread id. The
														// delete runs here on the UI thread rather than
														// through action 1. The new-SMS notification is then
														// refreshed and the list reloaded.
														String[] thraed_address = threadIdAndNumber.split(" ");
														SimoMateService.mSimoDBAdapter.open();
														SimoMateService.mSimoDBAdapter.deleteConversionById(Integer.valueOf(thraed_address[0]));
														mService.updateNotifyNewSms();
														startTask(SimoSms.this, 2, null);

													}
												}).setNeutralButton(getResources().getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														/* User clicked cancel */
													}
												}).create();
								delete_thread_warn_dialog.show();
								break;
							}

							case 1: {
								new DialingCall(SimoSms.this).call(number);
								break;
							}

							case 0: {
								ImageView image_unread_view = (ImageView) view.findViewById(R.id.image_unread);
								Intent intent = new Intent(SimoSms.this, MessageList.class);
								intent.putExtra("thread_id", threadIdAndNumber);
								image_unread_view.setVisibility(View.GONE);
								startActivity(intent);
								break;
							}

							case 4: {
								Dialog delete_all_thread_warn_dialog = new AlertDialog.Builder(SimoSms.this)
										.setIcon(R.drawable.ic_list_alert_sms_failed)
										.setTitle(getResources().getString(R.string.delete_all_thread))
										.setMessage(getResources().getString(R.string.delete_all_thread_warn))
										.setPositiveButton(getResources().getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {

														SimoMateService.mSimoDBAdapter.open();
														// Removes every conversation. The SMS notification
														// is then cancelled and the list reloaded.
														SimoMateService.mSimoDBAdapter.deleteAllCoversion();

														mService.cancelSmsNotify();
														startTask(SimoSms.this, 2, null);

													}
												}).setNeutralButton(getResources().getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														/* User clicked cancel */
													}
												}).create();
								delete_all_thread_warn_dialog.show();
								break;
							}
							default:
								break;
							}
						}
					});

					alertDialog = builder.create();
					alertDialog.show();
				}
				// Returning true consumes the long click, so the short-click handler does not also
				// fire, even for the header row.
				return true;
			}
		});
	}

	/**
	 * Synchronized so that two callers cannot both see a null task. A request that arrives during
	 * a load is dropped, not queued.
	 */
	public synchronized void startTask(SimoSms activity, int action, String id) {

		if (mTaskConversation != null)
			return;

		mTaskConversation = new TaskConversation(activity, action, id);
	    mTaskConversation.execute();
	}

	/**
	 * A null cursor, from a failed query or a delete action, leaves the adapter unchanged but
	 * still frees the task slot.
	 */
	private void onTaskComplete(Cursor cursor) {

		if (cursor != null) {

			if (mCursorAdapter == null) {
				mCursorAdapter = new SmsAdapter(SimoSms.this, cursor, mContactPhotoLoader);
				sms_list_view.setAdapter(mCursorAdapter);
			} else {
				mCursorAdapter.changeCursor(cursor);
			}

			if (mInitialSelection >= 0 && mInitialSelection < mCursorAdapter.getCount()) {

				setSelection(mInitialSelection);
				getListView().setFocusableInTouchMode(true);
			}
		}

		// Clearing the slot lets the next startTask call begin a new load.
		mTaskConversation = null;
	}

	private class TaskConversation extends AsyncTask<Void, Void, Cursor> {

		private SimoSms mActivity;
		/**
		 * Set on the background thread and read in onPostExecute, which runs after doInBackground
		 * has finished.
		 */
		private boolean isDeleted = false;
		private int mAction;
		private String deleteId;

		public TaskConversation(SimoSms activity, int action, String id) {
			mActivity = activity;
			mAction = action;
			deleteId = id;
		}

		@Override
		public Cursor doInBackground(Void... params) {

			Cursor cursor = null;
			// The database is opened before either action runs.
			SimoMateService.mSimoDBAdapter.open();

			// Action 2 queries the conversation table, passing the "date" column; any exception is
			// swallowed and leaves the cursor null.
			if (mAction == 2) {
				try {
					cursor = SimoMateService.mSimoDBAdapter.getAllCoverstion("simo_message_conversition", "date");
				} catch (Exception e) {
				}

			} else if (mAction == 1) {

				// Action 1 deletes the given thread when deleteId is set and all threads
				// otherwise; it always returns a null cursor.
				try {
					if (deleteId != null)
						isDeleted = SimoMateService.mSimoDBAdapter.deleteConversionById(Integer.valueOf(deleteId));
					else
						isDeleted = SimoMateService.mSimoDBAdapter.deleteAllCoversion();
				} catch (Exception e) {
				}
			}
			return cursor;
		}

		@Override
		public void onPostExecute(Cursor cursor) {

			// After a successful delete, a reload is requested and a toast confirms the delete;
			// every other case passes the cursor to onTaskComplete.
			if (mAction == 1 && isDeleted) {
				startTask(SimoSms.this, 2, null);
				ToastFactory.showToastById(getBaseContext(), R.string.deleted_successfully);
				isDeleted = false;
			} else {
				mActivity.onTaskComplete(cursor);
			}
		}

		/**
		 * After cancel(false) a running doInBackground still finishes, and its cursor arrives here
		 * instead of onPostExecute, so it is closed here.
		 */
		@Override
		public void onCancelled(Cursor cursor) {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Each of the four registered actions leads to the same full reload of the list.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String smsState = intent.getAction();
			if (smsState.equals("com.solbevia.sms.action.Recevied")) {
				startTask(SimoSms.this, 2, null);
			} else if (smsState.equals("com.solbevia.sms.action.Success")) {
				startTask(SimoSms.this, 2, null);
			} else if (smsState.equals("com.solbevia.sms.action.Failed")) {
				startTask(SimoSms.this, 2, null);
			}else if (smsState.equals(SimoSms.NOTIFY_SMS_UPDATE)) {
				startTask(SimoSms.this, 2, null);
			}
		}
	}

}
