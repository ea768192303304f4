/*
 * Asks the active Role for the permissions that a master CP ID needs and returns them on the main
 * thread. exec answers synchronously and returns false on both paths. execCallback finishes the
 * command before it posts the list or the error to the caller.
 */
package com.lanretix.android.ast.client.command;

import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestGetRequiredPermissionsCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public class RequestGetRequiredPermissions extends RequestCommand {
    private RequestGetRequiredPermissionsCallback mPermissionsCallback;

    public RequestGetRequiredPermissions(String masterCpId, RequestGetRequiredPermissionsCallback callback) {
        this.mMasterCpId = masterCpId;
        this.mPermissionsCallback = callback;
        this.shouldCancelNextCommand = false;
    }

    @Override
    boolean exec(Role role, Role.ILoginCallback callback) {
        // Without a role, execError reports the failure and no permission list is produced.
        if (role == null) {
            execError();
            return false;
        }
        // The result here is always NO_ERROR, so the caller gets onSuccess with whatever list the
        // role returns.
        execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR),
                role.getRequiredPermissions(this.mMasterCpId)));
        return false;
    }

    /**
     * Like RequestCommand.execCallback, but hands the permission list to the caller.
     */
    @Override
    public void execCallback(final RoleCallbackData data) {
        final auIdLogin.ASTResult result = data.getResult();
        // finishCommand runs on the calling thread before the post, so it does not wait for the
        // main looper.
        finishCommand(data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPermissionsCallback != null) {
                    if (result.getCode() == auLoginInternalError.ResultCode.NO_ERROR.getCode()) {
                        mPermissionsCallback.onSuccess(data.getRequiredPermissions());
                    } else {
                        mPermissionsCallback.onError(result);
                    }
                }
                // Runs after the caller's callback, and also when no callback was given.
                finishCancelLoginSequence();
            }
        });
    }
}
