/*
 * Carries the result of a load-URL request: a URL, a next URL, a login ID and a login password,
 * each set once by the constructor and then only read back through getters, since the class offers
 * no setters.
 */
package com.lanretix.android.ast.client.nativeapirequest.response;

public class NativeAIPRequestResponseLoadURLForExternal extends NativeAIPRequestResponse {
    private String mURL;
    private String mNextURL;
    private String mLoginID;
    private String mLoginPassword;

    public NativeAIPRequestResponseLoadURLForExternal(String url, String nextURL, String loginID, String loginPassword) {
        mURL = url;
        mNextURL = nextURL;
        mLoginID = loginID;
        mLoginPassword = loginPassword;
    }

    public String getURL() {
        return mURL;
    }

    public String getNextURL() {
        return mNextURL;
    }

    public String getLoginID() {
        return mLoginID;
    }

    public String getLoginPassword() {
        return mLoginPassword;
    }
}
