/*
 * Opens user_login.db, which holds a login_history table keyed by auOneId with a required
 * lastLoginDate.
 */
package com.lanretix.market.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ログインIDを記録しておくデータベース。
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	private static final int SCHEMA_VERSION = 2;
	private static final String DATABASE_NAME = "user_login.db";
	
	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 */
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}

	/**
	 * テーブル生成
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE login_history (" +
				"auOneId" +
				"  TEXT PRIMARY KEY, " +
				" lastLoginDate" +
				" DATETIME NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it empty, so stored login history is lost.
		db.execSQL("DROP TABLE IF EXISTS login_history");
		onCreate(db);
	}
}
