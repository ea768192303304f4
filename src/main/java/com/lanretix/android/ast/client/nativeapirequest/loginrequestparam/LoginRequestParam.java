package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

/**
 * What the login screen passes with a native request that needs more than the page's parameters
 * (requestMDNAuth, sendGAEvent, auIDLogin, fallbackAuIDLogin and the OIDC requests).
 */
public abstract class LoginRequestParam {
}
