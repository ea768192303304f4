/*
 * Implements Role by handing token requests to ALMLWrapper and keeping the app's login record
 * (AppLoginStatus) in step with the device-wide record (ALMLAuIdLoginStatus). getAuthToken saves
 * its arguments in mGetAuthTokenParams. It may first go through a GET_ACCOUNTS permission activity
 * and an account-visibility service, whose AIDL stub callbacks resume the request by posting
 * doGetAuthToken with the saved arguments. Token results refresh the device record, mark the app
 * logged in on success and reach the saved callback once, after which the callback reference is
 * cleared. Only one pending request is held, so a new getAuthToken call replaces the previous one.
 */
package com.lanretix.android.ast.client.role;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.ast.IRuntimePermissionResponse;
import com.lanretix.android.ast.ISetupAccountVisibilityResponse;
import com.lanretix.android.ast.auIdLogin.ASTResult;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.alml.ALMLRuntimePermissionActivity;
import com.lanretix.android.ast.client.alml.ALMLSetupAccountVisibilityService;
import com.lanretix.android.ast.client.alml.ALMLWrapper;
import com.lanretix.android.ast.client.alml.RuntimePermissionResponse;
import com.lanretix.android.ast.client.alml.SetupAccountVisibilityResponse;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.auLoginInternalError.ResultCode;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.command.GetTokenOption;
import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.android.ast.client.loginstatus.ALMLAuIdLoginStatus;
import com.lanretix.android.ast.client.loginstatus.AppLoginStatus;
import com.lanretix.android.ast.client.resource.ErrorStrings;

import java.util.ArrayList;
import java.util.Map;

/**
 * ALMLのエミュレータ
 *
 */
public class ALMLEmuRole implements Role {

	/** 認証エラー時のダイアログメッセージを呼び出すキー */
	private static final String KEY_MESSAGE_ALML_APPLICATION_ERROR = "string_error_9099_message";

	/** au IDの設定/変更画面を呼び出す場合のScheme */
	private static final String START_AST_SCHME = "control-auoneidsetting://application.start";

	/** au ID設定/変更画面のパッケージ名 */
	private static final String AST_PACKAGE = "com.lanretix.android.auoneidsetting";
	
	/** au one Marketのパッケージ名 */
	private static final String MARKET_PACKAGE = "com.lanretix.market";

	/**
	 * Context used for package, permission, service and login-status lookups; the AlertDialog
	 * needs the caller's Activity instead.
	 */
	private Context mContext;

	/** アプリのログイン状態 */
	private final AppLoginStatus mAppLoginStatus;

	/**
	 * Arguments of the latest getAuthToken call, kept so the permission and visibility callbacks
	 * can resume the same request later. A non-null callback means a request is still waiting for
	 * its single result.
	 */
	private GetAuthTokenParams mGetAuthTokenParams = new GetAuthTokenParams();

	/**
	 * Plain holder with no copying or locking; fields are overwritten in place by
	 * saveGetAuthTokenParams and read by the resume paths and the debug log.
	 */
	private class GetAuthTokenParams {
		String masterCpId;
		Activity activity;
		String cpId;
		String authTokenType;
		boolean refresh;
		ILoginCallback callback;
	}

	/**
	 * コンストラクタ。
	 * @param context
	 */
	/* package */ ALMLEmuRole(Context context) {
		// Kept for the object's lifetime and used by every status and package query below.
		mContext = context;
		mAppLoginStatus = AppLoginStatus.getInstance();

		// Syncs the device-wide record with the current alias as soon as the role is created, so
		// judgeAndUpdateAppLogin starts from fresh data.
		initAuIdStatus();
	}

