/*
 * Logs the user out through a Role as one step of the request command queue, holding only the
 * master ID and the RequestCommandCallback that hears the outcome.
 */
package com.lanretix.android.ast.client.command;

import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestCommandCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public class RequestLogoutByUserAction extends RequestCommand {
    public RequestLogoutByUserAction(String masterCpId, RequestCommandCallback callback) {
        this.mMasterCpId = masterCpId;
        this.mCallback = callback;
        this.shouldCancelNextCommand = false;
    }

    /**
     * The logout finishes inside the role, so the command reports success at once and returns
     * false.
     */
    @Override
    boolean exec(Role role, Role.ILoginCallback callback) {
        if (role == null) {
            // A missing role ends the command through execError instead of a result.
            execError();
            return false;
        }
        role.logoutByUserAction(this.mMasterCpId);
        // NO_ERROR is reported regardless, since the logout call's outcome is not checked.
        execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR)));
        return false;
    }
}
