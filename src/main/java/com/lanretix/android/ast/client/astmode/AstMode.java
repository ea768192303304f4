package com.lanretix.android.ast.client.astmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretix.android.ast.auIdLogin;

/**
 * Keeps the mode set by auIdLogin.setAstMode. Until one is set, the mode is ALML_MODE, so that an
 * ALML device uses ALML unless the app asks for the core.
 */
public final class AstMode {
    private static final String PREFERENCE_NAME = "com.lanretix.android.ast.ast_mode";
    private static final String KEY_AST_MODE = "ast_mode";

    private static final AstMode ownInstance = new AstMode();

    private AstMode() {}

    public static AstMode getInstance() {
        return ownInstance;
    }

    public auIdLogin.ASTMode getAstMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return auIdLogin.ASTMode.getState(sp.getInt(KEY_AST_MODE, auIdLogin.ASTMode.ALML_MODE.getInt()));
    }

    public synchronized void setAstMode(Context context, auIdLogin.ASTMode mode) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_AST_MODE, mode.getInt()).apply();
    }
}
