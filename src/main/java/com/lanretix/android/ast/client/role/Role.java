/*
 * Declares what a login role offers: token fetch, the settings screen, ID registration, customer
 * ID checks, app login state and logout. Each request reports back later through ILoginCallback
 * with a RoleCallbackData. AuIdLoginInfo pairs a login flag with an update time.
 */
package com.lanretix.android.ast.client.role;

import android.app.Activity;

import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.command.GetTokenOption;

import java.util.ArrayList;

public interface Role {

	/**
	 * onFinish receives the one result object for a finished request.
	 */
	interface ILoginCallback {
		void onFinish(RoleCallbackData callbackData);
	}

	/**
	 * Both fields are set only in the package-private constructor and have no setters, so values
	 * are fixed once built; getUpdateTime is package-private as well.
	 */
	public class AuIdLoginInfo {
		private boolean auIdLogin;
		private long updateTime;

		AuIdLoginInfo(boolean auIdLogin, long updateTime) {
			this.auIdLogin = auIdLogin;
			this.updateTime = updateTime;
		}

		public boolean isAuIdLogin() {
			return auIdLogin;
		}

		long getUpdateTime() {
			return updateTime;
		}
	}

	boolean isALML();

	auIdLogin.ASTResult showSettingMenu(String cpId, Activity caller, ILoginCallback cb);

	auIdLogin.ASTResult getAuthToken(final String masterCpId, final Activity caller,
						   final String cpId,
						   final String authTokenType,
						   final boolean refresh,
						   final GetTokenOption option,
						   ILoginCallback cb);


	auIdLogin.ASTResult registerId(final String cpId, final Activity caller, final ILoginCallback cb);
	auIdLogin.ASTResult verifyCustomerId(final String alias, final Activity caller, final boolean always, final ILoginCallback cb);
	boolean judgeAndUpdateAppLogin();
	void setAppLogout();
	void logoutByUserAction(final String cpId);

	ArrayList<String> getRequiredPermissions(String cpId);
	void cancelLoginSequence();

	void checkASTLoginState(String cpId) ;
}
