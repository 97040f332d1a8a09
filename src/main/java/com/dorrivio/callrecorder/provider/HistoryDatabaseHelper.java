package com.dorrivio.callrecorder.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * SQlite db creation
 */
public class HistoryDatabaseHelper extends SQLiteOpenHelper {

	private static final String	TAG					= HistoryDatabaseHelper.class.getSimpleName();

	private final Context		context;
	private final DbCallbacks	callbacks;

	private HistoryDatabaseHelper(Context context) {
		// Both constructors declare version 1, and SQLiteOpenHelper compares it with the stored
		// version to decide between onCreate and onUpgrade.
		super(context, "history.db", null, 1);
		this.context = context;
		this.callbacks = new DbCallbacks();
	}

	@TargetApi(11)
	private HistoryDatabaseHelper(Context context, DatabaseErrorHandler errorHandler) {
		super(context, "history.db", null, 1, errorHandler);
		this.context = context;
		this.callbacks = new DbCallbacks();
	}

	private void configureDatabase(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT < 16) {
			enableForeignKeysPragma(db);
		} else {
			enableForeignKeyConstraints(db);
		}
	}

	private static HistoryDatabaseHelper instance;

	public static HistoryDatabaseHelper getInstance(Context context) {
		if (HistoryDatabaseHelper.instance == null) {
			// Stores the application context so the shared helper does not keep the caller's
			// context. Only the context of the first call is used.
			HistoryDatabaseHelper.instance = createInstance(context.getApplicationContext());
		}
		return HistoryDatabaseHelper.instance;
	}

	private static HistoryDatabaseHelper createInstance(Context applicationContext) {
		if (Build.VERSION.SDK_INT < 11) {
			return createLegacyInstance(applicationContext);
		}
		return createModernInstance(applicationContext);
	}

	private void enableForeignKeysPragma(SQLiteDatabase db) {
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	private static HistoryDatabaseHelper createLegacyInstance(Context applicationContext) {
		return new HistoryDatabaseHelper(applicationContext);
	}

	@TargetApi(16)
	private void enableForeignKeyConstraints(SQLiteDatabase db) {
		db.setForeignKeyConstraintsEnabled(true);
	}

	@TargetApi(11)
	private static HistoryDatabaseHelper createModernInstance(Context applicationContext) {
		return new HistoryDatabaseHelper(applicationContext, new DefaultDatabaseErrorHandler());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		callbacks.beforeCreate(context, db);
		// The columns match the fields RecordingItem carries. favourite, drive and direction are
		// stored as INTEGER, and date as an INTEGER timestamp.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "historytable"
				+ " ( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "filename TEXT, "
				+ "theday TEXT, "
				+ "date INTEGER, "
				+ "favourite INTEGER, "
				+ "drive INTEGER, "
				+ "direction INTEGER, "
				+ "duration INTEGER "
				+ " );");
		callbacks.afterCreate(context, db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Foreign key enforcement is set per connection, so it is applied on every open; read-only
		// connections are skipped.
		if (!db.isReadOnly()) {
			configureDatabase(db);
		}
		callbacks.afterOpen(context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// migrate is empty, so raising the version above 1 would leave the existing schema and
		// data unchanged.
		callbacks.migrate(context, db, oldVersion, newVersion);
	}
}
