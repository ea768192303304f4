package com.lanretix.android.ast.client;

/**
 * Inner IF for callback
 */
interface auLoginInternalListener {

    /**
     * Login process success
     */
    void onLogin();

    /**
     * Logout process success
     */
    void onLogout();

    /**
     * Relogin process success
     */
    void onReLogin();

}
