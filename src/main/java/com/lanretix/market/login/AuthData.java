/*
 * Holds the authentication API response, copied from the parsed XRoot tree by convert.
 */
package com.lanretix.market.login;

import com.lanretix.market.api.Response;
import com.lanretix.market.xml.XRoot;

/**
 * 認証APIのレスポンス。
 */
public class AuthData extends Response {
    /** cocoaコード */
    public String cocoaCode;

    /** システムau ID */
    public String systemAuId;

    /** エイリアスau ID */
    public String aliasAuId;

    /** マーケット認証情報 */
    public String marketAuth;

    /** 更新間隔 */
    public Long updateInterval;

    /** au oneトークン */
    public String token;

    @Override
    protected void convert(XRoot xml) {
        // With no result element every field stays null; with a result but no auth element only
        // cocoaCode is filled.
        if (xml.result == null) {
            return;
        }

        cocoaCode = xml.result.cca_code;

        if (xml.auth == null) {
            return;
        }

        systemAuId = xml.auth.system_auone_id;
        aliasAuId = xml.auth.alias_au_id;
        marketAuth = xml.auth.market;
        // updateInterval is a boxed Long, so it stays null when the auth element is not reached.
        updateInterval = xml.auth.update_interval;
        token = xml.auth.auone_token;
    }
}
