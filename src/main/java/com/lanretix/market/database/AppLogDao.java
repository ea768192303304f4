/*
 * Stores, per account id string, whether a log has been recorded and a temporary agreement value,
 * in two tables of one local SQLite file. Every public method builds its own open helper, opens
 * the database, does one query or write, and closes cursor, database and helper in a finally
 * block, so no connection outlives a call and calls need no set order. confirm and isConfirmed
 * share the confirm table. putTemporaryAgreement, getTemporaryAgreement and
 * removeTemporaryAgreement share the temporary_agreement table. The nested helper creates both
 * tables on first open.
 */
package com.lanretix.market.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class AppLogDao {
    /**
     * The auone_id column is the lookup key in both tables; every query, update and delete here
     * selects on it with a bound argument.
     */
    private static final String COLUMN_AUONE_ID = "auone_id";
    private static final String COLUMN_AGREEMENT = "agreement";
    

    /**
     * Projection for the confirm table; only the row count of the result is used.
     */
    private static final String[] COLUMNS_CONFIRM = { BaseColumns._ID, 
                                             COLUMN_AUONE_ID };

    private static final String TABLE_NAME_CONFIRM = "confirm";

    /**
     * Projection for temporary_agreement; getTemporaryAgreement reads only the agreement column
     * from it.
     */
    private static final String[] COLUMNS_TEMP_AGREEMENT = { BaseColumns._ID, 
                                             COLUMN_AUONE_ID,
                                             COLUMN_AGREEMENT };
    
    private static final String TABLE_NAME_TEMP_AGREEMENT = "temporary_agreement";
    
    /**
     * 未取得
     */
    public static final int NO_DATA = 0;
    
    /**
     * 同意
     */
    public static final int AGREE = 1;
    
    /**
     * 不同意
     */
    public static final int NOT_AGREE = 9;
    
    /**
     * Used only to build a fresh open helper inside each method.
     */
    private Context mContext = null;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public AppLogDao(Context context) {
        this.mContext = context;
    }
    
    /**
     * ログを取得した旨を記録する
     * 
     */
    public void confirm(String id) {
        
        AppLogDatabaseOpenHelper helper = new AppLogDatabaseOpenHelper(this.mContext);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        // Null is mapped to the empty string, so confirm(null) and confirm("") record the same
        // row.
        if (null == id) {
            id = "";
        }
        
        try {

            String selection = COLUMN_AUONE_ID + " = ?";
            String[] selectionArgs = { id };
            database = helper.getWritableDatabase();
        
            cursor = database.query(TABLE_NAME_CONFIRM,
                                    COLUMNS_CONFIRM,
                                    selection,
                                    selectionArgs,
                                    null,
                                    null,
                                    null);
            
            // The schema has no unique constraint on auone_id, so this lookup is what keeps
            // repeated confirm calls for one id to a single row; an existing row is left as is.
            if (cursor == null || cursor.getCount() == 0) {
                
                ContentValues values = new ContentValues();
                values.put(COLUMN_AUONE_ID, id);
                database.insert(TABLE_NAME_CONFIRM, null, values);
            }
            
        } finally {
            
            // Closing order is cursor, database, then helper; the null checks cover a failure in
            // getWritableDatabase or query before they were assigned.
            if (cursor != null) {
                cursor.close();
            }
            
            if (database != null) {
                database.close();
            }
            
            helper.close();
        }
    }
    
    /**
     * ログを取得済みかを判定する
     * 
     * @return 出力済みの場合はtrue、未出力の場合はfalse
     */
    public boolean isConfirmed(String id) {
        AppLogDatabaseOpenHelper helper = new AppLogDatabaseOpenHelper(this.mContext);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        // Uses the same null-to-empty mapping as confirm, so isConfirmed(null) finds a row written
        // by confirm(null).
        if (null == id) {
            id = "";
        }
        
        try {

            String selection = COLUMN_AUONE_ID + " = ?";
            String[] selectionArgs = { id };
            database =  helper.getReadableDatabase();
        
            cursor = database.query(TABLE_NAME_CONFIRM,
                                            COLUMNS_CONFIRM,
                                            selection,
                                            selectionArgs,
                                            null,
                                            null,
                                            null);
            
            // Any matching row counts as confirmed; the row's contents are not read.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

            return false;
            
        } finally {
            
            if (cursor != null) {
                cursor.close();
            }
            
            if (database != null) {
                database.close();
            }
            
            helper.close();
        }
    }
    
    /**
     * 仮の許諾有無の値を取得する。
     * @param userId ユーザID
     * @return 許諾有無（該当データがない場合はNO_DATA）
     */
    public int getTemporaryAgreement(String userId){
        AppLogDatabaseOpenHelper helper = new AppLogDatabaseOpenHelper(this.mContext);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        // Stays NO_DATA (0) for an empty id and when no row matches, so callers cannot tell those
        // cases apart.
        int result = NO_DATA;
        
        // Unlike confirm, null or empty ids return at once without opening the database.
        if(TextUtils.isEmpty(userId)){
            return result;
        }
        
        try{
            
            String selection = COLUMN_AUONE_ID + " = ?";
            String[] selectionArgs = { userId };
            database =  helper.getReadableDatabase();
            
            cursor = database.query(TABLE_NAME_TEMP_AGREEMENT, 
                                    COLUMNS_TEMP_AGREEMENT, 
                                    selection, 
                                    selectionArgs, 
                                    null, 
                                    null, 
                                    null);
            
            if(cursor != null){
                //該当データが存在しない場合も、未取得として扱う
                if(cursor.moveToFirst()){
                    int index = cursor.getColumnIndex(COLUMN_AGREEMENT);
                    // Returns the stored integer as is; putTemporaryAgreement writes only AGREE
                    // (1) or NOT_AGREE (9), so 0 here means no row.
                    result = cursor.getInt(index);
                }
            }
            
        } finally {
            
            if (cursor != null) {
                cursor.close();
            }
            
            if (database != null) {
                database.close();
            }
            
            helper.close();
        }
        
        return result;
    }
    
    /**
     * 仮の許諾有無を保存する
     * @param userId
     * @param value
     */
    public void putTemporaryAgreement(String userId, boolean value){
        AppLogDatabaseOpenHelper helper = new AppLogDatabaseOpenHelper(this.mContext);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        
        // Null or empty ids are dropped silently, so nothing is ever stored under an empty id.
        if(TextUtils.isEmpty(userId)){
            return;
        }
        
        try{
            ContentValues values = new ContentValues();
            values.put(COLUMN_AUONE_ID, userId);
            // Maps true to 1 and false to 9, never to NO_DATA, keeping 0 free as the no-row marker
            // in getTemporaryAgreement.
            values.put(COLUMN_AGREEMENT, value ? AGREE : NOT_AGREE);
            
            String selection = COLUMN_AUONE_ID + " = ?";
            String[] selectionArgs = { userId };
            database =  helper.getWritableDatabase();
            
            cursor = database.query(TABLE_NAME_TEMP_AGREEMENT, 
                                    COLUMNS_TEMP_AGREEMENT, 
                                    selection, 
                                    selectionArgs, 
                                    null, 
                                    null, 
                                    null);
            
            // Upsert: insert when no row exists for the id, otherwise rewrite auone_id and
            // agreement on every matching row.
            if(cursor == null || cursor.getCount() == 0){
                database.insert(TABLE_NAME_TEMP_AGREEMENT, null, values);
            }else{
                database.update(TABLE_NAME_TEMP_AGREEMENT, values, selection, selectionArgs);
                
            }
            
        } finally {
            
            if (cursor != null) {
                cursor.close();
            }
            
            if (database != null) {
                database.close();
            }
            
            helper.close();
        }
    }

    /**
     * 仮の許諾有無を削除する
     * 
     */
    public void removeTemporaryAgreement(String userId) {

        AppLogDatabaseOpenHelper helper = new AppLogDatabaseOpenHelper(
                this.mContext);
        SQLiteDatabase database = null;

        // Null becomes "" here rather than returning early; since putTemporaryAgreement never
        // stores an empty id, that delete removes nothing written by it.
        if (null == userId) {
            userId = "";
        }

        try {

            String whereClause = COLUMN_AUONE_ID + " = ?";
            String[] whereArgs = { userId };
            database = helper.getWritableDatabase();

            database.delete(TABLE_NAME_TEMP_AGREEMENT, whereClause, whereArgs);

        } finally {

            if (database != null) {
                database.close();
            }

            helper.close();
        }
    }
    
    /**
     * Opens app_log.db; onCreate runs only when the file has no schema yet, creating both tables
     * in one pass.
     */
    private static class AppLogDatabaseOpenHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes onUpgrade run on the next open.
         */
        private static final int VERSION = 1;
        private static final String FILE_NAME = "app_log.db";
    
        private static final String CREATE_TABLE_SQL_CONFIRM =
        "create table " + TABLE_NAME_CONFIRM + " (" +
        BaseColumns._ID + " integer primary key autoincrement, " +
        COLUMN_AUONE_ID + " text" + 
        ")";
        
        private static final String CREATE_TABLE_SQL_TEMP_AGREEMENT = 
                "create table " + TABLE_NAME_TEMP_AGREEMENT + " (" +
                BaseColumns._ID + " integer primary key autoincrement, " +
                COLUMN_AUONE_ID + " text, " +
                COLUMN_AGREEMENT + " integer" +
                ")";

    
        private static final String DROP_TABLE_SQL_CONFIRM = "drop table " + TABLE_NAME_CONFIRM;
        
        private static final String DROP_TABLE_SQL_TEMP_AGREEMENT = "drop table " + TABLE_NAME_TEMP_AGREEMENT;
        
    
        public AppLogDatabaseOpenHelper(Context context) {
            super(context, FILE_NAME, null, VERSION);
        }
    
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL_CONFIRM);
            db.execSQL(CREATE_TABLE_SQL_TEMP_AGREEMENT);
        }
    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops both tables and recreates them, so an upgrade discards every confirm and
            // temporary agreement row.
            db.execSQL(DROP_TABLE_SQL_CONFIRM);
            db.execSQL(DROP_TABLE_SQL_TEMP_AGREEMENT);
            onCreate(db);
        }
    }
}
