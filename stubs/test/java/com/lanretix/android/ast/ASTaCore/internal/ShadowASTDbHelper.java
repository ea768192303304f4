// Stand-in for the native login core: the natives of aSTDbHelper; the stand-in keeps its data in stubs.ast.CoreStore's file, so the database gets no tables.
package com.lanretix.android.ast.ASTaCore.internal;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTDbHelper")
public class ShadowASTDbHelper {
    @Implementation
    protected void onCreateNative(SQLiteDatabase db) {
    }

    @Implementation
    protected void onUpgradeNative(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
