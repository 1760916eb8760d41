/*
 * Keeps a local SQLite store of call logs, message conversations and their messages. It keeps each
 * conversation row's summary fields (message count, snippet, date, unread, error and draft flags)
 * in step as messages and drafts are added, deleted or changed. open must run before any data
 * method, since every query goes through the handle it sets. Inserts and updates build their
 * values in two shared ContentValues objects and clear them afterward, and every method that fills
 * them is synchronized. A new message joins the first conversation whose contacts ends with the
 * last six characters of its address, or else a new conversation row is made whose id becomes the
 * message's thread_id. Drafts are stored as type 2 messages, which the per-thread message reader
 * leaves out.
 */
package com.solbevia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.util.Log;

import com.solbevia.db.Tableinfo.converstion_table;
import com.solbevia.db.Tableinfo.message_table;

public class SimoDBAdapter {
	private static final String TAG = "SimoDBAdapter";
	/**
	 * Shared scratch values for inserts: each writer fills it, inserts, then clears it, so a
	 * skipped clear would carry leftover columns into the next row written.
	 */
	private ContentValues insertContentValues = new ContentValues();
	/**
	 * Shared scratch values for updates, filled and cleared the same way; deleteMessageById and
	 * updateMessageStatus reuse it for a second table within one call, clearing it in between.
	 */
	private ContentValues updateContentValues = new ContentValues();

	private static final String DBName = "Simo_database";
	/**
	 * A change to this number makes onUpgrade drop and rebuild all three tables, so stored rows do
	 * not survive it.
	 */
	private static final int DBversion = 5;
	private SQLiteDatabase simo_db = null;
	private SimoDBHelper simodbhelper = null;
	private final Context DBcon;
	public static final String COTANCTS = "simo_contacts";
	public static final String CALLLOGS_TABLE_NAME = "simo_calllogs";
	public static final String MESSAGE_CONVERSITION_TABLE_NAME = "simo_message_conversition";
	public static final String MESSAGE_TABLE_NAME = "simo_message";
	public static final String ACOUNT = "simo_acount";

	/**
	 * Set by open once a handle is obtained and cleared by close; while it is true, open does
	 * nothing.
	 */
	public boolean isopen=false;
	/**
	 * Column order here must match Tableinfo.call_log_table, from _id at 0 to type at 8.
	 */
	private static final String TABLE_CALLLOGS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CALLLOGS_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT,"
			+ "numberlabel TEXT,"
			+ "numbertype INTEGER,"
			+ "date INTEGER,"
			+ "duration INTEGER,"
			+ "new INTEGER,"
			+ "number TEXT,"
			+ "type INTEGER"
			+ ");";

	/**
	 * Column order matches Tableinfo.converstion_table; message_count defaults to 1, so a
	 * conversation created together with its first message already counts that message.
	 */
	private static final String TABLE_MESSAGE_CONVERSITION_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MESSAGE_CONVERSITION_TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + "date INTEGER,"
			+ "message_count INTEGER DEFAULT 1," + "contacts TEXT,"
			+ "snippet TEXT," + "has_unread INTEGER DEFAULT 0,"
			+ "has_error INTEGER DEFAULT 0 ,"
			+ "has_attachment INTEGER DEFAULT 0,"
			+ "has_draft INTEGER DEFAULT 0 )";

	/**
	 * Column order matches the indexes in Tableinfo.message_table; status defaults to 1, so a new
	 * message does not count as failed.
	 */
	private static final String TABLE_MESSAGES_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MESSAGE_TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "thread_id INTEGER,"
			+ "address TEXT,"
			+ "date INTEGER," + "read INTEGER ," + "type INTEGER," + "body TEXT ,"
			+ "service_center TEXT,"+ "locked INTEGER DEFAULT 0,"
			+ "from_number TEXT ," + "status INTEGER DEFAULT 1 )";

