package com.dorrivio.callrecorder.provider.history;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorrivio.callrecorder.provider.base.QueryBuilder;

/**
 * Builds the selection and order of a query on the history table.
 */
public class HistorySelector extends QueryBuilder<HistorySelector> {

	public static final Uri	CONTENT_URI	= Uri.parse("content://com.whatsup.whatsap.recordercall.whatsapp.provider/historytable");

	@Override
	protected Uri getBaseUri() {
		return CONTENT_URI;
	}

	public HistoryCursor queryAll(Context context) {
		Cursor cursor = context.getContentResolver().query(buildUri(), null, getSelection(), getSelectionArgs(), getOrderBy());
		return cursor == null ? null : new HistoryCursor(cursor);
	}

	public HistorySelector whereId(long... value) {
		addCondition("_id", boxArgs(value));
		return this;
	}

	public HistorySelector whereFavourite(Integer... value) {
		addCondition("favourite", value);
		return this;
	}

	/**
	 * Rows whose date is older than the value.
	 */
	public HistorySelector whereDateBefore(long value) {
		addLessThanCondition("date", value);
		return this;
	}

	/**
	 * Orders by date, newest first when descending is true. It adds no condition.
	 */
	public HistorySelector orderByDate(boolean descending) {
		return addOrderBy("date", descending);
	}
}
