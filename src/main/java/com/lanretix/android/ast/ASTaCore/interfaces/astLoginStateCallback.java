/*
 * Callback for a login state query: success delivers an aSTLoginInfo, and failure delivers an
 * aSTCoreResult.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;

public interface astLoginStateCallback {
    void onSuccess(aSTLoginInfo loginStateInfo);
    void onFailure(aSTCoreResult result);
}
