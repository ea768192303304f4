/*
 * Extends the core result type with three client-side results, covering unusable browser custom
 * tabs and an unreachable server, each exposed as a shared constant.
 */
package com.lanretix.android.ast.client.login;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;

public class aSTCoreResult2 extends aSTCoreResult {
    private static final int CODE_CLIENT_ERROR_CUSTOM_TABS_INVALID = 1000;
    private static final int CODE_CLIENT_ERROR_CUSTOM_TABS_OLD_VERSION = 1001;
    private static final int CODE_CLIENT_ERROR_NOT_REACHABLE = 1002;

    /**
     * Private, so the three constants below are the only instances of this subclass.
     */
    private aSTCoreResult2(int code, String message) {
        super(code, message);
    }

    /**
     * Typed as the base class so they can be used wherever a core result is expected. Codes 1000
     * to 1002 equal those of the matching LoginResult constants.
     */
    public final static aSTCoreResult CLIENT_ERROR_CUSTOM_TABS_INVALID =
            new aSTCoreResult2(
                    CODE_CLIENT_ERROR_CUSTOM_TABS_INVALID,
                    "Chromeブラウザが無効のため Custom tabsが使えない"
            );

    public final static aSTCoreResult CLIENT_ERROR_CUSTOM_TABS_OLD_VERSION =
            new aSTCoreResult2(
                    CODE_CLIENT_ERROR_CUSTOM_TABS_OLD_VERSION,
                    "Chromeブラウザのバージョンが古いため Custom tabsが使えない"
            );

    public final static aSTCoreResult CLIENT_ERROR_NOT_REACHABLE =
            new aSTCoreResult2(
                    CODE_CLIENT_ERROR_NOT_REACHABLE,
                    "サーバー接続エラー"
            );
}
