package com.dorrivio.callrecorder.provider.history;

import android.content.Context;
import android.net.Uri;

import com.dorrivio.callrecorder.provider.base.ContentRecord;

/**
 * The column values of a history row to insert or update.
 */
public class HistoryUpdateBuilder extends ContentRecord {

	@Override
	public Uri getContentUri() {
		return HistorySelector.CONTENT_URI;
	}

	/**
	 * Writes the values to the rows that the selector matches and returns how many changed.
	 */
	public int update(Context context, HistorySelector where) {
		return context.getContentResolver().update(where.buildUri(), values, where.getSelection(), where.getSelectionArgs());
	}

	public HistoryUpdateBuilder setFilename(String value) {
		values.put("filename", value);
		return this;
	}

	public HistoryUpdateBuilder setTheday(String value) {
		values.put("theday", value);
		return this;
	}

	public HistoryUpdateBuilder setDate(Long value) {
		values.put("date", value);
		return this;
	}

	public HistoryUpdateBuilder setFavourite(Integer value) {
		values.put("favourite", value);
		return this;
	}

	public HistoryUpdateBuilder setDrive(Integer value) {
		values.put("drive", value);
		return this;
	}

	public HistoryUpdateBuilder setDirection(Integer value) {
		values.put("direction", value);
		return this;
	}

	public HistoryUpdateBuilder setDuration(Integer value) {
		values.put("duration", value);
		return this;
	}
}
