package com.lanretix.android.ast.ASTaCore.interfaces;

public final class IDAttributeCallbackBridge {
    /**
     * Casts the generic result to String; any other type throws ClassCastException.
     */
    public static void onSuccess(IDAttributeCallback callback, Object result) {
        callback.onSuccess((String) result);
    }
}
