package com.lanretix.android.ast.client.login.callback;

import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.client.login.LoginManager;

/**
 * Delivers the outcome of LoginManager.init to the screen's InitCallback.
 */
public class LoginInitCallback {
    public enum CallbackResult {
        SUCCESS,
        ERROR
    }

    private final LoginManager.InitCallback mCallback;

    public LoginInitCallback(LoginManager.InitCallback callback) {
        mCallback = callback;
    }

    /**
     * SUCCESS goes to onResult and ERROR to onError. With fromWorkerThread, the call is posted to
     * the main thread, because the screen handles it there.
     */
    public void doCallback(final CallbackResult callbackResult, final aSTCoreResult result,
                           final LoginManager.InitResultInfo resultInfo, boolean fromWorkerThread) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (callbackResult == CallbackResult.SUCCESS) {
                    mCallback.onResult(result, resultInfo);
                } else {
                    mCallback.onError(result);
                }
            }
        };
        if (fromWorkerThread) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
