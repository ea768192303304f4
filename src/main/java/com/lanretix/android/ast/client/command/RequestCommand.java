/*
 * Base for every queued command: it holds the master id, the caller's callback, flags read by the
 * manager, and an optional activity. Subclasses implement exec against the shared Role.
 * execCallback is the shared exit: it clears the manager's executing flag unless the result is
 * cancel-flagged, then on the main thread calls the callback's onSuccess or onError and lets the
 * manager fire a pending cancel-login callback.
 */
package com.lanretix.android.ast.client.command;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestCommandCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public abstract class RequestCommand {
    String mMasterCpId;
    RequestCommandCallback mCallback;
    boolean shouldCancelNextCommand;
    /**
     * Resolves the manager singleton when the command is constructed.
     */
    CommandManager commandManager = CommandManager.getInstance();
    /**
     * Read by CommandQueue.canCommandAdd; while it is false, the version-up dialog check is
     * skipped.
     */
    boolean isShowParentUpdateDialog;

    Activity mActivity;

    /**
     * Return true when the result will arrive later through the callback; return false when the
     * command is done and the queue should move on.
     */
    abstract boolean exec(Role role, Role.ILoginCallback callback);

    /**
     * Chooses the error by the manager's role generation result: 3 gives ERR_OTHER with a detail
     * string, and any other value gives ERR_CONNECTION_RESOURCE_SERVER.
     */
    void execError(){
        if (commandManager.getRoleGenerationResult() == 3) {
            LogUtil.d("debug-cmd", "RequestCommand error : ERR_OTHER");
            execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(
                    auLoginInternalError.ResultCode.ERR_OTHER, "File1001-Err0001")));
        } else {
            LogUtil.d("debug-cmd", "RequestCommand error : ERR_CONNECTION_RESOURCE_SERVER");
            execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(
                    auLoginInternalError.ResultCode.ERR_CONNECTION_RESOURCE_SERVER)));
        }
    }

    public void execCallback(RoleCallbackData data) {
        final auIdLogin.ASTResult result = data.getResult();
        // Runs synchronously before the post, so the executing flag is already clear when the
        // manager posts the next poll.
        finishCommand(data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    // Only the NO_ERROR code counts as success; any other code goes to onError
                    // with the full result.
                    if (result.getCode() == auLoginInternalError.ResultCode.NO_ERROR.getCode()) {
                        mCallback.onSuccess();
                    } else {
                        mCallback.onError(result);
                    }
                }
                // Runs even when mCallback is null.
                finishCancelLoginSequence();
            }
        });
    }

    String getMasterCpId(){
        return this.mMasterCpId;
    }

    void finishCommand(RoleCallbackData data) {
        // Results flagged as cancel come from commands that never ran, so they must not clear the
        // flag of the command that is running.
        if (!data.isCancel()) {
            commandManager.finishCommand();
        }
    }

    void finishCancelLoginSequence() {
        commandManager.finishCancelLoginSequence();
    }

    public Activity getActivity() {
        return mActivity;
    }
}
