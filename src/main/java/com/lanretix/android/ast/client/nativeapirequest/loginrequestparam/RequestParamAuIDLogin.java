/*
 * Carries the two WebViews the login request needs: one named for the client and one for the core.
 */
package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

import android.webkit.WebView;

public class RequestParamAuIDLogin extends LoginRequestParam {
    public final WebView webViewFoClient;
    public final WebView webViewFoASTCore;

    public RequestParamAuIDLogin(WebView webViewFoClient, WebView webViewFoASTCore) {
        this.webViewFoClient = webViewFoClient;
        this.webViewFoASTCore = webViewFoASTCore;
    }
}
