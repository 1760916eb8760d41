/*
 * Shows one SMS conversation thread and lets the user reply, forward, copy, delete or call from
 * it. onCreate reads a "thread_id" extra, resolves the contact and reads the conversation row for
 * its draft and unread flags, then loads the messages through startTask. startTask loads the
 * message cursor directly on the calling thread and hands it to onTaskComplete. Deletes and
 * mark-as-read run in TaskConversation, whose onPostExecute calls startTask again to reload the
 * list. CommandReceiver reacts to send and receive broadcasts by reloading the list, closing the
 * progress dialog or clearing the editor. The back key saves, updates or deletes the draft before
 * finishing.
 */
package com.solbevia.sms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solbevia.adapter.MessageListAdapter;
import com.solbevia.db.Tableinfo.converstion_table;
import com.solbevia.phone.ContactPhotoLoader;
import com.solbevia.phone.DialingCall;
import com.solbevia.phone.TelephoneActivity;
import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMate;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoTitle;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.PortManager;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 显示MessageList及该界面的功能类
 * 该类提供发送短信，删除短信，通话，复制短信，转发短信等功能。
 */
public class MessageList extends ListActivity {
	/**
	 * Action codes for startTask: LOAD is handled inline, while DELETE and MARK_HASREAD go through
	 * a TaskConversation.
	 */
	static final int DELETE_MESSAGE_ACTION = 1;
	static final int LOAD_MESSAGE_ACTION = 2;
	static final int MARK_HASREAD_MESSAGE_ACTION = 3;
	static final int COLUMN_SMS_LOCKED = 9;
	private ListView messagesListView = null;
	/**
	 * Shown by the send button and dismissed by CommandReceiver on the finish or disconnect
	 * broadcast.
	 */
	private ProgressDialog mypDialog; 
	private Context mContext;
	/**
	 * Display name for the title bar; falls back to the address when the contact lookup gives no
	 * name.
	 */
	public String receiver = null;
	public ContentResolver cr = null;
	private String address;
	private int thread_id;
	private EditText smsBody = null;
	public String draftBody = null;
	private boolean hasUnread = false;
	/**
	 * Read from the conversation row; on back it decides between updating and inserting a draft,
	 * and whether an emptied editor deletes the draft.
	 */
	private boolean hasDraft = false;
	private String[] threadidAndAddress;
	private Button sendButton;
	private SimoTitle mSimoTitle;
	private ContactPhotoLoader mContactPhotoLoader = null;
	private TextView mTextCounter;
	private SimoMateService mService;
	private PortManager mPortManager;
	private CommandReceiver doCommand;
	public static String staticID = null;// 全局ID
	/*
	 * 统计短信可用字数，和当前的字数
	 * 相关业务逻辑在onTextChanged()中进行实现
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		// Holds the code-unit count from the most recent calculateLength call.
		private int codeUnitCount = 0;
		boolean containsChinese = false; // 是否是中文
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onUserInteraction();// 用户活动响应，保持SIMO的工作状态
			// The platform returns {message count, code units used, code units left in the current
			// message, encoding}, where encoding 1 is the 7-bit alphabet.
			int[] params = SmsMessage.calculateLength(s, false);
			int msgCount = params[0]; // 短信数
			codeUnitCount = params[1]; // 字数
			int remainingInCurrentMessage = params[2]; // 剩余可用的字数
			int codeUnitSize = params[3]; // 状态(英文为1）

			// The length filter is replaced on every change, so the limit drops back to the
			// English maximum once the last non-7-bit character is removed.
			if (codeUnitSize != 1) { // 中文或混合
				containsChinese = true; // 是中文
				smsBody
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								SendSms.SMS_CONTAINS_CHINESE_MAX) }); // 设定最大长度
			} else { // 英文
				containsChinese = false; // 是英文
				smsBody
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								SendSms.SMS_ENGLISH_MAX) }); // 设定最大长度
			}
			// At the limit the counter is forced to read "0 / 7", whatever the platform computed.
			if (containsChinese && codeUnitCount >= SendSms.SMS_CONTAINS_CHINESE_MAX // 判断是否超过最大长度
					|| !containsChinese && codeUnitCount >= SendSms.SMS_ENGLISH_MAX) {
				ToastFactory.showToastById(MessageList.this, R.string.max_sms_len);
				msgCount = 7;
				remainingInCurrentMessage = 0;
			}
			// For example, 130 characters of 7-bit text fit in one 160-unit message, so
			// calculateLength gives 30 left and 1 message, and the counter shows "30 / 1".
			mTextCounter.setText((remainingInCurrentMessage) + " / " + msgCount); // 设置相关字数
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Undoes what onCreate set up; the photo loader is only created when a conversation row was
	 * found, hence its null check.
	 */
	protected void onDestroy() {
		if (doCommand != null) {
			unregisterReceiver(doCommand);
			doCommand = null;
		}
		if (smsBody != null) {
			smsBody.removeTextChangedListener(mTextEditorWatcher);
		}
		mSimoTitle.cancel();
		if(mContactPhotoLoader!=null){
			mContactPhotoLoader.stop();
		}
		super.onDestroy();
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Simo Title Add
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_view);
		mSimoTitle = new SimoTitle(this);
		getWidget();

