/*
 * Pairs a native API request, held as a string map, with its result. It exposes the request name,
 * callback and JavaScript response with empty-string defaults when either side is missing.
 */
package com.lanretix.android.ast.client.login;

import com.lanretix.android.ast.client.nativeapirequest.NativeAPIRequestResult;
import com.lanretix.android.ast.client.nativeapirequest.response.NativeAIPRequestResponse;

import java.util.Map;

class LoginInfo {
    private Map<String,String>   mRequest;
    private NativeAPIRequestResult mResult;

    LoginInfo(Map<String,String>  request, NativeAPIRequestResult  result) {
        mRequest = request;
        mResult  = result;
    }

    String getRequestName() {
        // The request name is stored under the "api" key. A missing key or missing map gives an
        // empty string.
        return (mRequest != null) ? LoginHelper.getRequestValue(mRequest, "api", "") : "";
    }

    String getCallback() {
        return (mRequest != null) ? LoginHelper.getRequestValue(mRequest, "callback", "") : "";
    }

    String getJavaScriptResponse() {
        return (mResult != null) ? mResult.getResult() : "";
    }
    
    NativeAIPRequestResponse getResponse() {
        // Unlike the string getters, a missing result gives null here rather than a default.
        return (mResult != null) ? mResult.getResponse() : null;
    }

    public Map<String,String> getRequest() {
        return mRequest;
    }

    public void setRequest(Map<String,String> request) {
        mRequest = request;
    }

    public NativeAPIRequestResult getResult() {
        return mResult;
    }

    public void setResult(NativeAPIRequestResult result) {
        mResult = result;
    }
}
