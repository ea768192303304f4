/*
 * Wraps a LoginManager.AuthTokenCallback so each outcome, whether a token pair, an error with
 * details, or a request for a further user step, is posted to the main looper instead of running
 * on the caller's thread. The three doCallback overloads are told apart only by their argument
 * types.
 */
package com.lanretix.android.ast.client.login.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.LoginResult;

/**
 * Delivers the outcome of a token request to the screen's AuthTokenCallback on the main thread,
 * since the core answers from its worker threads.
 */
public class LoginAuthTokenCallback {
    private final LoginManager.AuthTokenCallback mCallback;
    /**
     * Bound to the main looper explicitly, so doCallback can be called from a thread that has no
     * Looper of its own.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LoginAuthTokenCallback(LoginManager.AuthTokenCallback callback) {
        mCallback = callback;
    }

    public void doCallback(final aSTCoreResult result, final String accessToken, final String accessTokenSecret,
                           final boolean usePremResult) {
        // The screen callback runs later, after doCallback has returned, in the order the posts
        // were made.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onResult(result, accessToken, accessTokenSecret, usePremResult);
            }
        });
    }

    public void doCallback(final LoginResult result, final Bundle errorDetail) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(result, errorDetail);
            }
        });
    }

    public void doCallback(final String secondaryAction, final Bundle errorDetail) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onNeedsSecondaryAction(secondaryAction, errorDetail);
            }
        });
    }
}
