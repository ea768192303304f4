/*
 * Requests an auth token for a CP ID from the active Role and reports it on the main thread. exec
 * starts the role's getAuthToken with the activity, token type, force flag and options. An
 * accepted start leaves the result to the role's ILoginCallback, while a refused start is passed
 * straight to execCallback. execCallback finishes the command, then delivers either the token data
 * or the error.
 */
package com.lanretix.android.ast.client.command;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestGetTokenCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public class RequestGetToken extends RequestCommand {
    private String mCpId;
    private String mTokenType;
    private boolean mForce;
    private GetTokenOption mOption;
    private RequestGetTokenCallback mGetTokenCallback;

    public RequestGetToken(String masterCpId, Activity activity, String cpId, String tokenType, boolean force,
                           GetTokenOption option, RequestGetTokenCallback callback) {
        this.mMasterCpId = masterCpId;
        this.mActivity = activity;
        this.mCpId = cpId;
        this.mTokenType = tokenType;
        this.mForce = force;
        this.mOption = option;
        this.mGetTokenCallback = callback;
        this.shouldCancelNextCommand = false;
        this.isShowParentUpdateDialog = true;
    }

    /**
     * Returns true while the role waits for the login screen or the core; the role's callback then
     * reports the result. A refused start is reported here.
     */
    @Override
    boolean exec(Role role, Role.ILoginCallback callback) {
        if (role == null) {
            execError();
            return false;
        }
        auIdLogin.ASTResult result = role.getAuthToken(this.mMasterCpId, this.mActivity, this.mCpId,
                this.mTokenType, this.mForce, this.mOption, callback);
        // Any code other than NO_ERROR is sent to the caller at once in a RoleCallbackData that
        // holds only the result.
        if (result.getCode() != auLoginInternalError.ResultCode.NO_ERROR.getCode()) {
            execCallback(new RoleCallbackData(result));
            return false;
        }
        return true;
    }

    /**
     * Like RequestCommand.execCallback, but hands the token, the customer ID and the cache flag to
     * the caller.
     */
    @Override
    public void execCallback(final RoleCallbackData data) {
        final auIdLogin.ASTResult result = data.getResult();
        // finishCommand runs before the post, on the thread the result arrived on.
        finishCommand(data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mGetTokenCallback != null) {
                    if (result.getCode() == auLoginInternalError.ResultCode.NO_ERROR.getCode()) {
                        // On success the caller gets both the token and its secret from the same
                        // RoleCallbackData. With no callback set, the result is dropped.
                        mGetTokenCallback.onSuccess(data.getAccessToken(), data.getAccessTokenSecret(), data.isUseCacheData());
                    } else {
                        mGetTokenCallback.onError(result);
                    }
                }
                // Runs on the main thread after the callback, and also when no callback was set.
                finishCancelLoginSequence();
            }
        });
    }
}