	private static final String DROP_TABLE_CALLLOGS = "DROP TABLE IF EXISTS  "
			+ CALLLOGS_TABLE_NAME;
	private static final String DROP_TABLE_MESSAGE = "DROP TABLE IF EXISTS  "
			+ MESSAGE_TABLE_NAME;
	private static final String DROP_TABLE_MESSAGE_CONVERSITION = "DROP TABLE IF EXISTS  "
			+ MESSAGE_CONVERSITION_TABLE_NAME;

	/**
	 * Creates the three tables on first open and rebuilds them when the stored version differs
	 * from DBversion.
	 */
	class SimoDBHelper extends SQLiteOpenHelper {

		public SimoDBHelper(Context context) {
			super(context, DBName, null, DBversion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CALLLOGS_CREATE);
			db.execSQL(TABLE_MESSAGE_CONVERSITION_CREATE);
			db.execSQL(TABLE_MESSAGES_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all three tables and recreates them empty, so an upgrade discards every stored
			// call log, conversation and message.
			if (oldVersion != newVersion) {
				db.execSQL(DROP_TABLE_CALLLOGS);
				db.execSQL(DROP_TABLE_MESSAGE);
				db.execSQL(DROP_TABLE_MESSAGE_CONVERSITION);

				onCreate(db);
			}
		}
	}

	public SimoDBAdapter(Context context) {
		DBcon = context;
		simodbhelper = new SimoDBHelper(DBcon);
	}

