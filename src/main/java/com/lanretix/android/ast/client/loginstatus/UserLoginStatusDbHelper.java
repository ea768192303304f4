/*
 * Creates and opens the "ast.db" SQLite database. It holds one table, keyed by cpId text, with an
 * integer state column that UserLoginStatus reads and writes.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class UserLoginStatusDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ast.db";
    private static final int DB_VERSION = 1;
    final static String TABLE_NAME = "cp_info_table";

    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN.CP_ID + " TEXT PRIMARY KEY,"
                    + COLUMN.STATE + " INTEGER NOT NULL"
                    + ")";

    UserLoginStatusDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * The body is empty, so raising DB_VERSION would leave the existing table and its rows
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static final class COLUMN {
        static final String CP_ID = "cpId";
        static final String STATE = "state";
        /**
         * These indices follow the column order in UserLoginStatus's select query (cpId, then
         * state), which here matches the table definition.
         */
        static final int CP_ID_INDEX = 0;
        static final int STATE_INDEX = 1;
    }

}
