/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps what is inserted in an in-memory SQLite database and answers the app's
 * queries from it: contacts and contacts/# (_id, display_name and the photo as data15),
 * contacts/#/photo (data15) and data/phones (contact_id, data1 the number, data2 the type).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, PHOTO = 3, PHONES = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
		MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT);
		MATCHER.addURI("com.android.contacts", "contacts/#/photo", PHOTO);
		MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
		case PHONES:
			return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
		default:
			throw new IllegalArgumentException("insert " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACT:
		case PHOTO:
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("query " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}
}
