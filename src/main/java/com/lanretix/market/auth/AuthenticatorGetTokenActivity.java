/*
 * Gets an access token and token secret for a CPID/CPKEY pair and hands them back through the
 * account authenticator result. onCreate checks the three intent extras, sets up the logic, dialog
 * and auth managers, and makes sure device unique info exists before a silent version check. The
 * token request then branches on whether the SecurityDataProvider exists, checks the stored
 * credentials first, and may reload MarketAuth or ask the user through dialogs and two-step
 * certification; each success path calls getAuOneToken again. A fetched token is written into the
 * first account's user data, and the activity ends through setResultSuccess or setResultError,
 * both of which call finish().
 */
package com.lanretix.market.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.device.uniqueinfo.GetDeviceUniqueInfoTask;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogChangeAuOneId;
import com.lanretix.market.dialog.DialogErrorForPassword;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XResult;

/**
 * Authenticator部Authトークン取得処理を行うActivity
 *
 */

public class AuthenticatorGetTokenActivity extends AuthenticatorActivity {
	
	/** au ID設定アプリのパッケージ名 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";
	/** au ID設定アプリのクラス名 */
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";
	
	/** インテント取得 Key（トークン種別） */
	private static final String PARAM_AUTH_TOKEN_TYPE = "authTokenType";
	/** インテント取得 Key（CPID） */
	private static final String PARAM_CPID = "cpid";
	/** インテント取得 Key（CPKEY） */
	private static final String PARAM_CPKEY = "cpkey";
	
	/**
	 * Token type is only checked for emptiness; token and secret are filled in by
	 * mGetTokenCallback just before the success result is returned.
	 */
	private String mAuthTokenType = null;
	private String mToken = null;
	private String mTokenSecret = null;
	/** インテントから取得したCPID */
	private String mCpid = null;
	/** インテントから取得したCPKEY */
	private String mCpkey = null;
    
	/**
	 * Created in onCreate after the extras pass validation, so they stay null if the activity ends
	 * early on a missing extra.
	 */
	private LogicManager mLogicManager = null;
	private DialogManagerBase mDialogManager = null;
	private MarketAuthManager mAuthManager = null;
	private DeviceInfoWrapper mDevInfo = null;
	
    /**
     * インスタンス生成時の処理.
     * @param icicle Bundleデータ
     */
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		// These keys match the ones createIntent writes.
		Intent it = getIntent();
		mAuthTokenType = it.getStringExtra(PARAM_AUTH_TOKEN_TYPE);
		mCpid = it.getStringExtra(PARAM_CPID);
		mCpkey = it.getStringExtra(PARAM_CPKEY);
		
		// If any of the three extras is null or empty, error 16 is returned before any manager
		// exists; this is why onPause checks mAuthManager for null.
		if (TextUtils.isEmpty(mAuthTokenType) || TextUtils.isEmpty(mCpid)
				|| TextUtils.isEmpty(mCpkey)) {
			setResultError(16, null);
			return;
		}
		
		// スタティック情報の初期化
		KStaticInfo.initialize(getApplicationContext());
		
		if (mLogicManager == null) {
			mLogicManager = new LogicManager();
			mLogicManager.initialize(this);
		}
		
		mDialogManager = new DialogManagerBase();
		mDialogManager.setActivity(this);
		mDialogManager.initialize();
		
		mAuthManager = new MarketAuthManager();
		mAuthManager.initialize(this);
		
		mDevInfo = DeviceInfoWrapper.getInstance(this);
		
