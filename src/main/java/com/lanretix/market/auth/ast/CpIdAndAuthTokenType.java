/*
 * Pairs a cpid with the auth type used to request its token.
 */
package com.lanretix.market.auth.ast;

class CpIdAndAuthTokenType {
    String cpid;
    String authType;
    CpIdAndAuthTokenType(String cpid, String authType) {
        this.cpid = cpid;
        this.authType = authType;
    }
}
