package com.lanretix.android.ast.client.command.interfaces;

import com.lanretix.android.ast.auIdLogin;

public interface RequestGetTokenCallback {
    /**
     * isTokenCache is true when the token came from the cache, without a server call.
     */
    void onSuccess(String token, String customerId, boolean isTokenCache);

    void onError(auIdLogin.ASTResult result);
}
