/*
 * Carries the outcome of one native API request: a result string, the core result it came from,
 * and an optional typed response that stays null when the two-argument constructor is used. Only
 * the result string can be replaced after construction, through setResult.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.client.nativeapirequest.response.NativeAIPRequestResponse;

public class NativeAPIRequestResult {
    private String mResult;
    private NativeAIPRequestResponse mResponse;
    private aSTCoreResult mAstCoreResult;
    
    NativeAPIRequestResult(String result, aSTCoreResult astCoreResult) {
        mResult = result;
        mAstCoreResult = astCoreResult;
        mResponse = null;
    }
    
    NativeAPIRequestResult(String result, NativeAIPRequestResponse response, aSTCoreResult astCoreResult) {
        mResult = result;
        mAstCoreResult = astCoreResult;
        mResponse = response;
    }

    public String getResult() {
        return mResult;
    }
    
    public aSTCoreResult getASTCoreResult() {
        return mAstCoreResult;
    }
    
    public NativeAIPRequestResponse getResponse() {
        return mResponse;
    }
    
    public void setResult(String result) {
        this.mResult = result;
    }
}
