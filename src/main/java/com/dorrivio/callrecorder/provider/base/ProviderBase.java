package com.dorrivio.callrecorder.provider.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite helper. Subclasses map each URI to its table and selection;
 * distinct, group by and limit travel as query parameters of the URI.
 */
public abstract class ProviderBase extends ContentProvider {

	private static final String	QUERY_DISTINCT	= "QUERY_DISTINCT";
	private static final String	QUERY_GROUP_BY	= "QUERY_GROUP_BY";
	private static final String	QUERY_LIMIT		= "QUERY_LIMIT";

	public static class QueryParams {
		public String	table;
		public String	idColumn;
		public String	from;
		public String	qualifiedIdColumn;
		public String	selection;
	}

	protected abstract boolean isReadOnly();

	protected abstract SQLiteOpenHelper getDatabaseHelper();

	protected abstract QueryParams getQueryParams(Uri uri, String selection, String[] projection);

	public static Uri appendDistinct(Uri uri, boolean distinct) {
		return uri.buildUpon().appendQueryParameter(QUERY_DISTINCT, distinct ? "true" : "false").build();
	}

	public static Uri appendGroupBy(Uri uri, String groupBy) {
		return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy).build();
	}

	public static Uri appendPath(Uri uri, String path) {
		return uri.buildUpon().appendEncodedPath(path).build();
	}

	public static Uri appendLimit(Uri uri, String limit) {
		return uri.buildUpon().appendQueryParameter(QUERY_LIMIT, limit).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * A read-only provider refuses every change.
	 */
	private SQLiteDatabase getWritableDatabase() {
		if (isReadOnly()) {
			throw new UnsupportedOperationException("This ContentProvider is read-only");
		}
		return getDatabaseHelper().getWritableDatabase();
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getQueryParams(uri, null, null).table;
		long rowId = getWritableDatabase().insertOrThrow(table, null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getQueryParams(uri, null, null).table;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				db.insertOrThrow(table, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return values.length;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		QueryParams params = getQueryParams(uri, selection, projection);
		Cursor cursor = getDatabaseHelper().getReadableDatabase().query("true".equals(uri.getQueryParameter(QUERY_DISTINCT)),
				params.from, projection, params.selection, selectionArgs, uri.getQueryParameter(QUERY_GROUP_BY), null, sortOrder,
				uri.getQueryParameter(QUERY_LIMIT));
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		QueryParams params = getQueryParams(uri, selection, null);
		int count = getWritableDatabase().update(params.table, values, params.selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		QueryParams params = getQueryParams(uri, selection, null);
		int count = getWritableDatabase().delete(params.table, params.selection, selectionArgs);
		notifyChange(uri);
		return count;
	}
}
