/*
 * Calls auIdLogin.getAuidToken in the background, silently or with an Activity depending on
 * mIsSilent. It repeats the call while it returns null or a nonzero code. When every attempt
 * fails, it saves the last result and, after the background work, hands it to the callback's
 * onError. On success nothing is reported here; the callback was already passed into getAuidToken.
 */
package com.lanretix.market.auth.ast;

import android.app.Activity;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.MarketAsyncTask;

public class AstCoreAccessTask extends MarketAsyncTask<Void,Void,Void> {

    private static final String TAG = "AstCoreAccessTask";

    /**
     * Retries allowed after the first call. Attempts run while i <= 10 and i grows by one per
     * failure, so the task gives up after 11 failed calls with 10 pauses of 100 ms between them.
     */
    public static final int MAX_COMMAND_RETRY = 10;

    auIdLogin mAuIdLogin;
    /** アクティビティ */
    Activity mActivity;

    /** CP */
    String mCpId;

    /** リフレッシュトークン使用フラグ */
    boolean mRefresh;

    /** 応答. */
    auIdLogin.IASTTokenCallback mCallback;

    boolean mIsSilent = false;

    boolean mIsError = false;

    auIdLogin.ASTResult mErrorResult = null;

    /**
     * コンストラクタ
     * @param iAuIdLogin
     * @param activity アクティビティ
     * @param cpid CPID
     * @param refresh リフレッシュトークン使用フラグ
     * @param callback 応答
     * @param isSilent アクティビティを使わずに取得する
     */
    public AstCoreAccessTask(auIdLogin iAuIdLogin, Activity activity, String cpid, boolean refresh, auIdLogin.IASTTokenCallback callback, boolean isSilent){
        mAuIdLogin = iAuIdLogin;
        mActivity = activity;
        mCpId = cpid;
        mRefresh = refresh;
        mCallback = callback;
        mIsSilent = isSilent;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int i = 0;
        while(i <= MAX_COMMAND_RETRY){
            auIdLogin.ASTResult result;
            if(mIsSilent){
                result = mAuIdLogin.getAuidToken(mCpId, mRefresh, mCallback);
            }else{
                result = mAuIdLogin.getAuidToken(mActivity, mCpId, mRefresh, mCallback);
            }
            if (result==null || result.getCode() != 0) {
                i++;
                if(i > MAX_COMMAND_RETRY){
                    if(mCallback != null){
                        // Stored only when a callback exists, so onPostExecute never calls onError
                        // on a null callback; the stored result is null when the last call
                        // returned none.
                        mErrorResult = result;
                        mIsError = true;
                    }
                    return null;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ;
                }
                KLog.d(TAG, "count:"+i);

                if(result != null){
                    KLog.d(TAG, "reslt code:"+result.getCode() + " getDescription()"+result.getDescription());
                }
            }else{
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(mIsError){
            mCallback.onError(mErrorResult);
        }
    }
}
