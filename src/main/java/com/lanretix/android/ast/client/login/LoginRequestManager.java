/*
 * Runs one native API request for the login flow and reports its outcome through a
 * LoginRequestManagerCallback. The constructor creates a NativeAPIRequestInfo and hands that same
 * object to the NativeAPIRequestWorker, so the info getters and setters here act on the object the
 * worker was given. A request calls onStartRequest, passes the command to the worker, then turns
 * the worker's result into onFinishRequest or onError on the most recently registered callback.
 */
package com.lanretix.android.ast.client.login;

import android.content.Context;
import android.os.Bundle;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestCallback;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestInfo;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestResult;
import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestWorker;
import com.lanretix.android.ast.client.nativeapirequest.loginrequestparam.LoginRequestParam;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LoginRequestManager {

    private final NativeAPIRequestInfo mNativeAPIRequestInfo;
    private final NativeAPIRequestWorker mNativeAPIRequestWorker;
    /**
     * Replaced on every request and read only when a result arrives. So a result from an earlier
     * request that completes after a newer one has started is delivered to the newer callback.
     */
    private LoginRequestManagerCallback mCallback;

    interface LoginRequestManagerCallback {
        void onStartRequest(Map<String, String> commandInfo);
        void onFinishRequest(Map<String, String> commandInfo, NativeAPIRequestResult result);
        void onFinishRequest(LoginResult resultCode, Bundle result);
        void onError(LoginResult resultCode, Bundle result);
    }

    LoginRequestManager(Context context) {
        mNativeAPIRequestInfo = new NativeAPIRequestInfo(context);
        mNativeAPIRequestWorker = new NativeAPIRequestWorker(context, mNativeAPIRequestInfo);
    }

    void setGaTrackerID(String trackerId) {
        mNativeAPIRequestWorker.setGaTrackerID(trackerId);
    }

    void setPpmAllDisagreeInfoArray(aSTCore.allDisagreeInfo[] allDisagreeInfoArray) {
        mNativeAPIRequestWorker.setPpmAllDisagreeInfoArray(allDisagreeInfoArray);
    }

    String getNativeAPIRequestInfo(String key) {
        return mNativeAPIRequestInfo.getInfo(key);
    }

    String[] getNativeAPIRequestInfoArray(String key) {
        return mNativeAPIRequestInfo.getInfoArray(key);
    }

    void setNativeAPIRequestInfo(String key, boolean value) {
        mNativeAPIRequestInfo.setInfo(key, value);
    }

    void setNativeAPIRequestInfo(String key, String value) {
        mNativeAPIRequestInfo.setInfo(key, value);
    }

    void setNativeAPIRequestInfoForActiveIdInfo(aSTLoginInfo loginInfo, aSTCore.auIDAttributeInfo attributeInfo) {
        mNativeAPIRequestWorker.setNativeAPIRequestInfoForActiveIdInfo(loginInfo, attributeInfo);
    }

    String[] getKeyAll() {
        return mNativeAPIRequestInfo.getKeyAll();
    }

    /**
     * Both commandInfo and callback must be non-null, otherwise IllegalArgumentException is thrown
     * before anything is stored or started.
     */
    void requestNativeAPI(String requestName, Map<String, String> commandInfo, LoginRequestParam param, LoginRequestManagerCallback callback) {
        if (commandInfo == null || callback == null) {
            throw new IllegalArgumentException();
        }

        handleRequest(requestName, commandInfo, param, callback);
    }

    private void handleRequest(String requestName, Map<String, String> commandInfo, LoginRequestParam param, LoginRequestManagerCallback callback) {

        mCallback = callback;
        // Without an api key the worker is never called and onStartRequest is skipped; the request
        // ends at once with INVALID_VALUE.
        if (commandInfo == null || !commandInfo.containsKey("api")) {
            finishRequest(LoginResult.INVALID_VALUE, null);
        } else {
            startRequest(commandInfo);
            // The core is fetched from the LoginManager singleton at request time, not held by
            // this object.
            aSTCore astCore = LoginManager.getInstance().getASTCore();

            mNativeAPIRequestWorker.handleNativeRequest(requestName, astCore, commandInfo, param, new NativeAPIRequestCallback() {
                @Override
                public void onResult(Map<String, String> commandInfo, NativeAPIRequestResult callbackResult) {
                    if (callbackResult != null) {
                        printJsResult(callbackResult.getResult());
                    }
                    finishRequest(commandInfo, callbackResult);
                }
            });
        }
    }

    private void startRequest(Map<String, String> commandInfo) {
        if (mCallback != null) {
            mCallback.onStartRequest(commandInfo);
        }
    }

    /**
     * A null worker result becomes UNKNOWN_ERROR; a non-null result is passed on unchanged with
     * its commandInfo.
     */
    private void finishRequest(Map<String, String> commandInfo, NativeAPIRequestResult callbackResult) {
        if (mCallback != null) {
            if (callbackResult == null) {
                finishRequest(LoginResult.UNKNOWN_ERROR, null);
            } else {
                mCallback.onFinishRequest(commandInfo, callbackResult);
            }
        }
    }

    /**
     * Only AST_CORE_OK and SUCCESS count as success here; every other LoginResult, including
     * UNKNOWN_ERROR and INVALID_VALUE, goes to onError, with whatever Bundle was given, null in
     * both callers above.
     */
    private void finishRequest(LoginResult result, Bundle resultInfo) {
        if (mCallback != null) {
            if (result.equals(LoginResult.AST_CORE_OK) || result.equals(LoginResult.SUCCESS)) {
                mCallback.onFinishRequest(result, resultInfo);
            } else {
                mCallback.onError(result, resultInfo);
            }
        }
    }

    void cleanUp() {
        mNativeAPIRequestWorker.cleanUp();
    }

    /**
     * Debug logging only. An empty string is skipped, valid JSON is logged re-indented by four
     * spaces, and text that does not parse as a JSON object just logs the exception, so a
     * malformed result does not stop finishRequest from running.
     */
    private void printJsResult(String json) {
        if(json.isEmpty())return;

        try {
            JSONObject jsJson = new JSONObject(json);
            LogUtil.d("#debug#", " json = " + jsJson.toString(4));
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }

    }
}
