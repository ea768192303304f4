/*
 * Opens the role's settings menu screen as one request-queue command, holding the master ID, the
 * Activity to show over and the RequestCommandCallback; the role's login callback goes to
 * showSettingMenu so the menu's outcome arrives through it.
 */
package com.lanretix.android.ast.client.command;

import android.app.Activity;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.command.interfaces.RequestCommandCallback;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;

public class RequestShowSettingMenu extends RequestCommand {
    public RequestShowSettingMenu(String masterCpId, Activity activity, RequestCommandCallback callback) {
        this.mMasterCpId = masterCpId;
        this.mActivity = activity;
        this.mCallback = callback;
        this.shouldCancelNextCommand = false;
    }

    /**
     * Returns true while the role shows its screen; the role's callback then reports the result.
     * A refused start is reported here.
     */
    @Override
    boolean exec(Role role, Role.ILoginCallback callback) {
        if (role == null) {
            // No role means no menu, and execError ends the command.
            execError();
            return false;
        }
        auIdLogin.ASTResult result = role.showSettingMenu(this.mMasterCpId, this.mActivity, callback);
        if (result.getCode() != auLoginInternalError.ResultCode.NO_ERROR.getCode()) {
            // A code other than NO_ERROR is passed on inside the role's own ASTResult, with its
            // details kept.
            execCallback(new RoleCallbackData(result));
            return false;
        }
        return true;
    }
}
