package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;

public final /* synthetic */ class EmailAuthenticationCallback$_CC {
    /**
     * Casts the generic result to InvitationInfo; any other type throws ClassCastException.
     */
    public static void $default$onSuccess(EmailAuthenticationCallback _this, Object obj) {
        _this.onSuccess((InvitationInfo) obj);
    }
}
