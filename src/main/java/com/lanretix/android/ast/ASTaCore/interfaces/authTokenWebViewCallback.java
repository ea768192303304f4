/*
 * Web view form of the auth token callback: success gives the token and validate code, failure a
 * result, and onOpenURL a URL.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

public interface authTokenWebViewCallback {
    void onSuccess(aSTCoreResult result, String authToken, String validateCode);
    void onFailure(aSTCoreResult result);
    void onOpenURL(String url);
}
