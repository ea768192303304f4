/*
 * Opens the SQLite database whose schema creation and upgrades are done entirely by native methods
 * that receive the open database. When corruption is reported, the error handler deletes the
 * database file.
 */
package com.lanretix.android.ast.ASTaCore.internal;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

class aSTDbHelper extends SQLiteOpenHelper {

    private aSTDbHelper(Context context, String name, int ver) {
        super(context, name, null, ver, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                // Deleting the file discards all stored rows, and the delete result is not
                // checked.
                aLog.e("aST", "DB Corrupt");
                final File file = new File(dbObj.getPath());
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateNative(db);
    }

    private native void onCreateNative(SQLiteDatabase db);

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgradeNative(db, oldVersion, newVersion);
    }

    private native void onUpgradeNative(SQLiteDatabase db, int oldVersion, int newVersion);



}
