/*
 * Keeps a login state per cpId in an SQLite table opened through UserLoginStatusDbHelper.
 * updateUserInfo updates the row for a cpId if it exists and inserts one otherwise. getUserInfo
 * inserts state 1 for a cpId it has not seen, so after a lookup that id has a row. States are
 * stored as ints and converted to auIdLogin.ASTLoginState through its getState method.
 */
package com.lanretix.android.ast.client.loginstatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.android.ast.auIdLogin;

public class UserLoginStatus {


    /**
     * One helper is created per UserLoginStatus instance, in the constructor. All database access
     * goes through it.
     */
    private UserLoginStatusDbHelper helper;

    public UserLoginStatus(Context context) {
        helper = new UserLoginStatusDbHelper(context);
    }

    // select
    private final static String QUERY_SELECT =
            "select " + UserLoginStatusDbHelper.COLUMN.CP_ID + ","
                    + UserLoginStatusDbHelper.COLUMN.STATE
                    + " from " + UserLoginStatusDbHelper.TABLE_NAME
                    + " where " + UserLoginStatusDbHelper.COLUMN.CP_ID + "=?";

    /*
     * insert
     * if exist cpId in db,update.else,insert.
     */
    public void updateUserInfo(String cpId, int state) {

        // A null cpId is ignored and no row is written.
        if (null == cpId) {
            return;
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        // cpId is the table's primary key. A second insert for the same id would not add a row, so
        // existence is checked first and an update is done instead.
        if (isCpIdExist(db, cpId)) {
            update(db, cpId, state);
        } else {
            insert(db, cpId, state);
        }
    }

    // select
    /*
     * "true" if state is LOGINED or USER_DID_LOGIN.
     * "false" if state is any one of other states.
     */
    public boolean isUserLogin(String cpId) {

        // For an unknown cpId, getUserInfo inserts a row with state 1 first. This check can
        // therefore create a row as a side effect.
        auIdLogin.ASTLoginState astLoginState = getUserInfo(cpId).getLoginState();

        return astLoginState.equals(
                auIdLogin.ASTLoginState.LOGINED) || astLoginState.equals(
                (auIdLogin.ASTLoginState.USER_DID_LOGIN));
    }

    /*
     * get UserLoginInfo
     * if cpId exist, return data of record now
     * if cpID not exist, store the initial state value 1 and then return UserLoginInfo.
     */
    public UserLoginInfo getUserInfo(String cpId) {
        UserLoginInfo info = select(helper.getReadableDatabase(), cpId);
        if (info == null) {
            // State 1 is written for the new cpId, and the returned info is built from that same 1
            // without reading it back.
            insert(helper.getWritableDatabase(), cpId, 1);
            info = new UserLoginInfo(cpId, 1);
        }
        return info;
    }

    // insert
    private void insert(SQLiteDatabase db, String cpId, int state) {
        ContentValues values = new ContentValues();
        values.put(UserLoginStatusDbHelper.COLUMN.CP_ID, cpId);
        values.put(UserLoginStatusDbHelper.COLUMN.STATE, state);
        db.insert(UserLoginStatusDbHelper.TABLE_NAME, null, values);
    }

    // update
    private void update(SQLiteDatabase db, String cpId, int state) {
        ContentValues values = new ContentValues();
        values.put(UserLoginStatusDbHelper.COLUMN.STATE, state);
        // Only the state column changes, on the row whose cpId matches. If no row matches, nothing
        // is written.
        db.update(UserLoginStatusDbHelper.TABLE_NAME, values,
                UserLoginStatusDbHelper.COLUMN.CP_ID + "=?", new String[]{cpId});
    }

    // select
    private boolean isCpIdExist(SQLiteDatabase db, String cpId) {
        Cursor cu = db.rawQuery(QUERY_SELECT, new String[]{cpId});

        try {
            // A nonzero row count means the cpId is present. The cursor is closed on both paths.
            return cu.getCount() != 0;
        } finally {
            cu.close();
        }
    }

    // select
    private UserLoginInfo select(SQLiteDatabase db, String cpId) {
        Cursor cu = db.rawQuery(QUERY_SELECT, new String[]{cpId});

        try {
            // Only the first row is read, and the primary key allows at most one. STATE_INDEX 1
            // matches state's position in QUERY_SELECT's column list.
            if (cu.moveToNext()) {
                int state = cu.getInt(UserLoginStatusDbHelper.COLUMN.STATE_INDEX);
                return new UserLoginInfo(cpId, state);
            } else {
                return null;
            }
        } finally {
            cu.close();
        }
    }

    /**
     * loginState is converted from the int once, at construction, and is not refreshed from the
     * database afterwards.
     */
    public class UserLoginInfo {
        private String cpId;
        private auIdLogin.ASTLoginState loginState;
        UserLoginInfo(String cpId, int state) {
            this.cpId = cpId;
            this.loginState = auIdLogin.ASTLoginState.getState(state);
        }

        public String getCpId() {
            return this.cpId;
        }

        public auIdLogin.ASTLoginState getLoginState() {
            return loginState;
        }
    }

}
