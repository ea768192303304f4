/*
 * Outcome of an update check as reported to callers: success, or a version, network or server
 * failure.
 */
package com.lanretix.market.auinitialsetting;

public enum AuInitialSettingResult {

    /**
     * 処理正常
     */
    SUCCESS,
    
    /**
     * バージョンエラー。
     */
    ERROR_VERSION,
    
    /**
     * 通信エラー
     */
    ERROR_NETWORK,
    
    /**
     * APサーバエラー
     */
    ERROR_SERVER
}
