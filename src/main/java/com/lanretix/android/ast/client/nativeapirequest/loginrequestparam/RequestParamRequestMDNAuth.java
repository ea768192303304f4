/*
 * Carries the Activity for MDN authentication along with two strings, the SMS send type and the
 * cached-MDN choice, which are kept as text exactly as given.
 */
package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

import android.app.Activity;

public class RequestParamRequestMDNAuth extends LoginRequestParam {
    public final Activity activity;
    public final String sendSMSType;
    public final String useCachedMdn;

    public RequestParamRequestMDNAuth(Activity activity, String sendSMSType, String useCachedMdn) {
        this.activity = activity;
        this.sendSMSType = sendSMSType;
        this.useCachedMdn = useCachedMdn;
    }
}
