package com.dorrivio.callrecorder.provider.history;

import android.database.Cursor;

import com.dorrivio.callrecorder.provider.base.ColumnCachingCursor;

/**
 * Reads the columns of a history table row.
 */
public class HistoryCursor extends ColumnCachingCursor {

	public HistoryCursor(Cursor cursor) {
		super(cursor);
	}

	public long getId() {
		return getLongOrNull("_id");
	}

	public String getFilename() {
		return getStringOrNull("filename");
	}

	public String getTheday() {
		return getStringOrNull("theday");
	}

	public Long getDate() {
		return getLongOrNull("date");
	}

	public Integer getFavourite() {
		return getIntOrNull("favourite");
	}

	public Integer getDrive() {
		return getIntOrNull("drive");
	}

	public Integer getDirection() {
		return getIntOrNull("direction");
	}

	public Integer getDuration() {
		return getIntOrNull("duration");
	}
}
