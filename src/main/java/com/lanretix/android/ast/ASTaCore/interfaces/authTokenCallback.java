/*
 * Callback for auth token retrieval: success carries the token, a validate code and an input-error
 * flag, and failure has two overloads, one of which adds the response URL.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

import java.net.URL;

public interface authTokenCallback {
    void onSuccess(aSTCoreResult result, String authToken, String validateCode, boolean isInputError);
    void onFailure(aSTCoreResult result);
    void onFailure(aSTCoreResult result, URL responseUrl);
}