		// When no unique info is stored, it is fetched asynchronously first; checkVersion runs
		// only after a successful fetch, otherwise error 16 is returned.
		if (TextUtils.isEmpty(DataManager.getInstance().getDeviceUniqueInfo())) {
			// UUIDを保持していない場合は機器ユニーク情報の取得処理を実行する
			GetDeviceUniqueInfoTask task = new GetDeviceUniqueInfoTask(getApplicationContext(), new GetDeviceUniqueInfoTask.Callback() {
				
				@Override
				public void onPostExecute(final boolean result) {
					// 取得結果に応じて処理分岐
					if (result) {
						checkVersion();
					} else {
						// 異常とみなしてエラー終了
						setResultError(16, null);
					}
				}
			});
			task.execute();
		} else {
			checkVersion();
		}
	}
    
	/**
	 * onPauseを動作させる.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// The auth manager is released only when the activity is really finishing, so a pause for
		// another screen keeps it alive.
		if (isFinishing()) {
			if (mAuthManager != null) {
				// クリーン＆リリース
				mAuthManager.destroy();
			}
		}
	}
	
	/**
	 * 起動するアプリのバージョンをチェック
	 */
	private void checkVersion() {
		LogicParameter param = new LogicParameter();
		// Silent mode is set on both this request and the token request.
		param.isSilentMode = true;
		
        mLogicManager.interruptStart(LogicType.UPDATE_ON_SERVICE, mCheckVersionCallback, param);
	}
	
    /**
     * バージョンアップ要求判定コールバック
     */
	private LogicCallback mCheckVersionCallback = new LogicCallback() {
		
		@Override
		public void taskEndCallback(final LogicType type, final LogicParameter param)
                throws AppException {
			// 99 from checkUpdateState means the flow may continue; any other value is passed
			// straight back as the error code, for example 5 becomes KEY_ERROR_CODE 5.
			int result = checkUpdateState(type, param, AuthenticatorGetTokenActivity.this);
			if (99 != result) {
				// バージョンアップ必要のためエラー
				setResultError(result, null);
				return;
			}
			
			getAuOneToken();
		}

		@Override
		public void taskCancelCallback(final LogicType type, final LogicParameter param) {
			// A null parameter gives 16; result codes 0 and -1 give 3; maintenance shows its
			// dialog and gives 3094; anything else gives 11.
			if (param != null) {
				switch (param.getResultCode()) {
				case 0:
				case -1:
					setResultError(3, null);
					break;
				case XResult.RESULT_CODE_SERVER_MAINTENANCE:
					showMaintenanceDialog();
					setResultError(3094, null);
					break;
				default:
					setResultError(11, null);
				}
			} else {
				setResultError(16, null);
			}
		}
    };

	/**
	 * au IDのToken取得処理を実行する
	 */
	private void getAuOneToken() {
		try {
			// A CriticalException from either branch is caught here as AppException and becomes
			// error 16.
			if (hasOldAst()) {
				// SecurityDataProviderが存在している
				getAuOneTokenForOldAst();
			} else {
				// SecurityDataProviderが存在していない
				getAuOneTokenForNoAst();
			}
		} catch (AppException e) {
			setResultError(16, null);
		}
	}
	
	/**
	 * SecurityDataProviderが存在している場合のToken取得処理
	 * @throws CriticalException　保護データの読み込みに失敗
	 */
	private void getAuOneTokenForOldAst() throws CriticalException {
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		protectedDataManager.loadProtectedData(this);
		// If the alias ID or password is missing, the user is asked to open the settings app
		// instead of requesting a token.
		if (TextUtils.isEmpty(protectedDataManager.getAliasAuOneId(this)) || TextUtils.isEmpty(protectedDataManager.getAuOnePassword())) {
			showAttachAppDialog();
		}else {
			try {
				mDevInfo.loadDeviceInfo();
			} catch (CriticalException ce) {
				setResultError(16, null);
				return;
			}
			// A changed alias ID or a missing MarketAuth leads to reloadMarketAuth, whose listener
			// calls getAuOneToken again, so this check runs a second time with the refreshed
			// state.
			if (protectedDataManager.isAliasIdChanged(this)) {
				// エイリアスIDが変更されている
				reloadMarketAuth();
			} else {
				
				if (!mAuthManager.hasMarketAuth()) {
					// MarketAuthが存在しない場合
					reloadMarketAuth();
				} else {
					
					LogicParameter param = new LogicParameter();
					// CPID
					param.put("PARAM_CPKEY", mCpid);
					// CPKEY
					param.put("PARAM_CPSECRET", mCpkey);
					param.isSilentMode = true;
					mLogicManager.interruptStart(LogicType.GET_AUONE_TOKEN, mGetTokenCallback, param);
				}
			}
		}
	}
	
	/**
	 * MarketAuth再取得
	 */
	private void reloadMarketAuth() {
		hasOldAst();
		// 再取得だが戻り時はToken入手へ
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		// Uses the stored alias ID and password that were loaded and checked in
		// getAuOneTokenForOldAst.
		LogicParameter ruparam = mAuthManager.createGetMarketAuthParam(protectedDataManager.getAliasAuOneId(this),
				protectedDataManager.getAuOnePassword(), true);
		// On success mMarketAuthListener restarts getAuOneToken; on failure errorProcess maps the
		// code.
		mAuthManager.loadMarketAuth(this, mMarketAuthListener, mLogicManager, ruparam, false);
	}
	
	/**
	 * SecurityDataProviderが存在していない場合のToken取得処理
	 * @throws CriticalException　保護データの読み込みに失敗
	 */
	private void getAuOneTokenForNoAst() throws CriticalException{
		ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
		protectedDataManager.loadProtectedData(this);
		
		// Without the provider only the ID is required; the password is not checked on this path.
		if (TextUtils.isEmpty(protectedDataManager.getAuOneId())) {
			showAttachAppDialog();
			return;
		}
		
		// Without MarketAuth this path does not reload it: it loads device info and then shows the
		// attach-app dialog.
		if (!mAuthManager.hasMarketAuth()) {
			try {
				mDevInfo.loadDeviceInfo();
			} catch (CriticalException ce) {
				setResultError(16, null);
				return;
			}
			showAttachAppDialog();
		} else {
			try {
				mDevInfo.loadDeviceInfo();
			} catch (CriticalException ce) {
				setResultError(16, null);
				return;
			}
			LogicParameter param = new LogicParameter();
			// CPID
			param.put("PARAM_CPKEY", mCpid);
			// CPKEY
			param.put("PARAM_CPSECRET", mCpkey);
			param.isSilentMode = true;
			mLogicManager.interruptStart(LogicType.GET_AUONE_TOKEN, mGetTokenCallback, param);
		}
	}
	
    /**
     * MarketAuth認証用リスナー
     */
	private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {

		// A successful MarketAuth load retries the whole token flow from the branch choice.
		@Override
		public void onSuccess() {
			// 成功時はToken入手処理
			getAuOneToken();
		}

		@Override
		public void onError(final LogicType type, final int errorCode, final LogicParameter param) {
			errorProcess(errorCode);
		}
	};

	/** 二段階認証リスナー */
	private TwoStepCertificationManager.TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationManager.TwoStepCertificationResultListener() {

		// Success after two-step certification retries the token flow; cancelling returns error
		// 13.
		@Override
		public void onSuccess() {
			getAuOneToken();
		}

		@Override
		public void onError(final LogicType type, final int errorCode, final LogicParameter param) {
			errorProcess(errorCode);
		}

		@Override
		public void onCancel() {
			setResultError(13, null);
		}
	};

	/** Token取得用コールバック */
	private LogicCallback mGetTokenCallback = new LogicCallback() {
			
		@Override
		public void taskEndCallback(final LogicType type, final LogicParameter param)
	                throws AppException {
			
			// Both values must be non-empty, or error 16 is returned and no account data is
			// written.
			mToken = (String)param.get("token");
			mTokenSecret = (String)param.get("secret_token");
			if (TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mTokenSecret)) {
				setResultError(16, null);
				return;
			}
			
            AccountManager accountManager = AccountManager.get(AuthenticatorGetTokenActivity.this);
            // Only accounts[0] receives the data; if no account of this type exists, error 16 is
            // returned.
            Account[] accounts = accountManager.getAccountsByType("com.lanretix.market.auoneid");
            if (accounts == null || accounts.length == 0) {
				setResultError(16, null);
				return;
            }
            // AuthUtil derives the user-data keys from CPID and CPKEY, so each pair gets its own
            // token, secret and ID slots on the account.
            accountManager.setUserData(accounts[0], AuthUtil.getTokenKey(mCpid, mCpkey), mToken);
            accountManager.setUserData(accounts[0], AuthUtil.getTokenSecretKey(mCpid, mCpkey), mTokenSecret);
            ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
            accountManager.setUserData(accounts[0], AuthUtil.getIdKey(mCpid, mCpkey),
            		protectedDataManager.getCurrentAliasAuOneId(AuthenticatorGetTokenActivity.this));
            setResultSuccess(mToken, mTokenSecret);
		}

		@Override
		public void taskCancelCallback(final LogicType type, final LogicParameter param) {
			// Codes -1 and 0 give 3; NOT_FIND gives 17; lock shows its dialog and gives 13;
			// maintenance gives 3094; captcha and COCOA errors open dialogs whose callbacks set
			// the result later; anything else gives 11.
			int errCode = param.getResultCode();
			switch (errCode) {
			case -1:
			case 0:
				setResultError(3, null);
				break;
			case XResult.RESULT_CODE_NOT_FIND:
				setResultError(17, null);
				break;
			case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
				showDeisyLockErrorDialog();
				setResultError(13, null);
				break;
			case XResult.RESULT_CODE_SERVER_MAINTENANCE:
				showMaintenanceDialog();
				setResultError(3094, null);
				break;
			case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
				showCaptchaErrorDialog();
				break;
			case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
				showAttachAppDialog();
				break;
			default:
				setResultError(11, null);
			}
		}
    };

    /**
     * エラー発生時のエラー情報受け渡し
     * @param code　エラーコード
     */
	private void errorProcess(final int code) {
		// Dialog-only cases leave the result to the dialog callbacks: attach-app, password and
		// captcha. Code 567 shows the registration-limit dialog and returns 13, and any unlisted
		// code returns 13.
		switch (code) {
			case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
			case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR:
				showAttachAppDialog();
				break;
			case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
				showDeisyLockErrorDialog();
				setResultError(13, null);
				break;
			case 567:
				showRegistrationLimitOverDialog();
				setResultError(13, null);
				break;
			case XResult.RESULT_CODE_SERVER_MAINTENANCE:
				showMaintenanceDialog();
				setResultError(3094, null);
				break;
			case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
			case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
				showPasswordErrorDialog(code);
				break;
			case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
				showCaptchaErrorDialog();
				break;
			default:
				setResultError(13, null);
		}
	}
	
    /**
     * パスワードが不正時ダイアログ表示
     * @param numCd エラーコード
     */
	private void showPasswordErrorDialog(final int numCd) {
		// IDパスワード間違い
		   DialogErrorForPassword.DialogParameterForPasswordFormat dialogParam = new DialogErrorForPassword.DialogParameterForPasswordFormat();
		// The error code goes to the dialog, and any dialog event ends the flow with error 13.
		dialogParam.put("error_code", numCd);
		
		mDialogManager.showDialog(DialogType.ERROR_PASSWORD, new DialogCallback() {
						@Override
					public void dialogEvent(final DialogCallback.DIALOG_URGE urge,
							final DialogParameter retPrm) {
						
						setResultError(13, null);
						
						}
					}, dialogParam);
	}
	
	/**
	 * createIntent.
	 * @param context コンテキスト
	 * @param response 結果コールバック
	 * @param authTokenType トークン種別
	 * @param cpId CPID
	 * @param cpKey CPKEY
	 * @return intent Intentデータ
	 */
	public static Intent createIntent(Context context, AccountAuthenticatorResponse response,
			String authTokenType, String cpId, String cpKey) {
		// Puts the authenticator response and the three extras that onCreate reads and validates.
		Intent intent = new Intent(context, AuthenticatorGetTokenActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(PARAM_AUTH_TOKEN_TYPE, authTokenType);
		intent.putExtra(PARAM_CPID, cpId);
		intent.putExtra(PARAM_CPKEY, cpKey);
		return intent;
	}
	
	private boolean hasOldAst() {
		// A non-null resolve result means the provider is installed, which selects the
		// provider-based flow.
		if (null != ApiDifferencesUtil.changeResolveContentProvider(
				getPackageManager(), "com.lanretix.android.providers.securitydata.SecurityDataProvider", 0)) {
			return true;
		}
		return false;
	}
	
    /**
     * 成功時に結果返却
     * @param token 取得した認証トークン
     * @param tokenSecret 取得した認証シークレットトークン
     */
	private void setResultSuccess(final String token, final String tokenSecret) {
		Intent intent = new Intent();
		// KEY_AUTHTOKEN is explicitly null; the token and secret travel in the custom extras
		// "accesstoken" and "accesstoken_secret".
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, (String) null);
		intent.putExtra("accesstoken", token);
		intent.putExtra("accesstoken_secret", tokenSecret);
		// Both result methods use RESULT_OK, so callers must read KEY_BOOLEAN_RESULT to tell
		// success from failure.
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
    /**
     * エラー結果を返却し処理を終了させる
     * @param errorCode エラーコード
     * @param errorMessage エラーメッセージ
     */
	private void setResultError(final int errorCode, final String errorMessage) {
		Intent intent = new Intent();
		// The message is added only when non-empty; every call in this class passes null, so
		// errors carry just the code and the false flag.
		intent.putExtra(AccountManager.KEY_ERROR_CODE, errorCode);
		if (!TextUtils.isEmpty(errorMessage)) {
			intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
		}
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, false);
		// The authenticator result is set before finish() so the result can be delivered when the
		// activity closes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * 添付アプリ起動ダイアログ
	 */
	private void showAttachAppDialog() {
		mDialogManager.showDialog(DialogType.OPEN_ATTATCH_APP,
				mOpenAttachAppCallback, null);
	}
	

	/**
	 * 再設定画面表示イベント
	 */
	private void showReauthorizeScreen() {
		// With the provider present, the external settings app is launched and this flow ends with
		// 13; otherwise the ID and password are entered in-app.
		if (hasOldAst()) {
			// SecurityDataProviderが存在している
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(DATA_ATATCH_APPLICATION_PKG, DATA_ATATCH_APPLICATION_CLS);
			
			startActivity(intent);
			setResultError(13, null);
		} else {
			showChangeIdDialog();
		}
	}
	
	/**
	 * au ID切替ダイアログ
	 */
	private void showChangeIdDialog() {
		DialogChangeAuOneId.DialogParameterForChangeAuOneId param = new DialogChangeAuOneId.DialogParameterForChangeAuOneId();
		// Starts with empty, editable fields so the user types a new ID and password.
		param.setAuOneId("");
		param.setAuOnePassword("");
		param.setEditable(true);
		mDialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
				mChangeIdDialogCallback, param);
	}
	
    /**
     * 認証用キャプチャ不正ダイアログ
     */
	private void showCaptchaErrorDialog() {
		mDialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
			@Override
			public void dialogEvent(final DialogCallback.DIALOG_URGE urge, final DialogParameter retPrm) {
				switch (urge) {
				case DIALOG_URGE_FINISH:
					// The finish action opens the captcha URL in a new task, and execution then
					// falls through, so every button ends with error 18.
					Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				default:
				}
				setResultError(18, null);
			}
		}, null);
	}
	
    /**
     * au ID切替ダイアログ結果
     */
	private DialogCallback mChangeIdDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(final DialogCallback.DIALOG_URGE urge, final DialogParameter retPrm) {
			// Continue with the expected parameter type starts silent two-step certification with
			// the entered ID and password; the wrong type gives 16 and any other button gives 13.
			if (urge == DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				if (retPrm instanceof DialogChangeAuOneId.DialogParameterForChangeAuOneId) {
					DialogChangeAuOneId.DialogParameterForChangeAuOneId param = (DialogChangeAuOneId.DialogParameterForChangeAuOneId) retPrm;
					String id = param.getAuOneId();
					String password = param.getAuOnePassword();
					
					TwoStepCertificationManager manager = new TwoStepCertificationManager(
							AuthenticatorGetTokenActivity.this,
							mLogicManager, mAuthManager);
					manager.setListener(mTwoStepListener);
					manager.setLayoutListener(mTwoStepLayoutListener);
					manager.setIsSilent(true);
					manager.start(id, password,true);
				} else {
					setResultError(16, null);
				}
			} else {
				setResultError(13, null);
			}
		}
	};
	
    /**
     * 添付アプリ起動ダイアログ結果
     */
	private DialogCallback mOpenAttachAppCallback = new DialogCallback() {
		@Override
		public void dialogEvent(final DialogCallback.DIALOG_URGE urge, final DialogParameter retPrm) {
			// Only the MASH_UP action opens the reauthorize screen; every other action ends with
			// 13.
			switch (urge) {
			case DIALOG_URGE_MASH_UP:
				showReauthorizeScreen();
				break;
			default:
				setResultError(13, null);
				break;
			}
		}

	};
}
