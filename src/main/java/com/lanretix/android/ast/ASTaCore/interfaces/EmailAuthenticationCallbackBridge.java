/*
 * Static helper that casts an untyped result to InvitationInfo and passes it to the callback's
 * onSuccess.
 */
package com.lanretix.android.ast.ASTaCore.interfaces;

import com.lanretix.android.ast.ASTaCore.model.InvitationInfo;

public final class EmailAuthenticationCallbackBridge {
    public static void onSuccess(EmailAuthenticationCallback callback, Object result) {
        // A result of any other type throws ClassCastException here; null passes through the cast
        // unchanged.
        callback.onSuccess((InvitationInfo) result);
    }
}
