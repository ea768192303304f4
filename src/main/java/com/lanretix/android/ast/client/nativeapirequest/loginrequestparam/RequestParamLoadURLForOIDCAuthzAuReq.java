/*
 * Carries the Activity for the request that loads the OIDC authorization URL; it holds nothing
 * else.
 */
package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

import android.app.Activity;

public class RequestParamLoadURLForOIDCAuthzAuReq extends LoginRequestParam {
    public final Activity mActivity;

    public RequestParamLoadURLForOIDCAuthzAuReq(Activity activity) {
        this.mActivity = activity;
    }
}
