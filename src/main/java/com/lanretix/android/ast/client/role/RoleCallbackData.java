/*
 * Carries a request's result plus whichever extra its constructor sets: a token pair with a cache
 * flag, a required-permission list or a cancel flag. Fields the chosen constructor does not set
 * keep their Java defaults, null or false, so readers must check which kind they were given.
 */
package com.lanretix.android.ast.client.role;

import com.lanretix.android.ast.auIdLogin;

import java.util.ArrayList;

/**
 * Client Roleからのコールバックで渡すレスポンス。
 */
public class RoleCallbackData {

	private auIdLogin.ASTResult result;
	private String accessToken;
	private String accessTokenSecret;
	private boolean useCacheData;
	private ArrayList<String> requiredPermissionList;
	private boolean cancel = false;

	public RoleCallbackData(auIdLogin.ASTResult result) {
		this.result = result;
	}

	public RoleCallbackData(auIdLogin.ASTResult result, boolean cancel) {
		this.result = result;
		this.cancel = cancel;
	}

	public RoleCallbackData(auIdLogin.ASTResult result, String accesToken, String accessTokenSecret,boolean useCacheData) {
		this.result = result;
		this.accessToken = accesToken;
		this.accessTokenSecret = accessTokenSecret;
		this.useCacheData = useCacheData;
	}

	public RoleCallbackData(auIdLogin.ASTResult result, ArrayList<String> requiredPermissionList) {
		this.result = result;
		this.requiredPermissionList = requiredPermissionList;
	}

	public auIdLogin.ASTResult getResult() {
		return result;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public boolean isUseCacheData() {
		return useCacheData;
	}

	/**
	 * Returns the stored list itself; the list constructor stores the caller's list as given, so
	 * both sides share it. It is null for the other constructors.
	 */
	public ArrayList<String> getRequiredPermissions() {
		return requiredPermissionList;
	}

	public boolean isCancel() {
		return cancel;
	}
}
