/*
 * Holds column names and zero-based cursor positions for the adapter's tables, so full-row queries
 * can be read by index. Each index must match the column order in the matching CREATE TABLE string
 * in SimoDBAdapter; moving a column there without changing the index here makes getInt or
 * getString read the wrong field.
 */
package com.solbevia.db;

public class Tableinfo {
	/**
	 * Positions only, with no names; they follow the call log table's columns, from _id at 0 to
	 * type at 8.
	 */
	public final class call_log_table {
		public final static int CALL_ID_CLUMN_INDEX = 0;
		public final static int CALL_CACHED_NAME_CLUMN_INDEX = 1;
		public final static int CACHED_NUMBER_LABEL_INDEX = 2;
		public final static int CACHED_NUMBER_TYPE_INDEX = 3;
		public final static int CALL_DATE_CLUMN_INDEX = 4;
		public final static int CALL_DURATION_CLUMN_INDEX = 5;
		public final static int CALL_NEW_CLUMN_INDEX = 6;
		public final static int CALL_NUMBER_CLUMN_INDEX = 7;
		public final static int CALL_TYPE_CLUMN_INDEX = 8;
	}

	/**
	 * Indexes hold only for queries that return all columns with a null projection, as
	 * deleteMessageById and deleteDraftbyId use.
	 */
	public final class message_table {
		public final static String SENDTOADDRESS = "address";
		public final static int SENDTOADDRESS_INDEX = 2;
		public final static String DATE = "date";
		public final static int DATE_INDEX = 3;
		public final static String TYPE = "type";
		public final static int TYPE_INDEX = 5;
		public final static String BODY = "body";
		public final static int BODY_INDEX = 6;
		public final static String ID = "_id";
		public final static int THREAD_ID_INDEX = 1;
		public final static String THREAD_ID = "thread_id";
		public final static int ID_INDEX = 0;
		public final static String READ = "read";
		public final static int READ_INDEX = 4;
		public final static int SERVICES_CENTER_INDEX = 7;
		public final static int LOCKED_INDEX = 8;
		public final static int FROM_NUMBER_INDEX = 9;

		public final static String FROM_NUMBER = "from_number";
		public final static String LOCKED = "locked";

		public final static String SERVICES_CENTER = "service_center";
		public final static String STATUS = "status";
		/**
		 * Read by deleteMessageById to find messages whose status is 0.
		 */
		public final static int STATUS_INDEX = 10;
	}

	public final class account_table {

	}

	/**
	 * Indexes follow the conversation table's columns; has_draft at 8 is the last.
	 */
	public final class converstion_table {
		public final static String ID = "_id";
		public final static int ID_INDEX = 0;
		public final static String DATE = "date";
		public final static int DATE_INDEX = 1;
		public final static String MESSAGE_COUNT = "message_count";
		public final static int MESSAGE_COUNT_INDEX = 2;
		public final static String CONTACTS = "contacts";
		public final static int CONTACTS_INDEX = 3;
		public final static String SNIPPET = "snippet";
		public final static int SNIPPET_INDEX = 4;
		public final static String HASUNREAD = "has_unread";
		public final static int UNREAD_INDEX = 5;
		public final static String HAS_ERROR = "has_error";
		public final static int ERROR_INDEX = 6;
		public final static String HAS_ATTACHMENT = "has_attachment";
		public final static int HAS_ATTACHMENT_INDEX = 7;
		public final static String HAS_DRAFT = "has_draft";
		public final static int HAS_DRAFT_INDEX = 8;

	}

	public final class contancts_table {

	}

	public final class attachment_table {
		public final static String SMS_ID = "sms_id";
		public final static int SMS_ID_INDEX = 0;
		public final static String CONTENT_URL = "content_url";
		public final static int CONTENT_URL_INDEX = 1;
		public final static String OFFSET = "offset";
		public final static int OFFSET_INDEX = 2;
	}

}
