/*
 * Stores one access time per auOne ID in the SQLite table log_user of log_user.db. Each public
 * method opens its own helper and database and closes both in finally, so no connection is kept
 * between calls. createUser adds a row only when none exists for the ID, update inserts or
 * overwrites the access time, getUser reads it, and removeUser deletes it. All lookups go through
 * the private getUser, which matches on the auone_id column.
 */
package com.lanretix.market.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogUserTable {

	private static final String FILE_NAME = "log_user.db";
	private static final String TABLE_NAME = "log_user";
	private static final String COLUMN_AUONE_ID = "auone_id";
	private static final String COLUMN_ACCESS_TIME = "access_time";
	/**
	 * Projection for queries; only access_time is read from the result, since the ID comes from
	 * the query argument.
	 */
	private static final String[] COLUMNS = { "_id", COLUMN_AUONE_ID,
			COLUMN_ACCESS_TIME };

	private Context mContext = null;

	public LogUserTable(Context context) {

		this.mContext = context;
	}

	/**
	 * A null ID is stored as the empty string. When a row already exists for the ID, accessTime is
	 * ignored and the stored user is returned unchanged.
	 */
	public LogUser createUser(String auOneId, String accessTime) {

		LogUserTableOpenHelper lutoh = new LogUserTableOpenHelper(
				this.mContext, FILE_NAME);

		if (auOneId == null) {
			auOneId = "";
		}

		SQLiteDatabase database = null;
		LogUser user = null;
		try {
			database = lutoh.getWritableDatabase();
			user = this.getUser(database, auOneId);

			if (user == null) {
				user = new LogUser();
				user.setAuOneId(auOneId);
				user.setAccessTime(accessTime);

				database.insert(TABLE_NAME, null, this.getValues(user));
			}
		} finally {
			if (database != null) {

				database.close();
			}

			lutoh.close();
		}

		// Returns the existing user, or the newly inserted one.
		return user;
	}

	private ContentValues getValues(LogUser user) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_AUONE_ID, user.getAuOneId());
		values.put(COLUMN_ACCESS_TIME, user.getAccessTime());

		return values;
	}

	/**
	 * Reads only the first matching row, so any further rows for the same ID are not seen here.
	 */
	private LogUser getUser(SQLiteDatabase database, String auOneId) {

		if (auOneId == null) {
			auOneId = "";
		}

		Cursor cursor = null;

		try {

			String where = COLUMN_AUONE_ID + " = ?";
			cursor = database.query(TABLE_NAME, COLUMNS, where,
					new String[] { auOneId }, null, null, null);

			if (cursor == null) {
				return null;
			}

			// No matching row gives null, which callers treat as the user being absent.
			if (!cursor.moveToFirst()) {
				return null;
			}

			String accessTime = cursor.getString(cursor
					.getColumnIndex(COLUMN_ACCESS_TIME));

			LogUser user = new LogUser();
			// The user is built from the queried ID, not read back from the auone_id column.
			user.setAuOneId(auOneId);
			user.setAccessTime(accessTime);

			return user;
		} finally {

			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Opens the database read-only for the lookup; the helper still creates the table on first
	 * open.
	 */
	public LogUser getUser(String auOneId) {

		LogUserTableOpenHelper lutoh = new LogUserTableOpenHelper(
				this.mContext, FILE_NAME);
		SQLiteDatabase database = null;

		try {

			database = lutoh.getReadableDatabase();
			return this.getUser(database, auOneId);

		} finally {

			if (database != null) {

				database.close();
			}

			lutoh.close();
		}
	}

	/**
	 * Insert-or-update keyed on the auOne ID: a missing row is inserted with both columns,
	 * otherwise only access_time is rewritten.
	 */
	public void update(LogUser user) {

		LogUserTableOpenHelper lutoh = new LogUserTableOpenHelper(
				this.mContext, FILE_NAME);
		SQLiteDatabase database = null;

		try {

			database = lutoh.getWritableDatabase();

			LogUser storedUser = this.getUser(database, user.getAuOneId());
			if (storedUser == null) {

				database.insert(TABLE_NAME, null, this.getValues(user));
			} else {

				ContentValues values = this.getValues(user);
				// The ID is dropped from the values so the update changes access_time only and
				// keeps the key column as it was.
				values.remove(COLUMN_AUONE_ID);
				String where = COLUMN_AUONE_ID + " = ?";
				database.update(TABLE_NAME, values, where,
						new String[] { user.getAuOneId() });
			}

		} finally {

			if (database != null) {

				database.close();
			}

			lutoh.close();
		}
	}

	/**
	 * Deletes every row whose auone_id matches, not just the first one.
	 */
	public void removeUser(String auOneId) {

		LogUserTableOpenHelper lutoh = new LogUserTableOpenHelper(
				this.mContext, FILE_NAME);
		SQLiteDatabase database = null;

		try {

			database = lutoh.getWritableDatabase();

			String where = COLUMN_AUONE_ID + " = ?";
			database.delete(TABLE_NAME, where, new String[] { auOneId });

		} finally {

			if (database != null) {

				database.close();
			}

			lutoh.close();
		}
	}

	/**
	 * Schema version 1; the table holds an autoincrement _id and text columns for the ID and
	 * access time.
	 */
	private static class LogUserTableOpenHelper extends SQLiteOpenHelper {

		private static final String CREATE_TABLE_SQL = "create table "
				+ TABLE_NAME + " (_id integer primary key autoincrement, "
				+ COLUMN_AUONE_ID + " text, " + COLUMN_ACCESS_TIME + " text)";
		private static final String DROP_TABLE_SQL = "drop table " + TABLE_NAME;

		private static final int VERSION = 1;

		public LogUserTableOpenHelper(Context context, String name) {
			super(context, name, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_TABLE_SQL);
		}

		/**
		 * A version change drops and recreates the table, so every stored access time is lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL(DROP_TABLE_SQL);
			db.execSQL(CREATE_TABLE_SQL);
		}
	}
}
