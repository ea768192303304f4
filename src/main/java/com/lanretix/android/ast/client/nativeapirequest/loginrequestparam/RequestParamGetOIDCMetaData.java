/*
 * Carries the Activity for a request that fetches OIDC metadata; nothing else is passed.
 */
package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

import android.app.Activity;

public class RequestParamGetOIDCMetaData extends LoginRequestParam {
    public final Activity mActivity;

    public RequestParamGetOIDCMetaData(Activity activity) {
        this.mActivity = activity;
    }
}