	/**
	 * If getWritableDatabase throws, the error is only printed and isopen stays false, so the data
	 * methods would then run against a null handle.
	 */
	public void open() {
		try {
			if (!isopen) {
				simo_db = simodbhelper.getWritableDatabase();
				isopen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the helper also closes the database it opened; simo_db keeps its old reference, so
	 * open must run again before any further use. The result is true whether or not anything was
	 * open.
	 */
	public boolean close() {
		if (isopen) {
			isopen = false;
			simodbhelper.close();
		}
		return true;
	}

	/**
	 * Inserts one call row and returns an _id found by a follow-up query, or -1 when that query
	 * finds no row. numberlabel and numbertype are never set here, and a null newCall stores SQL
	 * NULL in the new column.
	 */
	public synchronized int addCallLog(String number, long date, int duration,
			int type, String name, Integer newCall) {
		int callLogId = -1;
		insertContentValues.put("name", name);
		insertContentValues.put("number", number);
		insertContentValues.put("date", date);
		insertContentValues.put("duration", duration);
		insertContentValues.put("type", type);
		insertContentValues.put("new", newCall);
		simo_db.insert(CALLLOGS_TABLE_NAME, null, insertContentValues);

		// The returned id is the one with the latest date among all rows for this number. Callers
		// pass it to updateCallLog as callLogId.
		Cursor mCursor = simo_db.query(CALLLOGS_TABLE_NAME,
				new String[] { "_id" },
				"number = ?",
				new String[] { number }, null, null, "date desc");
		if (mCursor != null && mCursor.moveToFirst()) {
			callLogId = mCursor.getInt(0);
		}
		mCursor.close();

		// Cleared so the next writer on the shared values starts empty.
		insertContentValues.clear();
		return callLogId;
	}

	/**
	 * Picks which field to change from duration and direction, then reports whether a row with
	 * callLogId was updated. Example: duration 0 and incoming marks the call missed; duration 0
	 * and outgoing only clears new; duration 45 stores 45 whatever the direction.
	 */
	@SuppressWarnings("boxing")
	public synchronized boolean updateCallLog(int callLogId, int duration,
			boolean incoming) {
		boolean success = false;

		if (duration == 0) {
			if (incoming) {
				updateContentValues.put("type",
						CallLog.Calls.MISSED_TYPE);
			} else {
				updateContentValues.put("new",
						0);
			}
		} else {
			updateContentValues.put("duration",
					duration);
		}

		if (simo_db.update(CALLLOGS_TABLE_NAME, updateContentValues, "_id="
				+ callLogId, null) > 0) {
			success = true;
		}

		updateContentValues.clear();
		return success;
	}

	/**
	 * Returns every row of the named table, newest first by order_Column; both strings are put
	 * into the SQL as given, and the caller closes the cursor.
	 */
	public Cursor getAllCoverstion(String table_name, String order_Column) {
		
		Log.d("DB", table_name+","+order_Column);
		String order = order_Column + " desc";
		return simo_db.query(table_name, null, null, null, null, null, order);
	}

	/**
	 * One conversation row whose _id equals thread_id, or an empty cursor.
	 */
	public Cursor getCoverstionByThreadid(int thread_id) {
		return simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME, null,
				converstion_table.ID + "=" + thread_id, null, null, null, null);
	}

	/**
	 * Reads one row from the message table by its _id.
	 */
	public Cursor getCoverstionByMessageID(int message_id) {
		return simo_db.query(MESSAGE_TABLE_NAME, null, message_table.ID + "="
				+ message_id, null, null, null, null);
	}

	/**
	 * Call rows whose number equals the given one exactly, ordered descending by order_Column.
	 */
	public Cursor getCursorCalllogByNumber(String number, String order_Column) {
		Log.d("number", number);
		String order = order_Column + " desc";
		return simo_db.query(CALLLOGS_TABLE_NAME, null,
				"number = ?", new String[] { number },
				null, null, order);
	}

	/**
	 * True only if a row with this id existed and was removed.
	 */
	public synchronized boolean deleteCallogByid(Integer id) {
		boolean completed=false;
		completed=simo_db.delete(CALLLOGS_TABLE_NAME,
				"_id=" + id, null) > 0;
	
		return completed;
	}

	/**
	 * Returns false when the table was already empty, since no rows were deleted.
	 */
	public synchronized boolean deleteCallogsAll() {
		
		return simo_db
				.delete(CALLLOGS_TABLE_NAME, null, null) > 0;
	}

	/**
	 * Files a message under a conversation, creating one when none matches, and returns the
	 * largest message _id afterward; any exception inside the try is printed and -1 is returned.
	 * Contactnumbers must be non-null, since it is trimmed before the try.
	 */
	@SuppressWarnings("unused")
	public synchronized int addNewMessage(String body, long date, int type,
			String fromnumber, String Contactnumbers, int read) {
		int newid = -1;
		String address = Contactnumbers.trim();
		insertContentValues.put(message_table.BODY, body);
		insertContentValues.put(message_table.DATE, date);
		insertContentValues.put(message_table.TYPE, type);
		insertContentValues.put(message_table.READ, read);
		insertContentValues.put(message_table.SENDTOADDRESS, address);

		try {
			int checkid = checkThreadid(address); // check thread_id
			// On a match the thread's count, snippet, date and unread flag are updated; an error
			// there is printed and the message is still inserted.
			if (checkid != -1) {
				insertContentValues.put(message_table.THREAD_ID, checkid);
				try {
					updateConverstion_add(checkid, body, date, type, address,
							read);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				int thread_id = insertNewConversion(body, date, address, type,
						read);
				// If the new conversation id cannot be read back, the message is inserted with no
				// thread_id.
				if (thread_id != -1) {
					insertContentValues.put(message_table.THREAD_ID, thread_id);
				}
			}
			simo_db.insert(MESSAGE_TABLE_NAME, null,
					insertContentValues);
			
			// With AUTOINCREMENT the row just inserted holds the largest _id, unless another
			// writer inserts between these two statements.
			String columns = "max(" + message_table.ID + ")";
			Cursor mCursor = simo_db.query(MESSAGE_TABLE_NAME,
					new String[] { columns }, null, null, null, null, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				newid = mCursor.getInt(0);
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		insertContentValues.clear();
		return newid;
	}

	/**
	 * Deletes one message and repairs its conversation. With two or more messages in the thread it
	 * lowers message_count, moves snippet and date back to the previous row when the deleted one
	 * was last, and clears has_error if no failed message remains. Otherwise the conversation goes
	 * too. Returns whether the message delete removed a row.
	 */
	@SuppressWarnings("null")
	public synchronized boolean deleteMessageById(int id) {
		boolean deletecomplete = false;
		int thread_id = -1;
		int maxid=-1;
		Cursor mCursor = simo_db.query(MESSAGE_TABLE_NAME, null, message_table.ID + "=" + id, null, null, null, null);
		// If id does not exist, thread_id stays -1; the next query then finds no rows and the else
		// branch deletes nothing and returns false.
		if(mCursor!=null&&mCursor.moveToLast()){
			thread_id = mCursor.getInt(message_table.THREAD_ID_INDEX);
		}
		mCursor.close();
		
		// No ORDER BY: the code takes the last row as the latest message and the one before it as
		// the previous one.
		mCursor = simo_db.query(MESSAGE_TABLE_NAME, null, message_table.THREAD_ID + "=" + thread_id, null, null, null, null);
		int max_count=mCursor.getCount();
		// Example: a thread of 3 rows whose last is id; position max_count-2 = 1 supplies the new
		// date and snippet.
		if(mCursor!=null&&max_count >=2){
			Log.d("DB", "conversition---> =2count----->>"+ mCursor.getCount());
			if(mCursor.moveToLast()){
				maxid=mCursor.getInt(message_table.ID_INDEX);
			}
			
			// get message_count 
			Cursor cur = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME, new String[]{converstion_table.MESSAGE_COUNT,converstion_table.DATE}, converstion_table.ID + "=" + thread_id, null, null, null, null);
			int message_count=0;
			if(cur!=null && cur.moveToFirst()){
				message_count=cur.getInt(0);
				Log.d("SimoDBAdapter", String.valueOf(message_count)+"381");
			}
			cur.close();
			
			// Based on the stored message_count, not on the rows counted above.
			updateContentValues.put(converstion_table.MESSAGE_COUNT, message_count-1);
			if(maxid==id){
				if(mCursor.moveToPosition(max_count-2)){
					updateContentValues.put(converstion_table.DATE, mCursor.getLong(message_table.DATE_INDEX));
					updateContentValues.put(converstion_table.SNIPPET, mCursor.getString(message_table.BODY_INDEX));
				}
			}
			mCursor.close();
			if (simo_db.delete(MESSAGE_TABLE_NAME, message_table.ID + "=" + id,
					null) > 0) {
				deletecomplete = true;
			}
			
			//check has_fail
			boolean has_fail=false;
			// Re-read after the delete, so the removed message's status no longer counts.
			mCursor = simo_db.query(MESSAGE_TABLE_NAME, null, message_table.THREAD_ID + "=" + thread_id, null, null, null, null);
			if(mCursor.moveToFirst()){
				do {
					// Status 0 is the failed state that updateMessageStatus marks with
					// has_error 1.
					if(mCursor.getInt(message_table.STATUS_INDEX)==0){
						has_fail=true;
					}
				} while (mCursor.moveToNext());
			}
			// has_error is only ever cleared here, never set; a remaining failed message leaves it
			// as it was.
			if(!has_fail){
				updateContentValues.put(converstion_table.HAS_ERROR, 0);
			}
			
			mCursor.close();
			simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues, converstion_table.ID +"="+thread_id, null);
			updateContentValues.clear();
		}else{
			// Reached for a one-message thread; because of &&, the message delete runs only if the
			// conversation delete removed a row.
			if(simo_db.delete(MESSAGE_CONVERSITION_TABLE_NAME, converstion_table.ID +"="+thread_id , null)>0&&simo_db.delete(MESSAGE_TABLE_NAME, message_table.ID + "=" + id,
					null) > 0){
				deletecomplete = true;
			}
			
		}
		
		return deletecomplete;
	}
	/**
	 * Returns true only when both deletes remove rows; the message delete is skipped if no
	 * conversation row matched.
	 */
	public synchronized boolean deleteConversionById(int thread_id) {
		return simo_db.delete(MESSAGE_CONVERSITION_TABLE_NAME,
				converstion_table.ID + "=" + thread_id, null) > 0
				&& simo_db.delete(MESSAGE_TABLE_NAME,
						message_table.THREAD_ID + "=" + thread_id, null) > 0;
	}

	/**
	 * Returns the first conversation whose contacts matches the pattern, or -1. Example:
	 * 5551234567 gives %234567, which matches any contacts ending in 234567. Addresses of six
	 * characters or fewer are passed to LIKE unchanged, so they match only a whole equal value
	 * (ASCII case ignored).
	 */
	private int checkThreadid(String contactnumbers) {
		int thread_id = -1;
		String where = "contacts like ?";
		String parameter;
		// match on the last six digits of the number
		if(contactnumbers!=null&&contactnumbers.length()>6){
			parameter="%"+contactnumbers.substring((contactnumbers.length()-6),
							contactnumbers.length());
		}else{
			parameter=contactnumbers;
		}
		try {
			Cursor cur = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME,
					new String[] { converstion_table.ID,
							converstion_table.CONTACTS }, where,
					new String[] { parameter }, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				thread_id = cur.getInt(0);
			}
			Log.d(TAG, contactnumbers+","+where+","+String.valueOf(cur.getCount())+","+parameter);
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thread_id;
	}

	/**
	 * Folds one new message into an existing conversation: count up by one, date replaced, snippet
	 * replaced unless a draft is pending, and has_unread set for an unread message.
	 */
	private synchronized void updateConverstion_add(int thread_id,
			String snippet, long date, int type, String num, int read) {
		// Stays -1 when the row is missing, which is treated like no draft.
		int has_draft = -1;
		Cursor mCursor = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME,
				new String[] { converstion_table.HAS_DRAFT,
						converstion_table.ID }, converstion_table.ID + "="
						+ thread_id, null, null, null, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			has_draft = mCursor.getInt(0);
		}
		mCursor.close();

		mCursor = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME, new String[] {
				converstion_table.MESSAGE_COUNT, converstion_table.DATE,converstion_table.CONTACTS },
				converstion_table.ID + "=" + thread_id, null, null, null, null);
		int message_count = 0;
		String localNum="";
		if (mCursor != null && mCursor.moveToFirst()) {
			message_count = mCursor.getInt(0);
			localNum=mCursor.getString(2);
		}
		mCursor.close();
		
		updateContentValues.put(converstion_table.MESSAGE_COUNT,
				message_count + 1);

		// A pending draft keeps its text as the snippet.
		if (has_draft != 1) {
			updateContentValues.put(converstion_table.SNIPPET, snippet);
		}
		updateContentValues.put(converstion_table.DATE, date);
		// A read message never clears has_unread here; updateMesssageHASReaded does that.
		if (read == 0) {
			updateContentValues.put(converstion_table.HASUNREAD, 1);
		}
		// keep the shorter form of the same number as the conversation contact
		if(num!=null&&!"".equals(num)&&num.length()>=8){
			if(localNum!=null&&!"".equals(localNum)&&localNum.length()>=8){
				// Example: stored +15551234567 and incoming 5551234567 share the last eight
				// characters 51234567, so the shorter incoming form replaces contacts.
				if(num.substring(num.length()-8, num.length()).equals(localNum.substring(localNum.length()-8, localNum.length()))){
					if(num.length()<localNum.length()){
						updateContentValues.put(converstion_table.CONTACTS, num);
					}
				}
			}
		}

		simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues,
				converstion_table.ID + "=" + thread_id, null);
		updateContentValues.clear();
	}

