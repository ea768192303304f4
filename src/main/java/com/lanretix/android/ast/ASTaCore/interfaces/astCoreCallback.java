/*
 * Single-method callback that reports an aSTCoreResult together with a string result code.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

public interface astCoreCallback {
    void onResult(aSTCoreResult result, String resultCode);
}
