package com.lanretix.android.ast.ASTaCore.interfaces;

public final /* synthetic */ class IDAttributeCallback$_CC {
    /**
     * Casts the generic result to String; any other type throws ClassCastException.
     */
    public static void $default$onSuccess(IDAttributeCallback _this, Object obj) {
        _this.onSuccess((String) obj);
    }
}