		// The receiver is registered before the service check, so it exists even when the activity
		// finishes early; onDestroy unregisters it.
		wrapRegisterReceiver();
		mService = ((SimoApp) getApplicationContext()).getService();
		// Without a running service, none of the data loading or button wiring below takes place.
		if (mService != null) {
			mPortManager = ((SimoApp) getApplicationContext())
					.getPortManager();
			mContext = getBaseContext();

			cr = getContentResolver();

			// 获取thread_id及address
			if (getIntent().getStringExtra("thread_id") == null) {
				startActivity(new Intent(MessageList.this, SimoMate.class));
				MessageList.this.finish();
			} else {
				// The extra has the form "<id> <address>", for example "12 5551234", which gives
				// thread_id 12 and address "5551234". Removing it keeps the extra from being read
				// again later.
				threadidAndAddress = getIntent()
						.getStringExtra("thread_id").split(" ");
				getIntent().removeExtra("thread_id");
				thread_id = Integer.valueOf(threadidAndAddress[0]);
				Log.d("test","会话："+thread_id);
				address = threadidAndAddress[1];
				// 从联系人数据库获取名字
				String num = null;
				// Index 1 of the contact array is used as the stored number and index 2 as the
				// name.
				if (mPortManager.mPlatform
						.getContactByNumber(address) != null) {
					num = mPortManager.mPlatform
							.getContactByNumber(address)[1];
					receiver = mPortManager.mPlatform
							.getContactByNumber(address)[2];
				}
				// The contact's stored number replaces the incoming address unless it is null,
				// empty or "0".
				if (!(num == null) && !"".equals(num) && !"0".equals(num)) {
					address = num;
				}
				if ((receiver == null) || "".equals(receiver)) {
					receiver = address;
				}

				SimoMateService.mSimoDBAdapter
						.open();
				Cursor mCursor = SimoMateService.mSimoDBAdapter
						.getCoverstionByThreadid(thread_id);
				Log.d("test","mCursor.getCount()："+mCursor.getCount());
				// A conversation row is required; when there is none, the new-SMS notification is
				// refreshed and the screen closes.
				if (mCursor != null && mCursor.getCount() != 0) {
					mCursor.moveToFirst();
					// The snippet holds the draft text while a draft is pending. The cursor is closed
					// right after these reads.
					hasDraft = (mCursor.getInt(converstion_table.HAS_DRAFT_INDEX) == 1) ? true : false;
					draftBody = mCursor.getString(converstion_table.SNIPPET_INDEX);
					hasUnread = (mCursor.getInt(converstion_table.UNREAD_INDEX) == 1) ? true : false;
					mCursor.close();

					// The watcher is attached before the draft text is set, so the counter
					// reflects the loaded draft.
					smsBody.addTextChangedListener(mTextEditorWatcher);

					// 读入草稿或显示引导文
					if (hasDraft) {
						smsBody.setText(draftBody);
					} else {
						smsBody.setHint(getResources().getString(
								R.string.reply_initCon));
					}

					// 已读与未读信息加载
					if (hasUnread) {
						// The mark-read task reloads the list itself in onPostExecute, so only one
						// of the two calls is needed.
						startTask(MessageList.this,
								MARK_HASREAD_MESSAGE_ACTION, null);
						hasUnread = false;
					} else {
						startTask(MessageList.this, LOAD_MESSAGE_ACTION,
								null);
					}

					// 标题栏
					if (receiver.equals(address) || "".equals(address)) {
						((TextView) findViewById(R.id.from_bar_name))
								.setText(receiver);
					} else {
						((TextView) findViewById(R.id.from_bar_name))
								.setText(receiver + "<" + address + ">");
					}

					// 联系人图片
					ImageView receiverImage = (ImageView) findViewById(R.id.receiverImage);
					// Index 3 of this contact array is parsed as the photo id passed to the
					// loader.
					String[] mContact = mPortManager
							.getContactByNumber(address);
					mContactPhotoLoader = new ContactPhotoLoader(this,
							R.drawable.ic_menu_contact);
					mContactPhotoLoader.loadPhoto(receiverImage, Long
							.parseLong(mContact[3]));
					// 按键事件
					buttonEvent();

					// Moving focus to the counter keeps the text editor from taking focus when the
					// screen opens.
					mTextCounter.setFocusable(true);
					mTextCounter.setFocusableInTouchMode(true);
					mTextCounter.requestFocus();
				} else {
					mCursor.close();
					mService.updateNotifyNewSms();
					this.finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	/**
	 * Registered for six actions but acts on four; the Failed and CHARGEREQUEST broadcasts fall
	 * through without any effect.
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String smsState = intent.getAction();
			// Marking the thread read also reloads the list through
			// TaskConversation.onPostExecute.
			if (smsState.equals("com.solbevia.sms.action.Recevied")) { // 如果收到新短信
				startTask(MessageList.this, MARK_HASREAD_MESSAGE_ACTION,
						null);
				messagesListView.invalidate();
			} else if (smsState.equals("com.solbevia.sms.action.finish")
					|| smsState.equals("com.solbevia.gmate.DISCONNECT")) {
				// A finished send or a lost connection reloads the list and closes the sending
				// dialog opened by the send button.
				startTask(MessageList.this, LOAD_MESSAGE_ACTION, null);
				messagesListView.invalidate();
				if (mypDialog != null && mypDialog.isShowing())
					mypDialog.dismiss();
			} else if (smsState.equals("com.solbevia.sms.action.Success")) {
				// 短信发送成功
				smsBody.setText(""); // 清空文本框
			}
		}
	}

	/**
	 * One receiver instance is registered once per action, and the single unregisterReceiver call
	 * in onDestroy removes all of these registrations.
	 */
	private void wrapRegisterReceiver() {
		doCommand = new CommandReceiver();
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.sms.action.Recevied"));
		registerReceiver(doCommand, new IntentFilter("com.solbevia.sms.action.Failed"));
		registerReceiver(doCommand, new IntentFilter(
				"com.solbevia.sms.action.Success"));
		registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.CHARGEREQUEST"));
		registerReceiver(doCommand, new IntentFilter("com.solbevia.sms.action.finish"));
		registerReceiver(doCommand, new IntentFilter("com.solbevia.gmate.DISCONNECT"));

	}

	/**
	 * Needs setContentView to have run, because it looks views up in the inflated layout.
	 */
	private void getWidget() {
		smsBody = (EditText) findViewById(R.id.embedded_text_editor);
		messagesListView = getListView();
		mTextCounter = (TextView) findViewById(R.id.text_counter);
	}

	/**
	 * Wires a tap to offer the message's links, a long press to offer message actions, and the
	 * send button to send a reply.
	 */
	private void buttonEvent() {
		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					AlertDialog.Builder builder = null;
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						TextView smsContent = (TextView) view
								.findViewById(R.id.content_sms);
						builder = new AlertDialog.Builder(MessageList.this);
						builder.setTitle(getResources().getString(
								R.string.message_options));
						builder.setCancelable(true);
						// The link dialog appears only when the message text has URL spans; only
						// tel: and http links become choices, so spans of other kinds can leave
						// the list empty.
						URLSpan[] urls = smsContent.getUrls();
						if (urls.length != 0) {
							ArrayList<HashMap<String, Object>> choiceitems = new ArrayList<HashMap<String, Object>>();
							for (URLSpan url : urls) {
								String urlStr = url.getURL();
								HashMap<String, Object> choiceItem = new HashMap<String, Object>();
								if (urlStr.startsWith("tel:")) {
									choiceItem.put("choiceImage", R.drawable.current_dial);
									choiceItem.put("choiceType", "tel");
									choiceItem.put("choiceText", urlStr);
									choiceitems.add(choiceItem);
								} else if (urlStr.startsWith("http")) {
									choiceItem.put("choiceImage", R.drawable.website);
									choiceItem.put("choiceType", "web");
									choiceItem.put("choiceText", urlStr);
									choiceitems.add(choiceItem);
								}
							}
							ListView choiceList = new ListView(MessageList.this.getApplicationContext());
							SimpleAdapter choiceAdapter = new SimpleAdapter(MessageList.this,
									choiceitems, R.layout.smslist_choice_view, new String[] {
											"choiceImage", "choiceText", "choiceType" },
									new int[] { R.id.choice_image_id, R.id.choice_text,
											R.id.choice_type });
							choiceList.setAdapter(choiceAdapter);
							choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									String choiceText = ((TextView) view.findViewById(R.id.choice_text)).getText().toString();
									String choiceType = ((TextView) view.findViewById(R.id.choice_type)).getText().toString();
									if(choiceType.equals("tel")){
										Intent intent = new Intent(MessageList.this,TelephoneActivity.class);
										// The number is everything after the first colon, so
										// "tel:5551234" gives "5551234".
										intent.putExtra("address", choiceText.substring(choiceText.indexOf(":")+1,choiceText.length()));
										startActivity(intent);
										MessageList.this.finish();
									}else if(choiceType.equals("web")){
										Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(choiceText));
										startActivity(intent);
									}
								}
							});
							choiceList.setBackgroundResource(R.color.black);
							builder.setView(choiceList);
							builder.create().show();
						}
					}
				});

		messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					TextView bodyTextView;
					String bodyText;
					AlertDialog.Builder builder;

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// The order of these entries matches the indices in the switch below, so
						// both must change together.
						String[] items = new String[] {
								MessageList.this.getResources().getString(
										R.string.sms_forwarding),
								MessageList.this.getResources().getString(
										R.string.copy_text),
								MessageList.this.getResources().getString(
										R.string.delete_message),
								new StringBuilder(MessageList.this
										.getResources().getString(
												R.string.call_btn)).append(" ")
										.append(address).toString(),
								MessageList.this.getResources().getString(
										R.string.send_again),
								MessageList.this.getResources().getString(
										R.string.add_contact) };

						bodyTextView = (TextView) view
								.findViewById(R.id.content_sms);
						// A field in the row view holds the message id, which is passed as
						// deleteID.
						TextView smsid = (TextView) view
								.findViewById(R.id.smsid);
						bodyText = bodyTextView.getText().toString();
						builder = new AlertDialog.Builder(MessageList.this);
						builder.setTitle(getResources().getString(
								R.string.message_options));
						builder.setIcon(R.drawable.icon01);
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											Intent intentTranspond = new Intent(
													MessageList.this,
													SendSms.class);
											intentTranspond.putExtra("content",
													bodyText);
											startActivity(intentTranspond);
											break;
										case 1:
											ClipboardManager clipboard = (ClipboardManager) MessageList.this.getSystemService("clipboard");
											clipboard.setText(bodyText);
											break;
										case 2:
											// Deletion runs in the background; its onPostExecute
											// reloads the list or closes the screen.
											startTask(MessageList.this,DELETE_MESSAGE_ACTION,smsid.getText().toString());
											break;
										case 3:
											new DialingCall(MessageList.this).call(address);
											break;
										case 4:
											// "Send again" only refills the editor; the user still
											// has to press send.
											smsBody.setText(bodyText);
											break;
										case 5:
											// Opens the contacts insert-or-edit screen with this
											// thread's address prefilled as the phone.
											Intent it = new Intent(Intent.ACTION_INSERT_OR_EDIT);     
											   it.setType("vnd.android.cursor.item/contact");      
											   it.putExtra("phone", address);      
											   startActivity(it);
											break;
										default:
											break;
										}
									}
								}).create().show();
						// The long press is consumed, so no normal click follows on release.
						return true;
					}
				});

		sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mService.isGMateConnected()){
					String replycontent = smsBody.getText().toString();
					// When the first SIM slot reports type 2, a toast is shown instead of sending.
					if(mPortManager.mGMate.mSims[0].getType()==2){
						ToastFactory.showToastById(MessageList.this, R.string.imate_no_sim);
					}else{
						// The dialog can be cancelled without effect; it is closed by the finish
						// or disconnect broadcast, and the editor is cleared on the Success
						// broadcast.
						mypDialog=ProgressDialog.show(MessageList.this, null, mContext.getResources().getString(R.string.Totast_sendSms), true,true,new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                        }
	                    });
						mService.replySms(address, replycontent);
					}
				}else{
					ToastFactory.showToastById(MessageList.this, R.string.bt_losted);
				}
			}
		});
	}

	/**
	 * Opens the database on every call. LOAD runs on the calling thread, and any exception it
	 * throws leaves the current list unchanged; deleteID matters only for DELETE.
	 */
	public void startTask(MessageList activity, int action, String deleteID) {
		SimoMateService.mSimoDBAdapter.open();//打开数据库
		if(action == LOAD_MESSAGE_ACTION) {
			try {
				onTaskComplete(SimoMateService.mSimoDBAdapter.getMessagebyThreadid(thread_id));
			} catch (Exception e1) {
			}
		} else {
			TaskConversation mTaskConversation = new TaskConversation(action, deleteID);
			mTaskConversation.execute();
		}
	}

	/**
	 * Closes the old adapter's cursor before swapping in the new one, so each reload holds one
	 * open cursor; a null cursor leaves the list unchanged.
	 */
	private void onTaskComplete(Cursor cursor) {
		int mInitialSelection = -1;
		if (cursor != null) {
			if (messagesListView.getAdapter() != null) {
				((MessageListAdapter) messagesListView.getAdapter()).getCursor().close();
			}
			MessageListAdapter mCursorAdapter = new MessageListAdapter(MessageList.this, cursor);
			messagesListView.setAdapter(mCursorAdapter);
			if (mInitialSelection >= 0 && mInitialSelection < mCursorAdapter.getCount()) {
				setSelection(mInitialSelection);
				getListView().setFocusableInTouchMode(true);
			}
			// Selecting past the end scrolls the list to its newest, last message.
			messagesListView.setSelection(messagesListView.getCount());
		}
	}

	/**
	 * On back, non-empty text updates the existing draft or inserts a new one, and an emptied
	 * editor deletes an existing draft; the screen then finishes. Other keys go straight to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String replycontent;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			replycontent = smsBody.getText().toString();
			if (replycontent != null && !replycontent.equals("")) {
				SimoMateService.mSimoDBAdapter.open();
				if (hasDraft) {
					SimoMateService.mSimoDBAdapter.updateDraftByThread_id(thread_id,replycontent, System.currentTimeMillis());
				} else {
					SimoMateService.mSimoDBAdapter.insertDraftBythreadid(thread_id,address,replycontent,System.currentTimeMillis(),2,1);
				}
				ToastFactory.showToastById(this, R.string.draft_save_notify);
			} else if (hasDraft) {
				SimoMateService.mSimoDBAdapter.open();
				SimoMateService.mSimoDBAdapter.deleteDraftbyId(thread_id);
			}
			sendBroadcast(new Intent("com.solbevia.sms.action.MessageIsEmpty"));
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * doInBackground does the database write off the UI thread and always returns null; its
	 * outcome is passed to onPostExecute through isDeleted and isUpdate.
	 */
	private class TaskConversation extends AsyncTask<Void, Void, Cursor> {
		private int mAction;
		private String deleteId;
		private boolean isDeleted = false;
		private boolean isUpdate = false;
		public TaskConversation(int action, String deleteID) {
			this.mAction = action;
			this.deleteId = deleteID;
		}

		public Cursor doInBackground(Void... params) {
			Cursor cursor = null;
			if(mAction == DELETE_MESSAGE_ACTION) {
				try {
					// A non-numeric id throws, the exception is swallowed and isDeleted stays
					// false, so no toast or reload follows.
					isDeleted = SimoMateService.mSimoDBAdapter.deleteMessageById(Integer.valueOf(deleteId));
				} catch (Exception e) {
				}
			} else if(mAction == MARK_HASREAD_MESSAGE_ACTION) {
				try {
					isUpdate = SimoMateService.mSimoDBAdapter.updateMesssageHASReaded(thread_id);
				} catch (Exception e) {
				}
			}

			return cursor;
			}
		public void onPostExecute(Cursor cursor) {
			if (mAction == DELETE_MESSAGE_ACTION && isDeleted) {
				ToastFactory.showToastById(mContext, R.string.deleted_successfully);
				sendBroadcast(new Intent("com.solbevia.sms.action.MessageIsEmpty"));
						// When the deleted message was the only item and the editor is empty, the
						// conversation is left empty and the screen closes; otherwise the list is
						// reloaded.
						if (messagesListView.getCount() == 1 &&
								smsBody.getText().toString().equals("")) {
							MessageList.this.finish();
						} else {
							startTask(MessageList.this, LOAD_MESSAGE_ACTION, null);
							messagesListView.invalidate();
						}
				isDeleted = false;
			} else if(mAction == MARK_HASREAD_MESSAGE_ACTION && isUpdate) {
				startTask(MessageList.this, LOAD_MESSAGE_ACTION, null);
				messagesListView.invalidate();
				// After the unread messages are marked read, the new-SMS notification is refreshed
				// so it stops counting them.
				mService.updateNotifyNewSms();
				sendBroadcast(new Intent("com.solbevia.sms.action.MessageIsEmpty"));
				isUpdate = false;
			}
		}
	}

}
