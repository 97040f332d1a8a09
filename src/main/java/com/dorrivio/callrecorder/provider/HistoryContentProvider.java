/*
 * Exposes the historytable of history.db as a writable ContentProvider and hands every operation
 * to ProviderBase. Two URI shapes are matched: the whole table, and a single row given by a
 * numeric id. getQueryParams turns either shape into table and id-column names. For the single-row
 * shape it also folds the id into the selection. getDatabaseHelper supplies the shared
 * HistoryDatabaseHelper, and the overridden CRUD methods only forward to the base class.
 */
package com.dorrivio.callrecorder.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dorrivio.callrecorder.provider.base.ProviderBase;

public class HistoryContentProvider extends ProviderBase {

	private static final String							TAG			= HistoryContentProvider.class.getSimpleName();

	private static final UriMatcher						uriMatcher	= new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 0 is the whole table; code 1 is "historytable/#", where # matches only a numeric
		// segment.
		uriMatcher.addURI("com.whatsup.whatsap.recordercall.whatsapp.provider", "historytable", 0);
		uriMatcher.addURI("com.whatsup.whatsap.recordercall.whatsapp.provider", "historytable/#", 1);
	}

	@Override
	protected boolean isReadOnly() {
		return false;
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper() {
		return HistoryDatabaseHelper.getInstance(getContext());
	}

	@Override
	protected QueryParams getQueryParams(Uri uri, String selection, String[] projection) {
		QueryParams res = new QueryParams();
		String id = null;
		int matchedId = uriMatcher.match(uri);
		switch (matchedId) {
		case 0: // table
		case 1: // single record
			res.table = "historytable";
			res.idColumn = "_id";
			res.from = "historytable";
			res.qualifiedIdColumn = "historytable._id";
			break;
		default:
			// Any URI outside the two registered patterns fails here before any database work.
			throw new IllegalArgumentException("The uri '" + uri + "' is not supported by this ContentProvider");
		}

		// Only code 1 carries an id. For example, ".../historytable/5" with selection "date>0"
		// becomes "historytable._id=5 and (date>0)"; with no selection it becomes
		// "historytable._id=5".
		switch (matchedId) {
		case 1:
			id = uri.getLastPathSegment();
		}
		if (id != null) {
			if (selection != null) {
				res.selection = res.table + "." + res.idColumn + "=" + id + " and (" + selection + ")";
			} else {
				res.selection = res.table + "." + res.idColumn + "=" + id;
			}
		} else {
			res.selection = selection;
		}
		return res;
	}

	@Override
	public String getType(Uri uri) {
		// Returns the directory MIME type for the table and the item type for one row; any other
		// URI gives null.
		switch (uriMatcher.match(uri)) {
		case 0:
			return "vnd.android.cursor.dir/historytable";
		case 1:
			return "vnd.android.cursor.item/historytable";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return super.bulkInsert(uri, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return super.update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(uri, selection, selectionArgs);
	}

}
