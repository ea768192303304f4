/*
 * Fetches tokens for a list of cpids one after another through auIdLogin and hands all of them to
 * a callback at once. execute resets the counter, each request is posted to the main looper, and
 * every reply, success or error, stores a pair under the current cpid and then either starts the
 * next request or delivers the map. mCount indexes the entry in flight, so only one request may be
 * outstanding at a time.
 */
package com.lanretix.market.auth.ast;

import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.auIdLogin;

import java.util.HashMap;
import java.util.Map;

class GetOtherTokensTask {

    private auIdLogin m_auIdLogin;
    private CpIdAndAuthTokenType[] mCpids;
    private IGetOtherTokensCallback mCallback;
    private Integer mCount;
    private Integer mCpIdsSize;
    /**
     * Keyed by cpid with {access token, secret token}; a repeated cpid keeps only its last pair.
     */
    private Map<String, String[]> tokens = new HashMap<>();

    GetOtherTokensTask(auIdLogin auIdLogin, CpIdAndAuthTokenType[] cpids, IGetOtherTokensCallback callback) {
        m_auIdLogin = auIdLogin;
        mCpids = cpids;
        mCallback = callback;
    }

    void execute() {
        mCpIdsSize = mCpids.length;
        mCount = 0;
        execute_(false, mAstTokenCallback);
    }

    private void execute_(final boolean refresh, final auIdLogin.IASTTokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String cpid = mCpids[mCount].cpid;
                String authType = mCpids[mCount].authType;
                m_auIdLogin.getAuthToken(cpid, authType, refresh, callback);
            }
        });
    }

    private void handleResult(String accessToken, String accessSecretToken) {
        tokens.put(mCpids[mCount].cpid, new String[]{accessToken, accessSecretToken});
        mCount++;
        if (mCount >= mCpIdsSize) {
            mCallback.onResult(tokens);
        } else {
            execute_(false, mAstTokenCallback);
        }
    }

    private auIdLogin.IASTTokenCallback mAstTokenCallback = new auIdLogin.IASTTokenCallback() {
        @Override
        public void onSuccess(String accessToken, String accessSecretToken) {
            handleResult(accessToken, accessSecretToken);
        }

        @Override
        public void onError(auIdLogin.ASTResult astResult) {
            // エラーの場合は空とする
            handleResult("", "");
        }
    };
}
