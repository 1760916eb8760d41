/*
 * Stand-in for the phone's Contacts provider (authority com.android.contacts), over an in-memory
 * SQLite database. It serves what the app asks of Contacts: queries of Phone.CONTENT_URI,
 * Contacts.CONTENT_URI and Data.CONTENT_URI (photos by data id), and the inserts of the SIM import
 * (an empty RawContacts row, then its name and phone Data rows). Each contact has one raw contact.
 * Every insert notifies Contacts.CONTENT_URI, as the phone's provider does.
 */
package com.solbevia.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Unlike the platform Contacts provider, this one never aggregates raw contacts, never validates
 * inserted values, always returns null from getType, and throws on update and delete.
 */
public class ContactsStub extends ContentProvider {
	private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase mDb;

	/** Registers the stand-in with Robolectric as the provider of com.android.contacts. */
	public static ContactsStub install() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact (name, number, photo bytes or null) through the provider, as the Contacts app would; returns its raw contact id. */
	public static long addContact(String name, String number, byte[] photo) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		cr.insert(Data.CONTENT_URI, v);
		if (photo != null) {
			v.clear();
			v.put(Data.RAW_CONTACT_ID, raw);
			v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			v.put(Photo.PHOTO, photo);
			cr.insert(Data.CONTENT_URI, v);
		}
		return raw;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT,"
				+ " photo_id INTEGER, custom_ringtone TEXT, in_visible_group INTEGER DEFAULT 1)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, sort_key, photo_id,"
				+ " custom_ringtone, in_visible_group FROM data JOIN raw_contacts r ON r._id = raw_contact_id"
				+ " JOIN contacts c ON c._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			qb.setTables("contacts");
			break;
		case PHONES:
			qb.appendWhere("mimetype = ");
			qb.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
			// fall through
		case DATA:
			qb.setTables("view_data");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			ContentValues raw = new ContentValues();
			raw.put(RawContacts.CONTACT_ID, mDb.insert("contacts", "display_name", null));
			row = ContentUris.withAppendedId(RawContacts.CONTENT_URI, mDb.insert("raw_contacts", null, raw));
			break;
		case DATA:
			long id = mDb.insert("data", null, values);
			String[] args = { values.getAsString(Data.RAW_CONTACT_ID) };
			String contact = " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)";
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
				String name = values.getAsString(StructuredName.DISPLAY_NAME);
				// sort_key is just a copy of the display name as given, whereas the platform
				// provider derives it from the name for the current locale.
				mDb.execSQL("UPDATE contacts SET display_name = ?, sort_key = ?" + contact, new Object[] { name, name, args[0] });
			} else if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
				mDb.execSQL("UPDATE contacts SET photo_id = ?" + contact, new Object[] { id, args[0] });
			}
			row = ContentUris.withAppendedId(Data.CONTENT_URI, id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return row;
	}

	@Override
	public String getType(Uri uri) {
		// This returns null for every URI, while the platform provider returns the directory and
		// item MIME types of contacts and data.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app updates no contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes no contacts");
	}
}