	/**
	 * Inserts a conversation with default count 1 and zero flags, and returns max(_id) as the new
	 * thread id, or -1 if that cannot be read.
	 */
	private synchronized int insertNewConversion(String snippet, long date,
			String contacts, int type, int read) {
		// A local ContentValues leaves the caller's half-built message row in insertContentValues
		// intact.
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(converstion_table.SNIPPET, snippet);
		mContentValues.put(converstion_table.DATE, date);
		mContentValues.put(converstion_table.CONTACTS, contacts);
		if (read == 0) {
			mContentValues.put(converstion_table.HASUNREAD, 1);
		}
		simo_db.insert(MESSAGE_CONVERSITION_TABLE_NAME, null, mContentValues);
		int last_thread_id = -1;

		String columns = "max(" + converstion_table.ID + ")";
		Cursor mCursor = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME,
				new String[] { columns }, null, null, null, null, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			last_thread_id = mCursor.getInt(0);
		}
		mCursor.close();

		mContentValues.clear();
		return last_thread_id;
	}

	// delete all conversion here
	public synchronized boolean deleteAllCoversion() {
		// Both tables are cleared in one transaction, so an exception rolls both back; returns
		// true once both deletes finish without one.
		boolean complete = false;
		try {
			simo_db.beginTransaction();
			simo_db.delete(MESSAGE_CONVERSITION_TABLE_NAME, null, null);
			simo_db.delete(MESSAGE_TABLE_NAME, null, null);
			simo_db.setTransactionSuccessful();
			complete = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			simo_db.endTransaction();
		}

		return complete;
	}

