/*
 * Runs login requests as the parent role. It reads the parent's login state from aSTCore and
 * either fetches a token at once or opens a login, agreement or permission screen, then reports
 * the outcome to the caller's callback. The public entry points check their arguments, read the
 * state and pass it on. doGetAuthToken and showSettingMenu either fetch directly or end in
 * doLogin. doLogin starts an ActivitySpy and hands the request off with an ILoginResponse whose
 * onSuccess and onError route on getRequestAction and may chain a relogin, a permission request or
 * a second getAuthToken. Steps share state through inherited fields such as
 * mAuthTokenRequestParam, mLoginStateManager, mActivitySpy and mRequest.
 */
package com.lanretix.android.ast.client.role;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTDecryptResult;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ILoginResponse;
import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.command.GetTokenOption;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.login.LoginResult;
import com.lanretix.android.ast.client.login.LoginStateManager;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ParentRole extends ASTCoreRole {

	//ログアウトでの動作が特殊。
	//trueの時は、親もaSTCoreのログアウトを呼んで完全にaSTCoreを初期化する
	//falseの時は、自分のauthtokenのキャッシュを破棄するだけ。
	private boolean mFullLogoutInLogoutByUserAction = false;

	/**
	 * mSelfParent holds the negation of selfParent, so each later use of mSelfParent sees the
	 * inverted flag, while doInitAsParent negates it back. applinkEnable alone picks the path that
	 * logoutByUserAction takes.
	 */
	ParentRole(Context context, boolean selfParent,boolean applinkEnable) {

		mContext = context;
		mSelfParent = !selfParent;
		mFullLogoutInLogoutByUserAction = applinkEnable;
	}

	/**
	 * Synchronized on this instance, like showSettingMenu. A null cpId, authTokenType or cb fails
	 * at once with ERR_PARAM; masterCpId, caller and option may be null here and go on to the
	 * inherited overload together with mSelfParent.
	 */
	@Override
	public synchronized auIdLogin.ASTResult getAuthToken(final String masterCpId, final Activity caller,
											   final String cpId,
											   final String authTokenType,
											   final boolean refresh,
											   final GetTokenOption option,
											   Role.ILoginCallback cb) {
		LogUtil.d("#debug#","ParentRole.getAuthToken() start.");

        if (cpId == null || authTokenType == null || cb == null) {
            return finishASTCoreRequest(auLoginInternalError.ResultCode.ERR_PARAM);
        }

        return getAuthToken(masterCpId, caller, cpId, authTokenType, refresh, option, mSelfParent, cb);
	}

	@Override
	aSTCoreResult prepareASTCore(aSTLoginInfo _loginInfo) {
		LoginManager loginMgr = getLoginManager();

		// Initializes aSTCore as parent under the name RoleFactory gives for this context, passing
		// the given login info and mSelfParent along.
		return loginMgr.doInitAsParent(
										mContext,
										RoleFactory.getParentName(mContext),
										_loginInfo,
										mSelfParent);
	}

	/**
	 * Chooses between a direct token fetch and a login screen from the login state. A null
	 * requestParam gives ERR_PARAM, and each screen path first needs an activity or fails with
	 * ERR_NEED_ACTIVITY. A screen path returns NO_ERROR at once, because the real outcome arrives
	 * later through the ILoginResponse built in doLogin.
	 */
	@Override
	auIdLogin.ASTResult doGetAuthToken(aSTLoginInfo _loginInfo,
									  final AuthTokenRequestParam requestParam, final Map<String, String> loginOption) {
		if (requestParam == null)
			return abortRequest(auLoginInternalError.ResultCode.ERR_PARAM);

		// The LoginStateManager is replaced on every call before the null check, so it is built
		// even when _loginInfo is null.
		mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.GET_AUTH_TOKEN, _loginInfo);
		// With no login info the state is unknown, so the login screen is opened.
		if (_loginInfo == null) {
			if (requestParam.activity == null) {
				return abortRequest(auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY);
			}
			doLogin(requestParam.activity, RoleFactory.getParentName(mContext), loginOption, "getAuthToken");
			return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
		}
		LoginManager.printASTLoginInfo(_loginInfo);
		switch(_loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
                if (requestParam.activity == null) {
                    return abortRequest(auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY);
                }
                doLogin(requestParam.activity, RoleFactory.getParentName(mContext), loginOption, "getAuthToken");
                return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
			// The user is logged in, so a token is fetched directly unless the alias is invalid or
			// the agreement screen is due.
			case aSTLoginInfo.ID_LOGIN:
			case aSTLoginInfo.FULL_LOGIN:
				clearGetAuthTokenOption(requestParam, loginOption) ;
				if( LoginManager.invalidAlias(_loginInfo)) {
					if (requestParam.activity == null) {
						return abortRequest(auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY);
					}
					// An invalid alias opens the login screen with enforceManualLogin set both on
					// requestParam and as "TRUE" in loginOption.
					requestParam.enforceManualLogin = true;
					loginOption.put("enforceManualLogin", "TRUE");
					doLogin(requestParam.activity, RoleFactory.getParentName(mContext), loginOption, "getAuthToken");

					return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
				}
				if (getLoginManager().needsShowAgreementScreen(
						mContext,
						_loginInfo, mContext.getPackageName())) {
					if (requestParam.activity == null) {
						return abortRequest(auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY);
					}
					// The agreement screen is opened for this app's own package name with request
					// action "agreement", not for the parent name.
					doLogin(requestParam.activity, mContext.getPackageName(), loginOption, "agreement");
					return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);
				}

				// aSTCore is initialized as parent before the fetch; a non-OK code from this step
				// or from the fetch aborts the request with that result.
				aSTCoreResult result = prepareASTCore(new aSTLoginInfo());
				if (result.getCode() != aSTCoreResult.CODE_OK) {
					return abortRequest(result);
				}
				result = getAuthToken( mAuthTokenRequestParam) ;
				if (result.getCode() != aSTCoreResult.CODE_OK) {
					return abortRequest(result);
				}
				return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);

			// The state value 4 is handled exactly like NO_LOGIN: the login screen opens if an
			// activity is given.
			case 4:
			case aSTLoginInfo.NO_LOGIN:
				if (requestParam.activity == null) {
					return abortRequest(auLoginInternalError.ResultCode.ERR_NEED_ACTIVITY);
				}
				doLogin(requestParam.activity, RoleFactory.getParentName(mContext), loginOption, "getAuthToken");
				return auLoginInternalError.createASTResult(auLoginInternalError.ResultCode.NO_ERROR);

			// Any other state ends the request with ERR_OTHER.
			default:
				return abortRequest(auLoginInternalError.ResultCode.ERR_OTHER);
		}
	}
	 @Override
    public synchronized auIdLogin.ASTResult showSettingMenu(String cpId, Activity caller, final Role.ILoginCallback cb) {
        LogUtil.d("#debug#","ParentRole.showSettingMenu() start.");

        if (caller == null || cb == null) {
            return finishASTCoreRequest(auLoginInternalError.ResultCode.ERR_PARAM);
        }

        // 常に将来的な呼び出し用のcallbackを生成。
        mMasterCpId = cpId;
        // The request ID from createRequestID is the same value later sent as loginRequestApiID.
        mShowSettingMenuRequestParam = new RequestParam();
        mShowSettingMenuRequestParam.request = "showSettingMenu";
        mShowSettingMenuRequestParam.selfParent = mSelfParent;
        mShowSettingMenuRequestParam.masterCpId = cpId;
        mShowSettingMenuRequestParam.activity = caller;
        mShowSettingMenuRequestParam.callback = cb;
        mShowSettingMenuRequestParam.requestApiID = createRequestID("showSettingMenu",mShowSettingMenuRequestParam);

        setupUserAgent();

        final aSTLoginInfo loginInfo = new aSTLoginInfo();
        // The login state is read for the parent name alone, passed as a one-element list;
        // loginInfo is filled by this call.
        aSTCoreResult astResult = getASTCore().getLoginState(
                Collections.singletonList(RoleFactory.getParentName(mContext)), loginInfo);
        if (astResult.getCode() != aSTCoreResult.CODE_OK) {
            return finishASTCoreRequest(astResult);
        }
        // mLoginStateManager and mAstCallback are set only after the state read succeeds, so a
        // failed read leaves the previous request's values in place.
        mLoginStateManager = new LoginStateManager(LoginStateManager.LoginRequest.SHOW_SETTING_MENU, loginInfo);
        mAstCallback = cb;

		Map<String, String> loginOption = new HashMap<>();
		loginOption.put("loginGaTrackerID", cpId);
		loginOption.put("loginParentSelf", mSelfParent ? "TRUE" : "FALSE");
		loginOption.put("loginRequestApiID", mShowSettingMenuRequestParam.requestApiID);

		LogUtil.d("#debug#", "ParentRole.showSettingMenu()  #-- loginInfo.getLoginState() = " + LoginManager.getStringLoginState(loginInfo.getLoginState()));
		switch(loginInfo.getLoginState()) {
            case aSTLoginInfo.NO_INIT:
            case aSTLoginInfo.USER_LOGIN:
            case aSTLoginInfo.ID_LOGIN:
            case aSTLoginInfo.FULL_LOGIN:
            case 4:
            case aSTLoginInfo.NO_LOGIN:
			    // Every known state, value 4 included, takes this path; NO_ERROR only means the
			    // screen was requested.
			    doLogin(caller, RoleFactory.getParentName(mContext), loginOption, "showSettingMenu");
                return finishASTCoreRequest(auLoginInternalError.ResultCode.NO_ERROR);
            default:
                return finishASTCoreRequest(auLoginInternalError.ResultCode.ERR_OTHER);
        }
    }

	@Override
	public auIdLogin.ASTResult registerId(final String cpId, final Activity caller, final Role.ILoginCallback cb) {
		LogUtil.d("#debug#","ParentRole.registerId() start.");

		if (caller == null || cb == null) {
            return finishASTCoreRequest(auLoginInternalError.ResultCode.ERR_PARAM);
        }

		final aSTLoginInfo loginInfo = new aSTLoginInfo();
		aSTCoreResult astResult = getASTCore().getLoginState(
				Collections.singletonList(RoleFactory.getParentName(mContext)), loginInfo);

		if (astResult.getCode() != aSTCoreResult.CODE_OK) {
			return finishASTCoreRequest(astResult);
		}

		return doRegisterId(loginInfo, cpId, caller, cb);
	}

	@Override
	public auIdLogin.ASTResult verifyCustomerId(final String alias, final Activity caller, final boolean always, final Role.ILoginCallback cb) {
		LogUtil.d("#debug#","ParentRole.verifyCustomerId() start.");

		if (caller == null || cb == null) {
			return finishASTCoreRequest(auLoginInternalError.ResultCode.ERR_PARAM);
		}

		final aSTLoginInfo loginInfo = new aSTLoginInfo();
		aSTCoreResult astResult = getASTCore().getLoginState(
				Collections.singletonList(RoleFactory.getParentName(mContext)), loginInfo);

		if (astResult.getCode() != aSTCoreResult.CODE_OK) {
			return finishASTCoreRequest(astResult);
		}

		return doVerifyCustomerId(loginInfo, alias, caller, always, cb);
	}


	@Override
	public void logoutByUserAction(final String cpId) {
		LogUtil.dTrace("#debugLogin", "ParentRole.logoutByUserAction");
		String current = mContext.getPackageName();
		if(	mFullLogoutInLogoutByUserAction) {
			LogUtil.d("#debugLogin", "ParentRole.logoutByUserAction selfParent");
			getASTCore().auIDLogout(Collections.singletonList(current));
			ParentStatus instance = ParentStatus.getInstance();
			instance.setRoleType(mContext, ParentStatus.RoleType.INIT);
			instance.setParent(mContext, "");
		} else {
			LogUtil.d("#debugLogin", "ParentRole.logoutByUserAction normalParent");
			getASTCore().delete_aSTAuthTokenInfo(current);
			setAppLogout();
		}

		auLoginManager.getInstance().setLogoutByUserActionInCore(mContext);
		auLoginManager.getInstance().notifyAppLogout();
	}

	@Override
	boolean judgeAndUpdateAppLogin_() {
		try {
			aSTCore astCore = getASTCore();
			doInitAsParent(astCore);
			return astCore.getAccountLoginAgreement(mContext.getPackageName());
		} catch (IllegalStateException e) {
			LogUtil.e("#debugLogin", "ChildRole.judgeAndUpdateAppLogin_" + " IllegalStateException");
			return false;
		}
	}


	@Override
	public void setAppLogout() {
		setAppLoginState(false);
	}

	@Override
	void setAppLogin() {
		setAppLoginState(true);
	}

	/**
	 * Writes the login agreement flag for this package. If the first write does not return the OK
	 * constant, aSTCore is initialized as parent and the write is tried once more, with the second
	 * result only logged. An IllegalStateException is logged and swallowed, so callers get no
	 * failure signal.
	 */
	private void setAppLoginState(boolean loginState) {
		try {
			aSTCore astCore = getASTCore();
			String current = mContext.getPackageName();
			aSTCoreResult result = astCore.setAccountLoginAgreement(current, loginState);
			LogUtil.d("#debugLogin", "ParentRole.setAppLoginState setAccountLoginAgreement state="+ loginState +" result=" + result);
			if (result != aSTCoreResult.OK) {
				doInitAsParent(astCore);
				result = astCore.setAccountLoginAgreement(current, loginState);
				LogUtil.d("#debugLogin", "ParentRole.setAppLoginState setAccountLoginAgreement2 state="+ loginState +" result=" + result);
			}
		} catch (IllegalStateException e) {
			LogUtil.e("#debugLogin", "ParentRole.setAppLoginState" + " IllegalStateException");
		}

	}

	/**
	 * Passes !mSelfParent, which equals the selfParent value the constructor received. The login
	 * info object is discarded, and an aSTCoreException is only logged.
	 */
	private void doInitAsParent(aSTCore astCore) {
		try {
			aSTLoginInfo loginInfo = new aSTLoginInfo();
			astCore.initAsParent(mContext, loginInfo ,!mSelfParent);
		} catch (aSTCoreException e) {
			LogUtil.e("#debugLogin", "ParentRole.doInitAsParent" + " IllegalStateException");
		}
	}

	/**
	 * Reopens the login screen for a follow-up request named in the login result. Every listed
	 * name sends the same options built from mAuthTokenRequestParam, with loginParentSelf fixed to
	 * "FALSE". Nothing happens when mAuthTokenRequestParam is null or when the name is not listed.
	 */
	private void doReLogin(String request, final Bundle result) {
		LogUtil.d("#debug#","ParentRole.doReLogin()  @-- request = " + request);

		Map<String,String> loginOption = new HashMap<>();

		switch (request) {
			case "tokenExpired":
			case "auidLockedError":
			case "churnIn":
			case "cantUseId":
			case "aliasNotEmail":
			case "loginPpmViaAgreement":
			case "churnOut":
			case "passwordCheckError":
			case "confirmPassword":
			case "signatureError":
			case "loginWithAnotherIdViaAgreement":
				if (null != mAuthTokenRequestParam) {
					loginOption.put("loginGaTrackerID", mAuthTokenRequestParam.masterCpId);
					loginOption.put("loginParentSelf", "FALSE");
					loginOption.put("aSTCoreArgCpId", mAuthTokenRequestParam.cpId);
					loginOption.put("aSTCoreArgAuthTokenType", mAuthTokenRequestParam.authTokenType);
					loginOption.put("aSTCoreArgRefresh", mAuthTokenRequestParam.refresh ? "TRUE" : "FALSE");
					doLogin(mAuthTokenRequestParam.activity, RoleFactory.getParentName(mContext), loginOption, request);
				}
				break;
			case "resolveURL":
				// The resolve URL is copied from the result bundle before the null check, so the
				// option is built even when no login follows.
				loginOption.put("requestResolveURL", result.getString("requestResolveURL"));
				if (null != mAuthTokenRequestParam) {
					loginOption.put("loginGaTrackerID", mAuthTokenRequestParam.masterCpId);
					loginOption.put("loginParentSelf", "FALSE");
					loginOption.put("aSTCoreArgCpId", mAuthTokenRequestParam.cpId);
					loginOption.put("aSTCoreArgAuthTokenType", mAuthTokenRequestParam.authTokenType);
					loginOption.put("aSTCoreArgRefresh", mAuthTokenRequestParam.refresh ? "TRUE" : "FALSE");
					doLogin(mAuthTokenRequestParam.activity, RoleFactory.getParentName(mContext), loginOption, request);
				}
				break;
		}
	}

	/**
	 * Shows the agreement screen again with ppmViaAgreementRequest set, using the calling
	 * activity's own package name. Unlike doReLogin it sends no aSTCoreArgRefresh. It does nothing
	 * when mAuthTokenRequestParam is null.
	 */
	private void doReLoginAfterPPMAgreement () {
		Map<String,String> loginOption = new HashMap<>();

		if (null != mAuthTokenRequestParam) {
			loginOption.put("aSTCoreArgAuthTokenType", mAuthTokenRequestParam.authTokenType);
			loginOption.put("loginGaTrackerID", mAuthTokenRequestParam.masterCpId);
			loginOption.put("aSTCoreArgCpId", mAuthTokenRequestParam.cpId);
			loginOption.put("loginParentSelf", "FALSE");
			loginOption.put("ppmViaAgreementRequest", "TRUE");
			doLogin(mAuthTokenRequestParam.activity, mAuthTokenRequestParam.activity.getPackageName(),
					loginOption, "agreement");
		}
	}

	@Override
	void doLogin(Activity activity, final String packageName, final Map<String, String> loginOption, String requestAction) {
		// Delegates to the overload below without an Intent.
		doLogin(activity, packageName, null, loginOption, requestAction);
	}

	@Override
	void doLogin(Activity activity, final String packageName, Intent intent, final Map<String, String> loginOption, String requestAction) {
		// A null activity, packageName or requestAction throws IllegalArgumentException instead of
		// returning an error code.
		if (activity == null || packageName == null || requestAction == null) {
			throw new IllegalArgumentException();
		}

		// The watcher starts before the login request is handed off. Any earlier watcher is
		// stopped first.
		if (null != mActivitySpy) {
			mActivitySpy.stop();
		}
		mActivitySpy = new ActivitySpy(activity);
		mActivitySpy.start();

		// The stub receives the outcome of the login screen. Its methods read
		// mAuthTokenRequestParam and mActivitySpy as they stand when the response arrives.
		doLogin(activity, packageName, intent, loginOption, requestAction, new ILoginResponse.Stub() {
			@Override
			public void onSuccess(String request, Bundle result) throws RemoteException {
				LogUtil.d("#debug#","ParentRole.doLogin() ILoginResponse.onSuccess()  @-- loginRequest = " + request);
				LogUtil.d("#debug#","ParentRole.doLogin() ILoginResponse.onSuccess()  @-- result       = " + result);

				// Each response stops the Activity watcher started when the login request was
				// issued.
				if (null != mActivitySpy) {
					mActivitySpy.stop();
				}

				// A null result bundle ends the request with ERR_OTHER.
				if (null == result) {
					doCallback(auLoginInternalError.ResultCode.ERR_OTHER,null,null,false);
					return;
				}

				// getRequestAction maps the request name to a number. Value 1 takes the token
				// path, values 2 to 4 only update the login state and report NO_ERROR, and any
				// other value does nothing.
				switch(getRequestAction(request)) {
					case 1: {
						// For a permission-only round trip the flag is cleared and getAuthToken is
						// posted to the main looper; only a failure is reported from that
						// runnable.
						if (result.getBoolean("loginRequestOnlyPermission", false)) {
							mAuthTokenRequestParam.onlyPermission = false;
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable(){
								@Override
								public void run() {
									aSTCoreResult astResult = getAuthToken(mAuthTokenRequestParam);
									LogUtil.e("#debug#","ParentRole.doLogin() getAuthToken = " + astResult);

									if (astResult.getCode() != aSTCoreResult.CODE_OK) {
										doCallback(astResult,null,null,false);
									}
								}
							});
							return;
						} else {
							clearGetAuthTokenOption(mAuthTokenRequestParam, null);
						}

						//これが有効な場合は、最優先でこの画面を表示する。
						String nextRequest = result.getString("loginNextRequest");
						if (null!=nextRequest && !nextRequest.isEmpty()) {
							doReLogin(nextRequest, result);
							mRequest = nextRequest;
							return;
						}

						//規約画面を表示した後、PPM遷移の対応をする場合
						if(request.equals("loginPpmViaAgreement")) {
							doReLoginAfterPPMAgreement();
							mRequest = "agreement";
							return;
						}

						mAuIdChangedViaAgreement = result.getBoolean("auIdChangedShowSettingMenuViaAgreement", false);

						// 改めてgetAuthTokenが必要な場合
						if(result.getBoolean("needsGetAuthToken", false)) {
							aSTCoreResult astResult = getAuthToken( mAuthTokenRequestParam) ;
							if (astResult.getCode() != aSTCoreResult.CODE_OK) {
								doCallback(astResult, null,null,false );
							}
						} else {
							// The login finished, so the app login state is updated and the
							// astCoreResult bytes are decrypted. A missing JSON key or a failed
							// decrypt reports ERR_OTHER; otherwise the token pair and cache flag
							// are reported.
							updateAppLoginState() ;
							aSTDecryptResult decryptResult = LoginManager.getInstance().getASTCore().decrypt(
									result.getByteArray("astCoreResult"), 1);
							if (decryptResult.getResult().getCode() == aSTCoreResult.CODE_OK) {
								JSONObject obj = null;
								try {
									obj = new JSONObject(decryptResult.getDecrypted());
									String accessToken = obj.getString("astCoreResultSecAccessToken");
									String accessTokenSecret = obj.getString("astCoreResultSecAccessTokenSecret");
									boolean useCacheData = obj.getBoolean("astCoreResultSecUseCacheData");
									doCallback(auLoginInternalError.ResultCode.NO_ERROR, accessToken, accessTokenSecret,useCacheData);
								} catch (JSONException e) {
									LogUtil.e("#debug#","ParentRole.doLogin()  JSONObject.getString failed.");
									doCallback(auLoginInternalError.ResultCode.ERR_OTHER,null,null,false);
								}
							} else {
								LogUtil.e("#debug#","ParentRole.doLogin()  decrypt failed. result="+decryptResult.getResult());
								doCallback(auLoginInternalError.ResultCode.ERR_OTHER,null,null,false);
							}
						}
						return;
					}
					case 2: //-- FALL THROUGH!!
					case 3: //-- FALL THROUGH!!
					// Values 2, 3 and 4 update the app login state and report NO_ERROR with no
					// token.
					case 4: {
						updateAppLoginState() ;
						doCallback(auLoginInternalError.ResultCode.NO_ERROR);
						break;
					}
				}
			}

			@Override
			public void onError(String request, int errorCode, Bundle info) throws RemoteException {
				LogUtil.e("#debug#","ParentRole.doLogin() ILoginResponse.onError()  @-- loginRequest = " + request);
				LogUtil.e("#debug#","ParentRole.doLogin() ILoginResponse.onError()  @-- errorCode    = " + errorCode);
				LogUtil.e("#debug#","ParentRole.doLogin() ILoginResponse.onError()  @-- info         = " + info);

				if (null != mActivitySpy) {
					mActivitySpy.stop();
				}

				switch (getRequestAction(request)) {
					case 1: {
						// On the token path, NEEDS_PERMISSION becomes a permission request with
						// onlyPermission set to true. onSuccess clears it when the result carries
						// loginRequestOnlyPermission. With no stored request param, ERR_PARAM is
						// reported with empty token strings.
						if (errorCode == LoginResult.NEEDS_PERMISSION.getCode()) { //requiredPermission取得
							if (mAuthTokenRequestParam == null) {
								doCallback(auLoginInternalError.ResultCode.ERR_PARAM, "", "", false);
								break;
							}
							mAuthTokenRequestParam.onlyPermission = true;
							requestPermission(mAuthTokenRequestParam);
						} else {
							doCallback(errorCode, info, null,null,false);
						}
						break;
					}
					case 2: //-- FALL THROUGH!!
					// Values 2 and 3 report the code and info; value 4 also passes the request
					// name.
					case 3: {
						doCallback(errorCode, info);
						break;
					}
					case 4: {
						doCallback(request,errorCode,info);
						break;
					}
				}
			}
		});

	}

}
