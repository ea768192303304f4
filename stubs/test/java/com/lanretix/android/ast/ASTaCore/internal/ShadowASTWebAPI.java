// Stand-in for the native login core: the natives of aSTWebAPI, the endpoints of the service's one-time APIs (answered by stubs.ast.ResourceServer).
package com.lanretix.android.ast.ASTaCore.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.ast.SignIn;

@Implements(className = "com.lanretix.android.ast.ASTaCore.internal.aSTWebAPI")
public class ShadowASTWebAPI {
    @Implementation
    protected static String getAPIauTokenOneTimeAuth() {
        return SignIn.BASE + "/api/auTokenOneTimeAuth";
    }

    @Implementation
    protected static String getAPI_auIDTokenReissue() {
        return SignIn.BASE + "/api/auIDTokenReissue";
    }

    @Implementation
    protected static String getAPI_auIDTokenOneTimeAuth() {
        return SignIn.BASE + "/api/auIDTokenOneTimeAuth";
    }

    @Implementation
    protected static String getJudgeAuNetworkUrl() {
        return SignIn.BASE + "/api/judgeAuNetwork";
    }
}
