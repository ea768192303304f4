/*
 * Command that has the role check login state for its master id and reports its result from within
 * exec.
 */
package com.lanretix.android.ast.client.command;

import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestCommandCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public class RequestCheckASTLoginState extends RequestCommand {
    public RequestCheckASTLoginState(String masterCpId, RequestCommandCallback callback){
        this.mMasterCpId = masterCpId;
        this.mCallback = callback;
        this.shouldCancelNextCommand = false;
    }

    /**
     * Always returns false, so the manager posts the next poll at once. The result is sent here:
     * NO_ERROR after the role call, or execError's result when there is no role. The
     * ILoginCallback argument is not used.
     */
    @Override
    boolean exec(Role role, Role.ILoginCallback callback) {
        if(role == null){
            execError();
            return false;
        } else {
            role.checkASTLoginState(this.mMasterCpId);
            execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
            return false;
        }
    }
}
