/*
 * Holds the native library names and the info string that aSTLibrary copies into its own
 * constants.
 */
package com.lanretix.android.ast.ASTaCore;

class aSTLibraryConst {

    static final String LIB_ORIG_NAME = "acorelib";
    static final String KSL1_LIBRARY_NAME = "acorelibKSL1";
    static final String KSL2_LIBRARY_NAME = "acorelibKSL2";
    static final String LIB_INFO = "v14.70.00a-core";
    static final boolean DEBUG = false;

    private aSTLibraryConst() {
    }
}
