/*
 * Hook points that HistoryDatabaseHelper calls before and after creating the table, after each
 * open and on a version upgrade. Every method body here is empty, so those calls have no effect.
 */
package com.dorrivio.callrecorder.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Hooks called around database creation, opening and upgrade.
 */
public class DbCallbacks {

	private static final String	TAG	= DbCallbacks.class.getSimpleName();

	public void beforeCreate(Context context, SQLiteDatabase db) {

	}

	public void afterCreate(Context context, SQLiteDatabase db) {

	}

	public void afterOpen(Context context, SQLiteDatabase db) {

	}

	public void migrate(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