	/**
	 * Messages of one thread except type 2, the type insertNewDraft gives drafts.
	 */
	public Cursor getMessagebyThreadid(int thread_id) {
		return simo_db.query(MESSAGE_TABLE_NAME, null,
				message_table.THREAD_ID + "=" + thread_id
						+ " and type != 2", null, null, null,
				null);
	}

	/**
	 * Sets a message's status. For status 0 it also sets has_error 1 on the conversation, and the
	 * result then reflects only that second update. A missing message leaves id 0, which matches
	 * no AUTOINCREMENT _id.
	 */
	public synchronized boolean updateMessageStatus(int message_id, int status) {
		updateContentValues.put(message_table.STATUS, status);
		boolean success = false;
		if (simo_db.update(MESSAGE_TABLE_NAME, updateContentValues,
				message_table.ID + "=" + message_id, null) > 0) {
			success = true;
		}
		updateContentValues.clear();
		int id=0;
		if (status == 0) {
			Cursor mCursor=simo_db.query(true, MESSAGE_TABLE_NAME, new String[]{message_table.THREAD_ID},
					message_table.ID + "=" + message_id, null, null, null, null,null);
			if (mCursor.moveToFirst()) {
				id=mCursor.getInt(0);
			}
			mCursor.close();
			updateContentValues.put(converstion_table.HAS_ERROR, 1);
			if(simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues,
					converstion_table.ID + "=" + id, null) > 0){
				success=true;
			}else{
				success=false;
			}
			
			updateContentValues.clear();
		}

