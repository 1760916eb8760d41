/*
 * Drives the dialer tab: a number field fed by the app's own keypad, a contact list narrowed as
 * digits are typed, and a switch between a dial view and an in-call view. startQueryContacts loads
 * contacts asynchronously into mList. DigitFormatter then filters mList through matchResult on
 * each edit and hands the result to a fresh ListAdapter. onResume and the CommandReceiver
 * broadcasts read the port manager's two call slots to choose between haveOneCall and haveNoCall,
 * while showDialFace returns to dialing. Several fields are public or static so they can be
 * reached without an instance, and setNumberValue works only after get_widget has set numberInput.
 */
package com.solbevia.phone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.solbevia.simomate.R;
import com.solbevia.simomate.SimoApp;
import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoStartupView;
import com.solbevia.simomate.ToastFactory;
import com.solbevia.stack.port.Call;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stack.util.Compatibility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own scroll and item-click listener; onQueryComplete attaches both to
 * mPersonList once contact data arrives.
 */
public class TelephoneActivity extends Activity implements OnScrollListener,
		OnItemClickListener {
	private static final String TAG = "TelephoneActivity";

	/**
	 * Keys of the ContentValues built per contact in onQueryComplete; NAMEZH holds the lowercased
	 * sort text with ideographs and spaces removed, and SORT_KEY holds the provider sort key or,
	 * before Froyo, the display name.
	 */
	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String NAMEZH = "nameZH";

	private static final String SORT_KEY = "sort_key";

	private static final String PHOTO_ID = "photo_id";

	/** 拨号盘显示状态 **/
	private boolean dialPadShown = false;

	/** 添加通话按钮 **/
	private View addCall;

	/** 有通话时返回的通话按钮 **/
	private View backCalling;

	/** 有通话详情界面 **/
	private View haveOneCall;

	/** 没通话详情界面 **/
	private View haveNoCall;

	/** 添加通话状态 **/
	public static boolean add_call = false;

	/**
	 * 呼出电话UI添加联系人按钮
	 */
	private ImageView addNumToContact;

	/**
	 * 拨号按钮
	 */
	private Button call_imagebtn;

	/**
	 * 数字删除键
	 */
	private Button deletebtn;

	/**
	 * 显示软键盘按钮
	 */
	private Button showVirtualKeyboard;

	protected int mInitialSelection = -1;

	/**
	 * 头像管理器
	 */
	private ContactPhotoLoader mContactPhotoLoader = null;

	/**
	 * 显示电话簿中的人信息
	 */
	private ListView mPersonList = null;

	/**
	 * 当前活动所要显示的数字
	 */
	private static EditText numberInput = null;

	/**
	 * 导入电话号码面板
	 */
	private View importPanel;

	/**
	 * 虚拟键盘类
	 */
	private VirtualKeyboard mVirtualKeyboard;

	/**
	 * 电话簿的数据{"name", "number"}
	 */
	private List<ContentValues> mList;

	/**
	 * 首字母
	 */
	private TextView txtOverlay;

	/**
	 * 首字母悬浮窗的窗口管理器
	 */
	private WindowManager windowManager;

	/**
	 * Replaced by a new ListAdapter on each filter pass, never updated in place.
	 */
	private BaseAdapter mAdapter;

	private PortManager mPortManager;

	private SimoMateService mService;

	/**
	 * Every outgoing dial goes through this, from the call button and from the CALL key.
	 */
	private DialingCall mDialingCall;

	/**
	 * One receiver registered under four action filters in onCreate; it is only created when the
	 * service exists, which is why onDestroy checks it for null before unregistering.
	 */
	private CommandReceiver doCommand;

	/**
	 * 异步查询联系人
	 */
	private AsyncQueryHandler asyncQuery;

	/** 来电拒接状态 **/
	public static boolean isAnswerRefused = false;

	/**
	 * Posted to handler after every scroll event to hide txtOverlay.
	 */
	private HideOverlayTask hideOverlayTask;

	/**
	 * Gates the letter overlay: only a touch on the list sets it, while back, resume, pause, item
	 * clicks and showDialFace clear it, so scrolls not started by touch show no letter.
	 */
	private static boolean shouldShowOverlay = false;

	/**
	 * Set by startQueryContacts before each query and read by onQueryComplete to decide which rows
	 * to keep.
	 */
	private String filterText;

	/** 来电拒绝的callId **/
	public static int refusedCallId = 0;

	/** 窗口处理器 **/
	public static Handler handler;

	/** 拨打失败更新UI **/
	public static final int MSG_PHONE_DIALING_FAILED = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_telphoneui);
		// These refusal flags are static and outlive instances, so each new instance starts with
		// them cleared.
		isAnswerRefused = false;
		refusedCallId = 0;
		mPortManager = ((SimoApp) getApplicationContext()).getPortManager();
		mService = ((SimoApp) getApplicationContext()).getService();

		get_widget();

		// Without the service the activity forwards to the startup view with type "tab_call" and
		// finishes; none of the receivers, helpers or listeners below are created, so onStop and
		// onDestroy test them for null.
		if (mService == null) {
			final Intent mIntent = new Intent(this, SimoStartupView.class);
			mIntent.setType("tab_call");
			startActivity(mIntent);
			finish();
		} else {

			doCommand = new CommandReceiver();

			registerReceiver(doCommand, new IntentFilter(
					"com.solbevia.phone.action.HANDUP"));
			registerReceiver(doCommand, new IntentFilter(
					"com.solbevia.gmate.DISCONNECT"));
			registerReceiver(doCommand, new IntentFilter(
					"com.solbevia.phone.action.DIALING_FAILED"));
			registerReceiver(doCommand, new IntentFilter(
					"com.solbevia.phone.action.PHONE_USSD"));
			mContactPhotoLoader = new ContactPhotoLoader(this,
					R.drawable.ic_menu_contact);
			mDialingCall = new DialingCall(this);
			mVirtualKeyboard = new VirtualKeyboard(this);
			// Input type 0 sets no text class, which keeps the system soft keyboard closed; digits
			// arrive from the app's keypad, the delete button and setNumberValue.
			numberInput.setInputType(0);
			// 格式
			DigitFormatter digitFormatter = new DigitFormatter();
			// Every change to the field, formatted by the watcher, triggers a contact filter pass
			// in afterTextChanged.
			numberInput.addTextChangedListener(digitFormatter);

			Intent i = getIntent();

			// An "address" extra prefills the field, and through the watcher that also filters the
			// list.
			String address = i.getStringExtra("address");
			if (address != null && !"".equals(address))
				numberInput.append(address);

			mPersonList = (ListView) findViewById(R.id.list);
			asyncQuery = new ContactsQueryHandler(getContentResolver());

			// handler is static and recreated on each onCreate; besides dial-failure messages it
			// also runs the HideOverlayTask timers posted by onScroll.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_PHONE_DIALING_FAILED:
						showDialFace();
						break;

					default:
						break;
					}
					super.handleMessage(msg);
				}
			};

			// 触摸列表后允许显示首字母
			mPersonList.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					shouldShowOverlay = true;
					// Returning false leaves the touch to the list, so scrolling still works.
					return false;
				}
			});

			initOverlay();
			changeFastScrollerDrawable(mPersonList);

			hideOverlayTask = new HideOverlayTask();

			// Listeners are bound last, after mVirtualKeyboard and mDialingCall exist, because the
			// handlers call them.
			buttonEvent();
		}
	}

	private void get_widget() {
		deletebtn = (Button) findViewById(R.id.deleteNumber);
		// The stub is inflated at once, so the pad exists but stays hidden until the number field
		// or the pad toggle shows it.
		importPanel = ((ViewStub) findViewById(R.id.stub_import)).inflate();
		importPanel.setVisibility(View.GONE);
		call_imagebtn = (Button) findViewById(R.id.dial_action_calling);
		showVirtualKeyboard = (Button) findViewById(R.id.showVirtualKeyboard);
		backCalling = findViewById(R.id.wight1);
		addCall = findViewById(R.id.wight2);
		haveOneCall = findViewById(R.id.have_calling);
		haveNoCall = findViewById(R.id.content);
		numberInput = (EditText) findViewById(R.id.number);
		addNumToContact = (ImageView) findViewById(R.id.add_num_to_cantacts);
	}

	private void buttonEvent() {
		// ------------- 有一通电话界面事件 开始-------------------//
		// 返回通话
		backCalling.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SimoCall.add_another_phone = false;
				// A ringing slot takes priority and opens the answer screen. Otherwise the call
				// screen opens only while the port manager still counts a call; with none, the
				// user is told the call ended and the dial view returns.
				if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_RINGING
						|| mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_RINGING) {
					Intent intent = new Intent(TelephoneActivity.this,
							SimoAnswer.class);
					startActivity(intent);
				} else {
					if (mPortManager.getCurrentCallsCount() == 0) {
						ToastFactory.showToastById(TelephoneActivity.this,
								R.string.call_has_ended);
						TelephoneActivity.this.showDialFace();
					} else {
						Intent intent = new Intent(TelephoneActivity.this,
								SimoCall.class);
						startActivity(intent);
					}
				}
			}
		});
		// 添加通话
		addCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialFace();
			}
		});
		// 显示隐藏拨号键盘
		showVirtualKeyboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wherever this class changes dialPadShown, it also sets the toggle background, so
				// the button image matches the pad's visibility.
				if (dialPadShown) {// 正在显示
					importPanel.setVisibility(View.GONE); // 隐藏拨号盘
					showVirtualKeyboard
							.setBackgroundResource(R.drawable.dialpad_close);
					dialPadShown = false;
				} else {
					importPanel.setVisibility(View.VISIBLE); // 显示拨号盘
					showVirtualKeyboard
							.setBackgroundResource(R.drawable.dialpad_open);
					mVirtualKeyboard.initVirtualKeyboard();
					dialPadShown = true;
				}
			}
		});
		// -------------- 有一通电话界事件结束--------------------//

		// ---------------电话拨号面板显示事件 BEGIN -------------//
		numberInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				importPanel.setVisibility(View.VISIBLE); // 显示拨号盘
				showVirtualKeyboard
						.setBackgroundResource(R.drawable.dialpad_open);
				mVirtualKeyboard.initVirtualKeyboard();
				dialPadShown = true;
			}
		});
		addNumToContact.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String callnum = numberInput.getText().toString();
				// Only a non-empty number opens the contact insert-or-edit screen, with the
				// "phone" extra prefilling it.
				if (callnum != null && callnum.length() >= 1) {
					Intent it = new Intent(
							"android.intent.action.INSERT_OR_EDIT");
					it.setType("vnd.android.cursor.item/contact");
					it.putExtra("phone", callnum);
					startActivity(it);
				}
			}
		});
		deletebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Removes the one character before the cursor; at position 0 there is none, so
				// nothing happens. Example: "1234" with the cursor at 3 becomes "124".
				int pos = numberInput.getSelectionStart();
				if (pos > 0)
					numberInput.getText().delete(pos - 1, pos);
			}
		});
		deletebtn.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Long press deletes everything before the cursor and keeps what follows it;
				// returning true stops the plain click from firing as well.
				int pos = numberInput.getSelectionStart();
				numberInput.getText().delete(0, pos);
				return true;
			}
		});
		// 拨号按钮
		call_imagebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String callnum = numberInput.getText().toString();
				// An empty field is first refilled with the stored last_call_number and the cursor
				// is put at its end, so a second press dials that number.
				if (callnum == null || "".equals(callnum)) {
					numberInput.setText(SimoMateService.mpreference.getString(
							"last_call_number", ""));
					numberInput.setSelection(numberInput.getText().length());
				} else {
					mDialingCall.call(callnum);
				}
			}
		});
		// ----------------电话拨号面板事件 END ---------------------- //
	}

	public static void setNumberValue(String keyNumber) {
		// Inserts at the cursor rather than appending, so keypad digits land where the user placed
		// the cursor.
		int pos = numberInput.getSelectionStart();
		numberInput.getText().insert(pos, keyNumber);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			shouldShowOverlay = false;
			// Back unwinds one layer per press: first it hides the pad, then it clears a non-empty
			// number. Only when neither applies does it fall through to the default handling.
			if (dialPadShown) {
				importPanel.setVisibility(View.GONE); // 隐藏拨号盘
				showVirtualKeyboard
						.setBackgroundResource(R.drawable.dialpad_close);
				dialPadShown = false;
				consumed = true;
			} else if (!"".equals(numberInput.getText().toString())) {
				numberInput.setText("");
				consumed = true;
			}
			break;
		case KeyEvent.KEYCODE_CALL:
			// The CALL key dials whatever is typed, without the empty-field refill the call button
			// performs.
			String callnum = numberInput.getText().toString();
			mDialingCall.call(callnum);
			consumed = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			// A long press of MENU is swallowed, while a short press reaches the default handling.
			if (event.isLongPress()) {
				consumed = true;
			}
			break;
		}
		if (consumed)
			return consumed;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Photo loading pauses while the activity is hidden and resumes in onResume.
		if (mContactPhotoLoader != null)
			mContactPhotoLoader.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (doCommand != null) {
			unregisterReceiver(doCommand);
			doCommand = null;
		}
		if (mContactPhotoLoader != null) {
			mContactPhotoLoader.stop();
		}
		if (txtOverlay != null) {// 去除首字母Toast
			txtOverlay.setVisibility(View.INVISIBLE);
		}
		// A view added through WindowManager stays attached until it is removed, so the overlay
		// window is taken out here.
		if (windowManager != null) {
			windowManager.removeView(txtOverlay);
		}
		mList = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		shouldShowOverlay = false;
		// 加载联系人
		startQueryContacts("");
		// With the device connected, the in-call view is shown while a slot is still busy, unless
		// add_call asks for the dial view.
		if (mService.isGMateConnected()) {
			if (isAnswerRefused) {
				int callId;
				// refusedCallId names the refused slot, so the other slot is checked: a refusal on
				// slot 0 checks slot 1, and any other value checks slot 0.
				if (refusedCallId == 0) {
					callId = 1;
				} else {
					callId = 0;
				}
				if (mPortManager.mGMate.mCalls[callId].getStatus() != Call.CALL_STATUS_IDLE) {
					if (add_call) {
						showDialFace();
					} else {
						shouldShowOverlay = false;
						haveOneCall.setVisibility(View.VISIBLE);
						haveNoCall.setVisibility(View.GONE);
						importPanel.setVisibility(View.GONE); // 隐藏拨号盘
						showVirtualKeyboard
								.setBackgroundResource(R.drawable.dialpad_close);
						dialPadShown = false;
					}
				}
				// The refusal state is consumed by this one resume and then cleared.
				isAnswerRefused = false;
				refusedCallId = 0;
			} else {
				// Without a refusal, either busy slot keeps the in-call view.
				if (mPortManager.mGMate.mCalls[0].getStatus() != Call.CALL_STATUS_IDLE
						|| mPortManager.mGMate.mCalls[1].getStatus() != Call.CALL_STATUS_IDLE) {
					if (add_call) {
						showDialFace();
					} else {
						haveOneCall.setVisibility(View.VISIBLE);
						haveNoCall.setVisibility(View.GONE);
						importPanel.setVisibility(View.GONE); // 隐藏拨号盘
						showVirtualKeyboard
								.setBackgroundResource(R.drawable.dialpad_close);
						dialPadShown = false;
					}
				}
			}
		}
		if (mContactPhotoLoader != null)
			mContactPhotoLoader.resume();
	}

	/**
	 * 加载并显示联系人信息
	 */
	private void startQueryContacts(String filter) {
		// filterText is the filter read by onQueryComplete when the results arrive.
		filterText = filter;
		// Before Froyo the list is sorted by display name and four columns are read. From Froyo
		// on, the provider's "sort_key" is added as column 4, which onQueryComplete reads by
		// index.
		String sort_key = Phone.DISPLAY_NAME;
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.PHOTO_ID };
		if (Compatibility.isCompatible(Build.VERSION_CODES.FROYO)) {
			sort_key = "sort_key";
			projection = new String[] { Phone._ID,
					Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.PHOTO_ID, "sort_key" };
		}
		// LIKE '%' matches any non-null display name; combined with the visible-group test below,
		// it keeps only contacts in visible groups.
		String sel = Phone.DISPLAY_NAME + " like '%'  ";// 寻找
														// 所有号码
		if (asyncQuery != null) {
			// Token 0 and no cookie; the rows arrive in ContactsQueryHandler.onQueryComplete,
			// which filters them by filterText.
			asyncQuery.startQuery(0, null, Phone.CONTENT_URI,
					projection, sel + " and "
					+ Phone.IN_VISIBLE_GROUP + " = 1", null, sort_key
					+ " COLLATE LOCALIZED asc");
		}
	}

	private void setAdapter(List<ContentValues> list) {
		mAdapter = new ListAdapter(this, list);
		mPersonList.setAdapter(mAdapter);
	}

	private class ContactsQueryHandler extends AsyncQueryHandler {
		public ContactsQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor leaves mList and the adapter as they were.
			if (cursor != null && cursor.getCount() > 0) {
				mList = new ArrayList<ContentValues>();
				cursor.moveToFirst();
				// Columns are read by index in projection order: 1 name, 2 number, 3 photo id, 4
				// sort key.
				for (int i = 0; i < cursor.getCount(); i++) {
					ContentValues cv = new ContentValues();
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					String nameZH;
					// From Froyo on, the provider sort key is the text matched against keys;
					// earlier, HanZiToPinYin builds it from the name.
					if (Compatibility.isCompatible(Build.VERSION_CODES.FROYO))
						nameZH = cursor.getString(4);
					else
						nameZH = HanZiToPinYin.toPinYin(name);
					int count = nameZH.length();
					StringBuffer sb = new StringBuffer();
					for (int h = 0; h < count; h++) {
						// 19968 to 40869 is U+4E00 to U+9FA5; those characters are dropped so that
						// only keypad-reachable text remains. Example: "Zhang 张 San" becomes
						// "zhangsan" after this loop, lowercasing and space removal.
						if (nameZH.charAt(h) >= 19968
								&& nameZH.charAt(h) <= 40869) { // 汉字的范围
						} else {
							sb.append(nameZH.charAt(h));
						}
					}
					String nameREX = sb.toString();
					nameREX = nameREX.toLowerCase().replaceAll(" ", "");// 去空格
					// 关联号码
					String number = cursor.getString(2);
					// With filterText empty, every row with a number is kept, because any string contains
					// the empty string.
					if (isMatcher(nameZH, filterText)
							|| isMatcherNum(number, filterText)) { // 关联姓名
						String photo_id = String.valueOf(cursor.getLong(3));
						String sortKey = name;
						if (Compatibility.isCompatible(Build.VERSION_CODES.FROYO))
							sortKey = String.valueOf(cursor.getString(4));
						// A "+86" prefix is cut and only what follows it is stored, e.g. "+86123"
						// is stored as "123".
						if (number.startsWith("+86")) {
							cv.put(PHOTO_ID, photo_id);
							cv.put(NAME, name);
							cv.put(NUMBER, number.substring(3));
							cv.put(SORT_KEY, sortKey);
							cv.put(NAMEZH, nameREX);
						} else {
							cv.put(PHOTO_ID, photo_id);
							cv.put(NAME, name);
							cv.put(NUMBER, number);
							cv.put(SORT_KEY, sortKey);
							cv.put(NAMEZH, nameREX);
						}
						mList.add(cv);
					}
				} // for
				mPersonList.setOnItemClickListener(TelephoneActivity.this);
				mPersonList.setOnScrollListener(TelephoneActivity.this);
				// A pass with no matches keeps the previous adapter on screen.
				if (mList.size() > 0)
					setAdapter(mList);
			} // if
			if (cursor != null)
				cursor.close();
		}
	}

	private String getAlpha(String firstName) {
		// Returns the uppercase first letter of the trimmed text, or "#" for null, blank, or a
		// first character that is not an ASCII letter. Examples: " li" gives "L", and "张三" gives
		// "#".
		if (firstName == null)
			return "#";
		if (firstName.trim().length() == 0)
			return "#";
		String letter = "#";
		// 取第一个字符
		String b = firstName.trim().substring(0, 1).charAt(0) + "";
		Pattern p = Pattern.compile("^[A-Za-z]+$");
		// 是英文字母则转成大写
		if (p.matcher(b + "").matches()) {
			letter = (b + "").toUpperCase();
		}
		return letter;
	}

	/**
	 * 类<b>ListAdapter</b>的数据适配器
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<ContentValues> list;

		public ListAdapter(Context context, List<ContentValues> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.peopleinfo, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView
						.findViewById(R.id.peopleName);
				holder.number = (TextView) convertView
						.findViewById(R.id.peopleNumber);
				holder.headImg = (QuickContactBadge) convertView
						.findViewById(R.id.contactImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues cv = list.get(position);
			holder.name.setText(cv.getAsString(NAME));
			holder.number.setText(cv.getAsString(NUMBER));
			// The photo id was stored as a string, and getAsLong parses it back.
			long id = cv.getAsLong(PHOTO_ID);
			// 设置照片
			mContactPhotoLoader.loadPhoto(holder.headImg, id);
			// Before Froyo, SORT_KEY and NAME hold the same name, so the header letter is the same
			// either way.
			String sort_key = NAME;
			if (Compatibility.isCompatible(Build.VERSION_CODES.FROYO))
				sort_key = SORT_KEY;
			String currentStr = getAlpha(list.get(position).getAsString(
					sort_key));
			String previewStr = "";
			// A header letter shows only where it differs from the row above. The first row
			// compares against " ", which getAlpha never returns, so it always gets a header.
			// Example: "Anna", "Alex", "Ben" show A, nothing, B.
			if ((position - 1) >= 0) {
				previewStr = getAlpha(list.get(position - 1).getAsString(
						sort_key));
			} else {
				previewStr = " ";
			}
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
			TextView number;
			QuickContactBadge headImg;
		}
	}

	private void changeFastScrollerDrawable(ListView list) {
		// Reaches into framework-private fields of AbsListView by reflection to replace the
		// fast-scroll thumb drawable. If any field is absent or inaccessible, the exception is
		// printed and the default thumb stays.
		try {
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object o = f.get(list);
			f = f.getType().getDeclaredField("mThumbDrawable");
			f.setAccessible(true);
			Drawable drawable = (Drawable) f.get(o);
			drawable = getResources().getDrawable(R.drawable.scroll);
			f.set(o, drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示拨号窗口
	 */
	private void showDialFace() {
		// Clears and focuses the number field but leaves the pad's visibility as it is.
		shouldShowOverlay = false;
		haveOneCall.setVisibility(View.GONE);
		haveNoCall.setVisibility(View.VISIBLE);
		numberInput.setText("");
		numberInput.setFocusableInTouchMode(true);
		numberInput.requestFocus();
	}

	/**
	 * 初始掐首字母的定制windows
	 */
	private void initOverlay() {
		// The letter overlay lives in its own application window rather than in the layout. Being
		// neither focusable nor touchable, it lets touches pass through to the list beneath.
		txtOverlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		txtOverlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(txtOverlay, lp);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int selectNum;
		// The letter follows one row: the first row at the top, the last row once it is visible,
		// and otherwise the middle visible row. Example: first 10, 7 visible, 50 total gives 10 +
		// 3 = 13, while first 43, 7 visible, 50 total gives 49.
		if (firstVisibleItem == 0) {
			selectNum = 0;
		} else if (totalItemCount - 1 == firstVisibleItem + visibleItemCount - 1) {
			selectNum = totalItemCount - 1;
		} else {
			selectNum = firstVisibleItem + (visibleItemCount >> 1);
		}
		// The bounds test skips an empty list; getItemAtPosition returns the ContentValues that
		// ListAdapter.getItem gives.
		if (selectNum > -1 && selectNum < totalItemCount) {
			txtOverlay.setText(getAlpha(((ContentValues) view.getItemAtPosition(selectNum)).getAsString(
					SORT_KEY)));
		}
		if (dialPadShown || !shouldShowOverlay) {
			// do nothing
		} else {
			txtOverlay.setVisibility(View.VISIBLE);
		}
		// 消失
		handler.removeCallbacks(hideOverlayTask);
		// The removeCallbacks above cancels any pending hide, so each scroll restarts the 1500 ms
		// delay and the letter vanishes 1.5 s after the last scroll event.
		handler.postDelayed(hideOverlayTask, 1500);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		shouldShowOverlay = false;
		TextView numberView = (TextView) view.findViewById(R.id.peopleNumber);
		String peopleNumber = numberView.getText().toString();
		numberInput.setText("");
		// Keeps the text after the first ":" of the row's number; with no colon, indexOf gives -1,
		// so the whole text is copied. The watcher then filters the list by that number.
		numberInput.append(peopleNumber.substring(
				peopleNumber.indexOf(":") + 1, peopleNumber.length()));
	}

	@Override
	protected void onPause() {
		shouldShowOverlay = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// The refusal state survives a pause only when the top task's activity short class name
		// equals SimoAnswer's name; in every other case it is cleared.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		String topClassName = runningTasks.get(0).topActivity.getShortClassName();
		if (!SimoAnswer.class.getName().equals(topClassName)) {
			isAnswerRefused = false;
			refusedCallId = 0;
		}
		super.onPause();
	}

	/**
	 * 模糊取名字
	 */
	public boolean isMatcher(String nameZH, String txt) {
		boolean result = false;
		if (nameZH != null && txt != null) {
			// 模糊
			int count = nameZH.length();
			StringBuffer sb = new StringBuffer();
			for (int h = 0; h < count; h++) {
				if (nameZH.charAt(h) >= 19968 && nameZH.charAt(h) <= 40869) { // 汉字的范围
				} else {
					sb.append(nameZH.charAt(h));
				}
			}
			String nameREX = sb.toString();
			nameREX = nameREX.toLowerCase().replaceAll(" ", "");// 去空格
			// Builds a regex with one class per typed digit 2 to 9 (its letters plus the digit)
			// between unrestricted runs of [0-9a-z]. Other characters add no class, and the
			// cleaned name must be only letters and digits to match. Example: "264" gives
			// [0-9a-z]*[abc2][mno6][ghi4][0-9a-z]*, which matches "angli" through "ang".
			int txtLenght = txt.length();
			String[] txts = new String[txtLenght];
			for (int i = 0; i < txtLenght; i++) {
				txts[i] = txt.substring(i, i + 1);
			}
			StringBuffer sbB = new StringBuffer();
			sbB.append("[0-9a-z]*");// 0 要模糊的第一个字母位置没有限制
			if (txtLenght > 0) {
				for (int x = 0; x < txtLenght; x++) {
					if (txts[x].equals("2")) {
						sbB.append("[abc2]");
					}
					if (txts[x].equals("3")) {
						sbB.append("[def3]");
					}
					if (txts[x].equals("4")) {
						sbB.append("[ghi4]");
					}
					if (txts[x].equals("5")) {
						sbB.append("[jkl5]");
					}
					if (txts[x].equals("6")) {
						sbB.append("[mno6]");
					}
					if (txts[x].equals("7")) {
						sbB.append("[pqrs7]");
					}
					if (txts[x].equals("8")) {
						sbB.append("[tuv8]");
					}
					if (txts[x].equals("9")) {
						sbB.append("[wxyz9]");
					}
				}
			}
			sbB.append("[0-9a-z]*");
			String rex = sbB.toString();
			Pattern p = Pattern.compile(rex, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(nameREX);
			result = m.matches();
		}
		return result;
	}

	public boolean isMatcherNum(String num, String txt) {
		boolean result = false;
		// True when txt occurs anywhere in num; null on either side gives false.
		if (num != null && txt != null) {
			if (num.contains(txt)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 匹配模糊号码
	 */
	private List<ContentValues> matchResult(List<ContentValues> list,
			int index, String number) {
		// Filters one position per recursion level. Level index keeps entries whose NAMEZH
		// character at that index lies on the key typed there, or whose number contains the whole
		// typed string, then recurses until index reaches the typed length. Example: "26" keeps
		// "anna" ('a' on 2, 'n' on 6) and drops "dan" unless its number contains "26". An empty
		// string returns the list unchanged.
		if (number.length() > index) {
			List<ContentValues> temporarilyList = new ArrayList<ContentValues>();
			for (int i = 0; i < list.size(); i++) {
				if (isMatchNumber((String) list.get(i).get(NAMEZH), index,
						number) || isMatcherNum((String) list.get(i).get(NUMBER), number)) {
					temporarilyList.add(list.get(i));
				}
			}
			list = matchResult(temporarilyList, index + 1, number);
		}
		return list;
	}

	/**
	 * 模糊号码
	 */
	private boolean isMatchNumber(String name, int index, String number) {
		// Names with no character at index never match here; the character must appear in the set
		// keyLetters gives for the typed key.
		if (name.length() > index) {
			if (keyLetters(number.charAt(index)).contains(
					name.substring(index, index + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 模糊取得数字
	 */
	private String keyLetters(char ch) {
		String str = null;
		// Maps a typed character to the characters it may stand for in a name: the letters on that
		// key plus the digit itself. 0, 1, # and * have their own sets, and anything else maps to
		// "", which contains no one-character string.
		switch (ch) {
		case '0':
			str = "0+";
			break;
		case '1':
			str = "1";
			break;
		case '2':
			str = "abc2";
			break;
		case '3':
			str = "def3";
			break;
		case '4':
			str = "ghi4";
			break;
		case '5':
			str = "jkl5";
			break;
		case '6':
			str = "mno6";
			break;
		case '7':
			str = "pqrs7";
			break;
		case '8':
			str = "tuv8";
			break;
		case '9':
			str = "zyxw9";
			break;
		case '#':
			str = "#;";
			break;
		case '*':
			str = "*,";
			break;
		default:
			str = "";
			break;

		}
		return str;
	}

	/**
	 * 广播接收
	 */
	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A disconnect returns to the dial view without checking the slots; a hang-up does so
			// only when both call slots are idle.
			if (action.equals("com.solbevia.gmate.DISCONNECT")) {
				numberInput.setText("");
				shouldShowOverlay = false;
				haveOneCall.setVisibility(View.GONE);
				haveNoCall.setVisibility(View.VISIBLE);
			} else if (action.equals("com.solbevia.phone.action.HANDUP")) {
				if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_IDLE
						&& mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_IDLE) {
					numberInput.setText("");
					shouldShowOverlay = false;
					haveOneCall.setVisibility(View.GONE);
					haveNoCall.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("com.solbevia.phone.action.DIALING_FAILED")) {
				showDialFace();
				Bundle bundle = intent
						.getBundleExtra("com.solbevia.intent.extra.BUNDLE");
				// errCode defaults to 0 when absent, which gives the general message; 15 and 25
				// each select their own message.
				int errCode = bundle.getInt(
						"com.solbevia.intent.extra.phone.ERRCODE", 0);
				int msgCode = R.string.call_error_general;
				if (errCode == 15) {
					msgCode = R.string.call_error_low_battery;
				} else if (errCode == 25) {
					msgCode = R.string.call_error_not_activated;
				} else {
					msgCode = R.string.call_error_general;
				}
				ToastFactory.showToastById(TelephoneActivity.this, msgCode);
			} else if (action.equals("com.solbevia.phone.action.PHONE_USSD")) {
				// A USSD event only clears the typed number.
				numberInput.setText("");
			}
		}
	}

	/**
	 * 隐藏首字母悬浮窗
	 */
	private class HideOverlayTask implements Runnable {

		@Override
		public void run() {
			txtOverlay.setVisibility(View.GONE);
		}

	}

	/**
	 * 格式类
	 */
	private class DigitFormatter extends PhoneNumberFormattingTextWatcher {
		private CharSequence temp;

		@Override
		public synchronized void afterTextChanged(Editable s) {
			// The formatter runs first, so s already holds the formatted text. Until a query has
			// filled mList, each edit restarts the full contact query instead of filtering.
			super.afterTextChanged(s);
			// 进行电话簿查询
			if (mList == null) {
				startQueryContacts("");
			} else {
				// The separators the formatting inserts are no keys: they match no name or number.
				setAdapter(matchResult(mList, 0, PhoneNumberUtils.stripSeparators(s.toString())));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			super.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			super.onTextChanged(s, start, before, count);
			temp = s;
		}
	}

}
