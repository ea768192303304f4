/*
 * Carries only the tracker ID that an analytics event request is sent with.
 */
package com.lanretix.android.ast.client.nativeapirequest.loginrequestparam;

public class RequestParamSendGAEvent extends LoginRequestParam {
    public final String gaTrackerID;

    public RequestParamSendGAEvent(String gaTrackerID) {
        this.gaTrackerID = gaTrackerID;
    }
}