		return success;
	}
	/**
	 * Marks every message in the thread read and clears has_unread; the result reports only the
	 * conversation update.
	 */
	public synchronized boolean updateMesssageHASReaded( int thread_id) {
		updateContentValues.put(message_table.READ, 1);
		if (simo_db.update(MESSAGE_TABLE_NAME, updateContentValues,
				message_table.THREAD_ID + "=" + thread_id, null) > 0) {
		}
		updateContentValues.clear();
		updateContentValues.put(converstion_table.HASUNREAD, 0);
		boolean success = false;
		if (simo_db
				.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues,
						converstion_table.ID + "=" + thread_id, null) > 0) {
			success = true;
		}

		updateContentValues.clear();
		return success;
	}
	
	// start draft here
	public synchronized  void deleteDraftbyId(int thread_id){
		Cursor messages=getMessagebyThreadid(thread_id);
		if(messages!=null && messages.moveToLast()){
			Cursor mCursor=simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME, new String[]{converstion_table.MESSAGE_COUNT,converstion_table.DATE},converstion_table.ID+"="+thread_id, null, null, null, null);
			int message_count=0;
			if(mCursor!=null&&mCursor.moveToFirst()){
				message_count=mCursor.getInt(0);
			}
			mCursor.close();
			
			updateContentValues.put(converstion_table.SNIPPET, messages.getString(message_table.BODY_INDEX));
			// Read as text; SQLite's INTEGER affinity stores numeric text back as a number.
			updateContentValues.put(converstion_table.DATE, messages.getString(message_table.DATE_INDEX));
			updateContentValues.put(converstion_table.HAS_DRAFT, 0);
			// Undoes the increment insertDraftBythreadid made when the draft was added.
			updateContentValues.put(converstion_table.MESSAGE_COUNT, message_count-1);
			simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues, converstion_table.ID+"="+thread_id, null);
			updateContentValues.clear();
		}else{
			simo_db.delete(MESSAGE_CONVERSITION_TABLE_NAME,  converstion_table.ID+"="+thread_id, null);
		}
		messages.close();
		
		simo_db.delete(MESSAGE_TABLE_NAME,message_table.TYPE+"="+2 +" and "+ message_table.THREAD_ID +"="+thread_id, null);
	}
	
	
	/**
	 * Adds a draft message row to an existing thread and makes it the conversation's snippet and
	 * date, counting it and setting has_draft 1.
	 */
	public synchronized void insertDraftBythreadid(int thread_id,
			String contacts, String body, long date, int type,int read) {
		int message_count = 0;
		Cursor mCursor = simo_db.query(
				MESSAGE_CONVERSITION_TABLE_NAME,
				new String[] { converstion_table.MESSAGE_COUNT,
						converstion_table.DATE },
				converstion_table.ID + "=" + thread_id, null, null, null, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			message_count = mCursor.getInt(0);
		}
		mCursor.close();

		insertContentValues.put(message_table.BODY, body);
		insertContentValues.put(message_table.SENDTOADDRESS, contacts);
		insertContentValues.put(message_table.THREAD_ID, thread_id);
		insertContentValues.put(message_table.TYPE, type);
		insertContentValues.put(message_table.READ, read);

		updateContentValues.put(converstion_table.SNIPPET, body);
		updateContentValues.put(converstion_table.DATE, date);
		updateContentValues.put(converstion_table.MESSAGE_COUNT,
				message_count + 1);
		updateContentValues.put(converstion_table.HAS_DRAFT, 1);
		simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues,
				converstion_table.ID + "=" + thread_id, null);
		simo_db.insert(MESSAGE_TABLE_NAME, null, insertContentValues);
		insertContentValues.clear();
		updateContentValues.clear();
	}
	
	/**
	 * Changes only the conversation's snippet and date; no message row is touched.
	 */
	public synchronized  void updateDraftByThread_id( int thread_id ,String body,long date){
		updateContentValues.put(converstion_table.SNIPPET, body);
		updateContentValues.put(converstion_table.DATE, date);
		simo_db.update(MESSAGE_CONVERSITION_TABLE_NAME, updateContentValues,
				converstion_table.ID + "=" + thread_id, null);
		updateContentValues.clear();
	}
	/**
	 * Saves a draft for contacts and returns its thread id. On a matching thread, has_draft 1
	 * refreshes the summary, and otherwise a draft row is added. With no match, a conversation
	 * with has_draft 1 and no message row is inserted, and insert's row id (-1 on failure) is the
	 * thread id.
	 */
	public synchronized int  insertNewDraft(String contacts,String body, long date){
		int thread_id = -1;
		int thread_id_old = checkThreadid(contacts);
		if (thread_id_old != -1) {
			thread_id = thread_id_old;
			Cursor hasdraft = simo_db.query(MESSAGE_CONVERSITION_TABLE_NAME,
					new String[] { converstion_table.HAS_DRAFT,
							converstion_table.CONTACTS },
					converstion_table.ID + "=" + thread_id_old, null, null, null,
					null);
			if (hasdraft != null && hasdraft.moveToFirst()) {
				if (hasdraft.getInt(0) == 1) {
					 updateDraftByThread_id(thread_id_old,body, date);
				} else {
					insertDraftBythreadid(thread_id_old,
							hasdraft.getString(1), body, date, 2, 1);
				}
			}
			hasdraft.close();
		} else {
			insertContentValues.put(converstion_table.SNIPPET, body);
			insertContentValues.put(converstion_table.DATE, date);
			insertContentValues.put(converstion_table.CONTACTS, contacts);
			insertContentValues.put(converstion_table.HAS_DRAFT, 1);
			thread_id = (int) simo_db.insert(MESSAGE_CONVERSITION_TABLE_NAME, null,
					insertContentValues);
		}
		// Cleared in both branches; only the no-match branch fills it here.
		insertContentValues.clear();
		return thread_id;
	}
}
