package com.lanretix.android.ast.client;

import android.content.Context;

import com.lanretix.android.ast.ASTaCore.aSTCore;

/**
 * Version of this library, sent to the login pages and to the parent app.
 */
public class LibraryInfo {
    public static String getAstCoreClientVersion(Context context) {
        return aSTCore.getLibraryInfo();
    }
}
