/*
 * Holds the outcome of one login request: client, request ID, request name, LoginResult, an
 * enforce flag and an optional Bundle. All are set once in the constructor and read through
 * getters, plus a debug dump of all six.
 */
package com.lanretix.android.ast.client.login;

import android.os.Bundle;

import com.lanretix.android.ast.client.LogUtil;

class LoginRequestResult {

    private String mClient;
    private int mRequestID;
    private String mLoginRequest;
    private LoginResult mLoginResult;
    private Bundle mInfo;
    private boolean mEnforce;

    /**
     * The argument order puts enforce before info, the reverse of the field order, so callers pass
     * the boolean fifth and the Bundle last.
     */
    LoginRequestResult(String client,
                       int requestID,
                       String loginRequest,
                       LoginResult loginResult,
                       boolean enforce,
                       Bundle info) {

        mClient = client;
        mRequestID = requestID;
        mLoginRequest = loginRequest;
        mLoginResult = loginResult;
        mInfo = info;
        mEnforce = enforce;
    }

    public String getClient() {
        return mClient;
    }

    int getRequestID() {
        return mRequestID;
    }

    public String getLoginRequest() {
        return mLoginRequest;
    }

    LoginResult getLoginResult() {
        return mLoginResult;
    }

    public Bundle getInfo() {
        return mInfo;
    }

    boolean isEnforce() {
        return mEnforce;
    }

    /**
     * Logs every field under the #debug# tag between two divider lines. mInfo is printed through
     * the Bundle's string form, and any null value prints as "null".
     */
    void printParams() {
        LogUtil.d("#debug#"," ------------------------------------------------");
        LogUtil.d("#debug#","  LoginRequestResult");
        LogUtil.d("#debug#","     #-- mClient       = " + mClient);
        LogUtil.d("#debug#","     #-- mRequestID    = " + mRequestID);
        LogUtil.d("#debug#","     #-- mLoginRequest = " + mLoginRequest);
        LogUtil.d("#debug#","     #-- mLoginResult  = " + mLoginResult);
        LogUtil.d("#debug#","     #-- mEnforce      = " + mEnforce);
        LogUtil.d("#debug#","     #-- mInfo         = " + mInfo);
        LogUtil.d("#debug#"," ------------------------------------------------");
    }
}
