/*
 * Callback for a verification URL request: onResult delivers an aSTCoreResult with URL details as
 * a JSONObject, and onFailure the result alone.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import org.json.JSONObject;

public interface astCoreVerificationUrlCallback {
    void onResult(aSTCoreResult result, JSONObject urlInfo);

    void onFailure(aSTCoreResult result);
}