	/**
	 * ログインシーケンスキャンセル処理を行う。
	 */
	@Override
	public void cancelLoginSequence() {
		//最新化(getAuthToken)中のキャンセルの場合
		//ログインから必要な処理をまとめて呼び出します。
		sendCancelCommandBroadcast();

		// Reports CANCEL_COMMAND only when a request is pending. Clearing the callback afterwards
		// means a late ALMLWrapper result reaching callGetAuthTokenCallback is dropped instead of
		// delivered a second time.
		if (mGetAuthTokenParams.callback != null) {
			final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(ResultCode.CANCEL_COMMAND));
			mGetAuthTokenParams.callback.onFinish(callbackData);

			finishGetAuthToken();
		}

	}

	/** コールバック */
	private void callGetAuthTokenCallback(final RoleCallbackData callbackData) {
		// The null check limits each saved request to one result; a second call after
		// finishGetAuthToken does nothing.
		if (mGetAuthTokenParams.callback != null) {
			mGetAuthTokenParams.callback.onFinish(callbackData);

			finishGetAuthToken();
		}
	}
	
	/** 情報を破棄 */
	private void finishGetAuthToken() {
		// Only the callback is cleared; activity, cpId and the other fields stay, so a posted
		// doGetAuthToken(mGetAuthTokenParams) still sees the last values.
		mGetAuthTokenParams.callback = null;
	}
	
	/** キャンセル通知を送信 */
	private void sendCancelCommandBroadcast() {
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // process, such as a running LoginActivity.
        final Intent cancelIntent = new Intent("intent.action.CANCEL_COMMAND");
		cancelIntent.setClass(mContext, LoginActivity.class);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(cancelIntent);
	}

	/**
	 * トークンを取得する。
	 * @param masterCpId マスタCPのID
	 * @param activity 画面
	 * @param cpId CPのID
	 * @param authTokenType 認証トークンタイプ
	 * @param refresh refreshフラグ
	 * @param getTokenOption GetTokenOption
	 * @param callback ログインコールバック
	 */
	@Override
	public ASTResult getAuthToken(
			String masterCpId,
			Activity activity,
			String cpId,
			String authTokenType,
			boolean refresh,
			GetTokenOption getTokenOption,
			final ILoginCallback callback) {

		// Rejected before the arguments are saved, so a request already pending keeps its
		// callback.
		if (authTokenType == null) {
			return auLoginInternalError.createASTResult(ResultCode.ERR_PARAM);
		}

		// Saved before any branch, because the permission and visibility paths finish later and
		// read this copy rather than the method arguments.
		saveGetAuthTokenParams(masterCpId, activity, cpId, authTokenType, refresh, callback);

		// On API 23 and above without GET_ACCOUNTS, the permission screen is opened and its
		// NO_ERROR return only means it started; the token fetch continues from onGrant.
		if (needsRuntimePermissions()) {
			return auLoginInternalError.createASTResult(requestPermissions(activity));
		}

		// On API 26 and above with an empty alias, the visibility service runs first if the
		// AST_PACKAGE app is installed and enabled; otherwise the token is fetched directly.
		if (needsSetupAccountVisibility(mContext) && Util.isPackageInstalled(mContext, AST_PACKAGE) && isPackageEnabled(AST_PACKAGE)) {
			return auLoginInternalError.createASTResult(startSetupAccountVisibilityService());
		}
		
		return doGetAuthToken(activity, cpId, authTokenType, refresh);
	}

	/**
	 * au IDの設定・変更画面を表示する
	 * @param masterCpId
	 * @param activity
	 * @param callback
	 */
	@Override
	public ASTResult showSettingMenu(
			String masterCpId,
			Activity activity,
			final ILoginCallback callback) {

        // The method itself returns NO_ERROR; the chosen code goes to the callback. For example,
        // AST_PACKAGE installed but disabled returns NO_ERROR while ALML_DISABLED_AUIDSETTING is
        // delivered.
        ResultCode resultCode = ResultCode.NO_ERROR;
        
		// au IDの設定（変更）
		if (Util.isPackageInstalled(mContext, AST_PACKAGE)) {
			if (isPackageEnabled(AST_PACKAGE)) {
				//アプリが無効化されているかチェック
				final Uri uri = Uri.parse(START_AST_SCHME);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					resultCode = ResultCode.ALML_APPLICATION_ERROR;
				}
			} else {
				//アプリが無効化無効化されている場合、サービスエラーとする
				resultCode = ResultCode.ALML_DISABLED_AUIDSETTING;
			}
		}
		//au ID設定・変更画面ＮＧ  au one Marketが導入されている場合は、au one Marketを起動する。
		else if (Util.isPackageInstalled(mContext, MARKET_PACKAGE)) {
			// This branch opens the same START_AST_SCHME URI as the one above, and a disabled
			// MARKET_PACKAGE maps to ALML_APPLICATION_ERROR, not ALML_DISABLED_AUIDSETTING.
			if (isPackageEnabled(MARKET_PACKAGE)) {
				//アプリが無効化されているかチェック
				final Uri uri = Uri.parse(START_AST_SCHME);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					resultCode = ResultCode.ALML_APPLICATION_ERROR;
				}
			} else {
				//アプリが無効化無効化されている場合、サービスエラーとする
				resultCode = ResultCode.ALML_APPLICATION_ERROR;
			}
		}
		else {
			//au one Marketが導入されていない場合、サービスエラーとする。
			resultCode = ResultCode.ALML_AUONE_MARKET_NOT_INSTALLED;
		}
		final ResultCode result = resultCode;
		// The callback runs on a new background thread, so a callback that touches views has to
		// move to the UI thread itself.
		new Thread(new Runnable() {

			/** 実行 */	
			@Override
			public void run() {
				final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result));
				callback.onFinish(callbackData);
			}
		}).start();
		return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
	}

	/**
	 * Not supported in this role; the error is returned synchronously and the callback is not
	 * used.
	 */
	@Override
	public ASTResult registerId(String masterCpId, Activity activity, ILoginCallback callback) {
		return auLoginInternalError.createASTResult(ResultCode.ERR_UNSUPPORTED_API);
	}

	@Override
	public ASTResult verifyCustomerId(String masterCpId, Activity activity, boolean mandatory, ILoginCallback callback) {
		return auLoginInternalError.createASTResult(ResultCode.ERR_UNSUPPORTED_API);
	}

	/**
	 * 認証トークンを取得する。
	 * @param activity 画面
	 * @param cpId CPのID
	 * @param authTokenType 認証トークンタイプ
	 * @param refresh refreshフラグ
	 * @return ログイン結果
	 */
	private ASTResult doGetAuthToken(final Activity activity, final String cpId, final String authTokenType, final boolean refresh) {
		final ALMLWrapper alml = new ALMLWrapper();
		// Only "auone_token" uses getAuOneToken or its silent form; any other type goes to
		// getAuOneOther, which needs an Activity.
		if (!authTokenType.equals("auone_token")) {
			//au one ID トークン以外取得
			if (activity == null) {
				// The callback is cleared without being called, because the error is returned
				// synchronously instead.
				finishGetAuthToken();
				return auLoginInternalError.createASTResult(ResultCode.ERR_NEED_ACTIVITY);
			}

			alml.getAuOneOther(activity, cpId, authTokenType, refresh, new ALMLWrapper.IALMLAuOneOtherTokenCallback() {
				@Override
				public void onGetAuOneOtherResult(final int result, final String otiToken, final Map<String, Object> map) {
					// Result -99 together with error_code 3051, 3052 or 3053 shows the
					// confirmation dialog, which delivers the result after the user responds;
					// every other result is delivered at once.
					if (result == -99 && isCertificationError(map)) {
						showAuthConfirmDialog(activity, result);
					} else {
				        updateAuidLoginInfo();
						// For other token types, otiToken goes in the second slot and the third is
						// null, whereas the auone_token branches pass cpid and token.
						final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), otiToken, null, true);
						setAppLogin(result);
				    	callGetAuthTokenCallback(callbackData);
					}
				}
			});
		} else {
			//activity == null の場合は画面なしで取得
			if (activity == null) {
				// With no Activity, the silent variant is used with mContext, so no screen is
				// shown.
				alml.getAuOneTokenSilent(mContext, cpId, refresh, new ALMLWrapper.IALMLTokenCallback() {
					@Override
					public void onGetAuOneTokenResult(final int result, final String cpid, final String token, final Map<String, Object> map) {
				        updateAuidLoginInfo();
						final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), cpid, token, true);
						setAppLogin(result);
				    	callGetAuthTokenCallback(callbackData);
					}
				});
			} else {
				//通常のログイン
				alml.getAuOneToken(activity, cpId, refresh, new ALMLWrapper.IALMLTokenCallback() {
					@Override
					public void onGetAuOneTokenResult(final int result, final String cpid, final String token, final Map<String, Object> map) {
				        updateAuidLoginInfo();
						final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), cpid, token, true);
						setAppLogin(result);
				    	callGetAuthTokenCallback(callbackData);
					}
				});
			}
		}
		// NO_ERROR only means the request was started; the real outcome arrives through the saved
		// callback.
		return auLoginInternalError.createASTResult(ResultCode.NO_ERROR);
	}
	
	/**
	 * 認証トークンを取得する。
	 * @param params
	 * @return ログイン結果
	 */
	private ASTResult doGetAuthToken(GetAuthTokenParams params) {
		// Overload used by the posted resume paths, which pass the shared mGetAuthTokenParams.
		if (params == null) {
			//ここには通らない想定
			finishGetAuthToken();
			return auLoginInternalError.createASTResult(ResultCode.ERR_PARAM);
		}
		return doGetAuthToken(params.activity, params.cpId, params.authTokenType, params.refresh);
	}

	/**
	 * 必要な実行時権限を返す
	 * @param masterCpId
	 * @return 必要な実行時権限
	 */
	@Override
	public ArrayList<String> getRequiredPermissions(String masterCpId) {
		// Only GET_ACCOUNTS is checked, so the list holds that one permission when it is missing
		// and is empty when it is granted.
		final ArrayList<String> required = new ArrayList<String>();
		final String[] values = {Manifest.permission.GET_ACCOUNTS};

		for (final String per : values) {
			if (!Util.isPermissionAcquired(mContext, per)) {
				required.add(per);
			}
		}
		
		LogUtil.dTrace("#debug6#", "ALMLEmuRole getRequiredPermissions required=" + required.size());
		return required;
	}

	/**
	 * ユーザー操作によるログアウトを行う
	 * @param masterCpId
	 */
	@Override
	public void logoutByUserAction(String masterCpId) {
		LogUtil.dTrace("#debugLogin", "ALMLEmuRole.logoutByUserAction");
		// The app record is set to logged out before listeners are notified, so they read the
		// updated state.
		setAppLogout();
		auLoginManager.getInstance().notifyAppLogout();
	}

	/**
	 * ログアウトに設定する
	 */
	@Override
	public void setAppLogout() {
		mAppLoginStatus.setLogout(mContext);
	}

	/**
	 * ログインに設定する
	 * @param result 結果
	 */
	private void setAppLogin(int result) {
		// Only a result equal to NO_ERROR's code changes state; any other result leaves the app
		// record as it was.
		if (result == ResultCode.NO_ERROR.getCode()) {
			mAppLoginStatus.setLogin(mContext);
			auLoginManager.getInstance().notifyAppLogin();
		}
	}

	/**
	 * 端末ログイン状態を確認しアプリログイン状態を更新する。
	 * @param masterCpId マスタCPのID
	 */
	@Override
	public void checkASTLoginState(String masterCpId) {
		boolean appLogin = false;

		auLoginManager loginManager = auLoginManager.getInstance();
		// Also refreshes the device record and rewrites the app record before this method notifies
		// listeners.
		appLogin = judgeAndUpdateAppLogin();
		
		LogUtil.dTrace("#debugLogin", "ALMLEmuRole.checkASTLoginState masterCpId=" + masterCpId + " appLogin=" + appLogin);

		if (appLogin) {
			loginManager.notifyAppLogin();
		} else {
			loginManager.notifyAppLogout();
		}
	}

	/**
	 * au一括ログイン状態とau IDエイリアス情報の最新化
	 */
    private void updateAuidLoginInfo() {
        LogUtil.dTrace("#debugLogin", "ALMLEmuRole.updateAuidLoginInfo");
        final ALMLAuIdLoginStatus loginStatus = ALMLAuIdLoginStatus.getInstance();

        // au IDエイリアス取得
        final String auidAlias = Util.getAuidAliasForALML(mContext);
        // An empty alias means no account is visible, so the device record is set to logged out.
        if (auidAlias.length() == 0) {
            LogUtil.d("#debugLogin", "ALMLEmuRole.updateAuidLoginInfo auidAlias empty");
            loginStatus.setLogout(mContext);
        } else {
            // 保存情報取得
            final String savedAuidAlias = loginStatus.getLoginState(mContext).getAuidAlias();
            // No saved alias yet, so this is treated as the first login and the current alias is
            // recorded.
            if (savedAuidAlias.length() == 0) {
                //最初のログイン
                LogUtil.d("#debugLogin", "ALMLEmuRole.updateAuidLoginInfo savedAuidAlias empty");
                loginStatus.setLogin(mContext, auidAlias);
            } else {
                //au一括ログイン済で他アプリでのログイン後の場合、エイリアス情報が異なる
                if (!savedAuidAlias.equals(Util.getAuIdAliasHash(auidAlias))) {
                    LogUtil.d("#debugLogin", "ALMLEmuRole.updateAuidLoginInfo auidAlias does not match savedAuidAlias");
                    loginStatus.setLogin(mContext, auidAlias);
                }
            }
        }
    }

	/**
	 * AULoginStatusとAppLoginStatusの記録から現在のログイン状態を判定する。
	 * 判定内容等を戻り値としてかえす。
	 *
	 * @return 判定結果
	 */
	@Override
	public boolean judgeAndUpdateAppLogin() {
		boolean auLoginStatus;
        long auLoginStatusUpdateTime;
        boolean appLoginStatus;
        long appLoginStatusUpdateTime;
        boolean appLogin;

        //au一括の最新ログイン状態を取得
        Role.AuIdLoginInfo auIdLoginInfo = getAuIdLoginInfo();
        auLoginStatus = auIdLoginInfo.isAuIdLogin();
        auLoginStatusUpdateTime = auIdLoginInfo.getUpdateTime();

        //アプリのログイン状態を取得
        AppLoginStatus appLoginStatus2 = mAppLoginStatus;
        AppLoginStatus.AppLoginInfo appLoginInfo = appLoginStatus2.getLoginState(mContext);
        appLoginStatus = appLoginInfo.isLogin();
        appLoginStatusUpdateTime = appLoginInfo.getUpdateTime();

        //アプリがログインしていない
        if (!appLoginStatus) {
            appLogin = false;
        } else {
            //au一括がログインしていない
            if (!auLoginStatus) {
                appLogin = false;
            } else {
                // アプリのログインがau一括の更新以降ならログイン
                if (appLoginStatusUpdateTime >= auLoginStatusUpdateTime) {
                    appLogin = true;
                } else {
                    appLogin = false;
                }
            }
        }

        LogUtil.dTrace("#debugLogin", "auLoginManager.judgeAndUpdateAppLogin appLogin=" + appLogin
				+ " auLogin=" + auLoginStatus
				+ " currentAppLogin=" + appLoginStatus
				+ " appLoginUpdateTime=" + appLoginStatusUpdateTime
				+ " auIdUpdateTime=" + auLoginStatusUpdateTime);

        // The decision is written back, so the app record matches the returned value.
        if (appLogin) {
            mAppLoginStatus.setLogin(mContext);
        } else {
            mAppLoginStatus.setLogout(mContext);
        }

        return appLogin;
    }

	/**
	 *  au一括の最新ログイン状態とAu IDエイリアス情報を取得して、auIdUpdateTime情報を取得
	 *
	 * @return au一括の最新ログイン状態
	 */
	private Role.AuIdLoginInfo getAuIdLoginInfo() {
	    // update
	    updateAuidLoginInfo();

	    // au一括の最新ログイン状態
	    ALMLAuIdLoginStatus loginStatusSingleton = ALMLAuIdLoginStatus.getInstance();
		boolean auLoginStatus;
	    long auLoginStatusUpdateTime;

        // updateAuidLoginInfo has just run, so the state and time read here reflect the current
        // alias.
        ALMLAuIdLoginStatus.AuIdLoginInfo auIdLoginInfo = loginStatusSingleton.getLoginState(mContext);
        auLoginStatus = auIdLoginInfo.isLogin();
        auLoginStatusUpdateTime = auIdLoginInfo.getUpdateTime();
        AuIdLoginInfo info = new AuIdLoginInfo(auLoginStatus, auLoginStatusUpdateTime);
        return info;
    }

	/**
	 *  パッケージの状態
	 *
	 * @param packageName チェックするパッケージ名
	 * @return 有効ならtrue、無効ならfalse
	 */
	private boolean isPackageEnabled(String packageName) {
		boolean result = false;

		PackageManager pm = mContext.getPackageManager();

		// ENABLED or DEFAULT count as enabled; any disabled state returns false. Callers check
		// Util.isPackageInstalled first, since PackageManager throws for an unknown package.
		int enabled = pm.getApplicationEnabledSetting(packageName);
		if (enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				|| enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			result = true;
		}

		return result;
	}

	/**
	 *  初起動時のみ
	 *  au ID の状態をalml から 読み取って端末にセットする
	 */
	private void initAuIdStatus() {
        LogUtil.dTrace("#debugLogin", "ALMLEmuRole.initAuIdStatus");

        updateAuidLoginInfo();
	}

	/** 実行時権限が必要か */
	private boolean needsRuntimePermissions() {
		// Below API 23, permissions are granted at install time, so no request is made.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Util.isPermissionAcquired(mContext, Manifest.permission.GET_ACCOUNTS);
	}

	/** 実行時権限をリクエストする */
	private ResultCode requestPermissions(Activity activity) {
		// A permission screen cannot be opened without an Activity, so the pending callback is
		// dropped and ERR_NEED_ACTIVITY is returned.
		if (activity == null) {
			finishGetAuthToken();
			return ResultCode.ERR_NEED_ACTIVITY;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return startRuntimePermissionActivity(activity);
		}

		return ResultCode.NO_ERROR;
	}

	/** 実行時権限を取得する画面を開く */
	private ResultCode startRuntimePermissionActivity(final Activity activity) {
		if (activity == null) {
			finishGetAuthToken();
			return ResultCode.ERR_NEED_ACTIVITY;
		}
		
		// Grant resumes the request: the visibility step runs if still needed, otherwise
		// doGetAuthToken is posted to the current thread's Looper.
		final IRuntimePermissionResponse.Stub runtimePermissionResponse = new IRuntimePermissionResponse.Stub() {

			@Override
			public void onGrant() throws RemoteException {
				printGetAuthTokenParams();
				
				// Same visibility check as in getAuthToken, repeated because the alias may still
				// be hidden after the grant; that service's callbacks then continue the fetch.
				if (needsSetupAccountVisibility(mContext) && Util.isPackageInstalled(mContext, AST_PACKAGE) && isPackageEnabled(AST_PACKAGE)) {
					startSetupAccountVisibilityService();
				}
				else {
					final Handler handler = new Handler(Looper.myLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							doGetAuthToken(mGetAuthTokenParams);
						}
					});
				}
			}

			@Override
			public void onDeny() throws RemoteException {
				printGetAuthTokenParams();

				// Denial ends the request with USER_CANCEL and empty strings for both values.
				final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(ResultCode.USER_CANCEL), "", "", true);
				callGetAuthTokenCallback(callbackData);
			}
		};

		final Intent aidlInt = new Intent();
		// Explicit component inside this app's own package; the wrapped stub travels as an extra
		// so the activity can report the user's choice back.
		aidlInt.setClassName(mContext.getPackageName(), ALMLRuntimePermissionActivity.class.getName());
		aidlInt.putExtra("runtimePermissions", new String[] { Manifest.permission.GET_ACCOUNTS });
		aidlInt.putExtra("runtimePermissionResponse", new RuntimePermissionResponse(runtimePermissionResponse));
		activity.startActivity(aidlInt);

		return ResultCode.NO_ERROR;
	}
	
	/** AuthenticatorDescription.isVisible 、AccountManager.setAccountVisibility 設定用サービスを呼び出す */
	private ResultCode startSetupAccountVisibilityService() {

		// Success or error code 17 resumes the token fetch; any other error code ends the request
		// with ALML_SET_ACCOUNT_VISIBILITY_ERROR.
		final ISetupAccountVisibilityResponse.Stub setupAccountVisibilityResponse = new ISetupAccountVisibilityResponse.Stub() {

			@Override
			public void onSuccess() throws RemoteException {
				printGetAuthTokenParams();
				
				final Handler handler = new Handler(Looper.myLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						doGetAuthToken(mGetAuthTokenParams);
					}
				});
			}

			@Override
			public void onError(int errorCode) throws RemoteException {
				printGetAuthTokenParams();

				//エラーコード17の場合はそのままトークン取得を続行する
				if (errorCode == 17) {
					final Handler handler = new Handler(Looper.myLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							doGetAuthToken(mGetAuthTokenParams);
						}
					});
				}
				else {
					final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(ResultCode.ALML_SET_ACCOUNT_VISIBILITY_ERROR), "", "", true);
					callGetAuthTokenCallback(callbackData);
				}
			}
		};

		final Intent aidlInt = new Intent();
		aidlInt.setClassName(mContext.getPackageName(), ALMLSetupAccountVisibilityService.class.getName());
		aidlInt.putExtra("setupAccountVisibilityResponse", new SetupAccountVisibilityResponse(setupAccountVisibilityResponse));
		// Started as a service on mContext, so no Activity is needed; the NO_ERROR return only
		// means the service was started.
		mContext.startService(aidlInt);

		return ResultCode.NO_ERROR;
	}

	/** 認証エラーのダイアログ表示 */
	private void showAuthConfirmDialog(final Activity activity, final int result) {

		// A finishing activity cannot host the dialog, so the original result is reported without
		// refreshing any login state.
		if (activity.isFinishing()) {
			final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), "", "", true);
			callGetAuthTokenCallback(callbackData);
			return;
		}

		final OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The positive button opens the setting screen before reporting; the negative
				// button only reports. Both deliver the original result and refresh the device
				// record first.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					startAuoneidSetting(activity);
				}
		        updateAuidLoginInfo();
				final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), "", "", true);
				setAppLogin(result);
		    	callGetAuthTokenCallback(callbackData);
			}
		};

		// Dismissing with back does the same reporting as the buttons, so the callback receives a
		// result whichever way the dialog closes.
		final OnCancelListener cancelListener = new OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
		        updateAuidLoginInfo();
				final RoleCallbackData callbackData = new RoleCallbackData(auLoginInternalError.createASTResult(result), "", "", true);
				setAppLogin(result);
		    	callGetAuthTokenCallback(callbackData);
			}
		};
		final AlertDialog dialog = createConfirmDialog(activity, ErrorStrings.getInstance().getValue(KEY_MESSAGE_ALML_APPLICATION_ERROR), listener, cancelListener);

		Util.showDialogInAllCapsFalse(dialog);
	}

	/** 認証エラー詳細ダイアログ */
	private AlertDialog createConfirmDialog(final Activity activity, final String message, final OnClickListener listener, final OnCancelListener onCancelListener){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("au ID 設定");
		builder.setMessage(message);
		builder.setPositiveButton("au IDを設定", listener);
		builder.setNegativeButton("キャンセル", listener);
		builder.setOnCancelListener(onCancelListener);
		// Back dismisses the dialog through onCancelListener, but a touch outside it does not.
		builder.setCancelable(true);
		final AlertDialog dialog = builder.create();
		// Ties the dialog to the calling activity.
		dialog.setOwnerActivity(activity);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** au IDの設定・変更画面を表示する */
	private void startAuoneidSetting(final Activity activity) {
		final Intent intent = new Intent();
		 
		intent.setData(Uri.parse(START_AST_SCHME));
		intent.setAction(Intent.ACTION_VIEW);
		try {
			activity.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			LogUtil.d("#debug#", "ALMLEmuRole.startAuoneidSetting activity not found");
		}
	}

	/** alml からの結果が認証エラーか判断 */
	private boolean isCertificationError(final Map<String, Object> map) {
		// A null map or a missing error_code means no certificate error. The value must be an
		// Integer for the cast to unbox.
		if (map==null) {
			return false;
		}
		if (map.containsKey("error_code")) {
			final int errorCode = (int) (map.get("error_code"));
			switch (errorCode) {
				case 3051:
				case 3052:
				case 3053:
					return true;
				default:
					return false;
			}
		}
		return false;
	}
	
	/** AuthenticatorDescription.isVisible 、AccountManager.setAccountVisibility の設定が必要か */
	private boolean needsSetupAccountVisibility(Context context) {
		// Needed only on API 26 and above, and only while the alias is empty.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isAccountManagerVisible(context);
	}
	
	/**
	 * アカウントマネージャー内に au one ID が表示されるか
	 */
	private boolean isAccountManagerVisible(Context context) {
		//true if auone id alias is not empty
		return !Util.getAuidAliasForALML(context).equals("");
	}
	
	/**
	 * Overwrites every field, so any earlier pending request loses its callback and is not
	 * reported.
	 */
	private void saveGetAuthTokenParams(String masterCpId, Activity activity, String cpId, String authTokenType, boolean refresh, ILoginCallback callback) {
		mGetAuthTokenParams.masterCpId = masterCpId;
		mGetAuthTokenParams.activity = activity;
		mGetAuthTokenParams.cpId = cpId;
		mGetAuthTokenParams.authTokenType = authTokenType;
		mGetAuthTokenParams.refresh = refresh;
		mGetAuthTokenParams.callback = callback;
	}
	
	/** パラメータ確認用 */
	private void printGetAuthTokenParams() {
		// Debug logging of the saved arguments, called on each permission and visibility callback
		// before the request resumes.
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams() ------------------------------------");

		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()  GetAuthTokenParams");
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- masterCpId    = " + mGetAuthTokenParams.masterCpId);
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- activity      = " + mGetAuthTokenParams.activity);
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- cpId          = " + mGetAuthTokenParams.cpId);
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- authTokenType = " + mGetAuthTokenParams.authTokenType);
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- refresh       = " + mGetAuthTokenParams.refresh);
		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams()     #-- callback      = " + mGetAuthTokenParams.callback);

		LogUtil.d("#debug#", "ALMLEmuRole.printGetAuthTokenParams() ------------------------------------");
	}
	
	/**
	 * Identifies this role as the ALML-based implementation to callers that check the Role type.
	 */
	@Override
	public boolean isALML() {
		return true;
	}

}
