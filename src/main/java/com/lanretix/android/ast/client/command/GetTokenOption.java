package com.lanretix.android.ast.client.command;

import com.lanretix.android.ast.auIdLogin;

/**
 * Options of a token request. authType is null when the caller gave none.
 */
public class GetTokenOption {
    public auIdLogin.ASTAuthType authType;

    public GetTokenOption(auIdLogin.ASTAuthType authType) {
        this.authType = authType;
    }

    public boolean hasAuthType() {
        return authType != null;
    }
}
