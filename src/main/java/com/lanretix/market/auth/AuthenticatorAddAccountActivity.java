/*
 * Runs when the account framework asks to add an account. It makes sure device unique info exists,
 * asks the server whether a self version-up is needed, and then adds the account. The add step may
 * first reload market authentication or prompt for an ID and password. hasOldAst picks the path:
 * when a security data content provider resolves, the alias ID and stored password are required;
 * otherwise only the stored ID is. Results reach the authenticator response through
 * setResultSuccess or setResultError, both of which finish the activity. Failures from the version
 * check, market auth and two-step certification become error codes or dialogs, mostly through
 * errorProcess.
 */
package com.lanretix.market.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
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
import com.lanretix.market.dialog.DialogAtatchApp;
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
 * 認証&アカウント追加Activity
 * 認証を試行し、問題がなければアカウントの追加を行います
 */
public class AuthenticatorAddAccountActivity extends AuthenticatorActivity {
	// 認証対象のトークン種別を表すパラメータ
	private static final String PARAM_AUTH_TOKEN_TYPE = "authTokenType";

	/**
	 * Explicit component of the external settings screen that showReauthorizeScreen opens when the
	 * old Ast provider is present.
	 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";

	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";

	// ロジック実行のためのマネージャクラス
	private LogicManager mLogicManager = null;
	// ダイアログ表示のためのマネージャクラス
	private DialogManagerBase mDialogManager = null;
	// 認証処理のためのマネージャクラス
	private MarketAuthManager mAuthManager = null;
	// 端末情報取得用のクラス
	private DeviceInfoWrapper mDevInfo = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// 静的情報の初期化を行う
		KStaticInfo.initialize(this.getApplicationContext());

		// 各種処理クラスのインスタンス生成や初期化処理
		if (mLogicManager == null) {
			mLogicManager = new LogicManager();
			mLogicManager.initialize(this);
		}
		mDialogManager = new DialogManagerBase();
		mDialogManager.setActivity(this);
		mDialogManager.initialize(); //ﾀﾞｲｱﾛｸﾞ表示前に必ず呼ぶこと
		mAuthManager = new MarketAuthManager();
		mAuthManager.initialize(this);

		// 端末情報取得用のクラスの取得
		mDevInfo = DeviceInfoWrapper.getInstance(this);

		// 端末情報を取得
		if (TextUtils.isEmpty(DataManager.getInstance().getDeviceUniqueInfo())) {
			// Device unique info is fetched asynchronously only when DataManager has none;
			// checkVersion then runs from the task callback, and a failed fetch ends with error 16
			// before any server call.
			GetDeviceUniqueInfoTask task = new GetDeviceUniqueInfoTask(getApplicationContext(), new GetDeviceUniqueInfoTask.Callback() {
				@Override
				public void onPostExecute(boolean result) {
					if (result) {
						checkVersion();
					} else {
						setResultError(16, null);
					}
				}
			});
			task.execute();
		} else {
			checkVersion();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// isFinishing limits the destroy to the last pause, so a pause that does not end the
		// activity keeps mAuthManager usable for pending callbacks.
		if (isFinishing()) {
			// この画面終了時に認証マネージャのリソースを破棄する
			if (mAuthManager != null) {
				mAuthManager.destroy();
			}
		}
	}

	private LogicCallback mCheckVersionCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType event, LogicParameter param)
				throws AppException {
			AuthenticatorActivity activity = AuthenticatorAddAccountActivity.this;
			// Any other code, such as 12 after the pre-update screen is started or 19 while
			// updating, is returned as the error code and no account is added.
			int resultCode = checkUpdateState(event, param, activity);
			if (RESULT_VERSIONUP_NOT_NEEDED != resultCode) {
				setResultError(resultCode, null);
				return;
			}

			// アップデートが不要なので、アカウントの追加処理を行う
			addAccount();
		}

		@Override
		public void taskCancelCallback(LogicType event, LogicParameter param) {
			if (param != null) {
				// エラーコードを取得
				int error = param.getResultCode();
				// Result codes -1 and 0 map to 3, server maintenance shows the maintenance screen
				// and maps to 3094, and any other code maps to 11; a null param maps to 16.
				switch (error) {
				case -1:
				case 0:
					setResultError(3,
									null);
					break;
				case XResult.RESULT_CODE_SERVER_MAINTENANCE:
					showMaintenanceDialog();
					setResultError(3094, null);
					break;
				default:
					setResultError(11,
									null);
				}
			} else {
				setResultError(16, null);
			}
		}
	};

	/**
	 * Receives the outcome of reloadMarketAuth: success goes straight to addAccount without
	 * repeating the version check, and errors go through errorProcess.
	 */
	private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {
		@Override
		public void onSuccess() {
			// アカウントの追加処理を行う
			addAccount();
		}

		@Override
		public void onError(LogicType logicType, int errorCode,
				LogicParameter param) {
			errorProcess(errorCode);
		}
	};

	/**
	 * Used for the ID and password entered in the change-ID dialog; success adds the account,
	 * errors share errorProcess with market auth, and cancel ends with 13.
	 */
	private TwoStepCertificationManager.TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationManager.TwoStepCertificationResultListener() {
		@Override
		public void onSuccess() {
			// アカウントの追加処理を行う
			addAccount();
		}

		@Override
		public void onError(LogicType type, int errorCode,
				LogicParameter errorParam) {
			errorProcess(errorCode);
		}

		@Override
		public void onCancel() {
			// エラー結果を返して終了する
			setResultError(13, null);
		}
	};

	// 付與アプリ連携のダイアログのコールバックを定義する
	private DialogCallback mOpenAttachAppCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter parameter) {
			// Only DIALOG_URGE_MASH_UP leads on to re-authorization; every other urge ends with
			// error 13.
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

	// AuOneID設定ダイアログのコールバックを定義する
	private DialogCallback mChangeIdDialogCallback = new DialogCallback() {
		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter parameter) {
			if (urge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
				// The entered values start two-step certification on a new manager that shares
				// this activity's logic and auth managers, with mTwoStepLayoutListener showing its
				// views here.
				if (parameter instanceof DialogChangeAuOneId.DialogParameterForChangeAuOneId) {
					// 入力されたIDとﾊﾟｽﾜｰﾄﾞを取得する
					DialogChangeAuOneId.DialogParameterForChangeAuOneId dialogParam = (DialogChangeAuOneId.DialogParameterForChangeAuOneId) parameter;
					String id = dialogParam.getAuOneId();
					String password = dialogParam.getAuOnePassword();
					TwoStepCertificationManager manager = new TwoStepCertificationManager(
							AuthenticatorAddAccountActivity.this, mLogicManager, mAuthManager);
					manager.setListener(mTwoStepListener);
					manager.setLayoutListener(mTwoStepLayoutListener);
					manager.setIsSilent(true);
					manager.start(id, password, true);
				} else {
					// パラーメーターセットエラー
					setResultError(16, null);
					return;
				}
			} else {
				// 続行以外の場合は、エラー結果を返して終了する
				setResultError(13, null);
			}
		}
	};

	/**
	 * Starts UPDATE_ON_SERVICE through interruptStart in silent mode; the result arrives in
	 * mCheckVersionCallback, which either stops with a code or continues to addAccount.
	 */
	private void checkVersion() {
		LogicParameter p = new LogicParameter();
		p.isSilentMode = true;
		mLogicManager.interruptStart(LogicType.UPDATE_ON_SERVICE, mCheckVersionCallback, p);
	}

	/**
	 * アカウント追加処理
	 * Astの有無に応じたアカウントの追加処理を行う。
	 */
	private void addAccount() {
		// The Ast check is made at call time, so the path follows the provider state now, not at
		// onCreate; any AppException thrown while adding ends with error 16.
		try {
			if (hasOldAst()) {
				// 旧でAstがインストール済み
				addAccountForOldAst();
			} else {
				// 旧でAstが未インストール
				addAccountForNoAst();
			}
		} catch (AppException e) {
			setResultError(16, null);
			return;
		}
	}

	/**
	 * アカウント追加処理(旧Astインストール済み)
	 */
	private void addAccountForOldAst() throws CriticalException {
		// AliasIDの取得
		ProtectedDataManager manager = ProtectedDataManager.getInstance();
		// Protected data must be loaded before the alias ID and password are read from the
		// manager.
		manager.loadProtectedData(this);
		String aliasAuOneId = manager.getAliasAuOneId(this);

		String auOnePassword = manager.getAuOnePassword();

		// ライセンス認証に必要な情報があるかどうか
		if (TextUtils.isEmpty(aliasAuOneId) || TextUtils.isEmpty(auOnePassword)) {
			// なければ連携アプリのダイアログを表示する
			showAttachAppDialog();
			return;
		}

		// マーケットで必要な端末情報を取得
		try {
			mDevInfo.loadDeviceInfo();
		} catch (CriticalException e) {
			setResultError(16, null);
			return;
		}

		// AliasIDが変更になっている場合は、マーケット認証情報を再取得する
		if (manager.isAliasIdChanged(this)) {
			// A changed alias ID or missing market auth both go to reloadMarketAuth, whose success
			// calls addAccount again and so re-runs all these checks.
			reloadMarketAuth();
			return;
		}

		// マーケット認証情報が無い場合は再取得する
		if (!mAuthManager.hasMarketAuth()) {
			reloadMarketAuth();
			return;
		}

		// accountを登録
		Account account = new Account("au ID", "com.lanretix.market.auoneid");
		// A false return from addAccountExplicitly ends with error 16 instead of success; the
		// name, type and password string here match the no-Ast path.
		boolean ret = AccountManager.get(this).addAccountExplicitly(account, "0123", null);

		if (ret) {
			setResultSuccess();
		} else {
			setResultError(16, null);
		}
	}

	/**
	 * アカウント追加処理（Ast未インストール）
	 */
	private void addAccountForNoAst() throws CriticalException {
		// ライセンス認証に必要な値があるかどうか
		ProtectedDataManager manager = ProtectedDataManager.getInstance();
		manager.loadProtectedData(this);
		// Without the old Ast only the plain ID is checked, and the alias ID change check is not
		// made.
		if (TextUtils.isEmpty(manager.getAuOneId())) {
			// auOneIDが無いので、連携アプリのダイアログを表示する
			showAttachAppDialog();
			return;
		}

		// マーケットで必要な端末情報を取得
		try {
			mDevInfo.loadDeviceInfo();
		} catch (CriticalException e) {
			setResultError(16, null);
			return;
		}

		// マーケット認証情報が無い場合は再取得する
		if (!mAuthManager.hasMarketAuth()) {
			reloadMarketAuth();
			return;
		}

		// accountを登録
		Account account = new Account("au ID", "com.lanretix.market.auoneid");
		boolean ret = AccountManager.get(this).addAccountExplicitly(account, "0123", null);

		if (ret) {
			setResultSuccess();
		} else {
			setResultError(16, null);
		}
	}

	/**
	 * マーケット認証情報を再取得する
	 */
	private void reloadMarketAuth() {
		hasOldAst();
		// MarketAuthタスクの引数を生成する
		ProtectedDataManager manager = ProtectedDataManager.getInstance();
		// Parameters use the alias ID and stored password from ProtectedDataManager on both add
		// paths; results arrive in mMarketAuthListener.
		LogicParameter params = mAuthManager.createGetMarketAuthParam(
				manager.getAliasAuOneId(this), manager.getAuOnePassword(),
				true);
		mAuthManager.loadMarketAuth(this, mMarketAuthListener, mLogicManager, params, false);
	}

	/**
	 * The original error code is handed to the dialog so it can tell the two password errors
	 * apart; closing it ends with 13.
	 */
	private void showPasswordErrorDialog(int errorCode) {
		// ﾀﾞｲｱﾛｸﾞ設定
		DialogErrorForPassword.DialogParameterForPasswordFormat dialogParam = new DialogErrorForPassword.DialogParameterForPasswordFormat();
		dialogParam.put("error_code", errorCode);
		mDialogManager.showDialog(DialogType.ERROR_PASSWORD,
				new DialogCallback() {
					@Override
					public void dialogEvent(DIALOG_URGE urge,
							DialogParameter parameter) {
						// OKボタン押下時
						setResultError(13, null);
					}
				}, dialogParam);
	}

	/**
	 * いずれかの認証のエラーが発生された場合に呼び出される。
	 * エラーコードによる適切な処理を行うこと
	 */
	private void errorProcess(int errorCode) {
		// Auth and captcha errors show dialogs whose callbacks set the result later, and so do
		// password errors; limit over, lock and maintenance open a screen and end at once with 13,
		// 13 and 3094; any other code ends with 13.
		switch (errorCode) {
		case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
		case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR:
			showAuthErrorDialog();
			break;
		case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
		case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
			showPasswordErrorDialog(errorCode);
			break;
		case 567:
			showRegistrationLimitOverDialog();
			setResultError(13, null);
			break;
		case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
			showDeisyLockErrorDialog();
			setResultError(13, null);
			break;
		case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
			showCaptchaErrorDialog();
			break;
		case XResult.RESULT_CODE_SERVER_MAINTENANCE:
			showMaintenanceDialog();
			setResultError(3094, null);
			break;
		default:
			setResultError(13, null);
			break;
		}
	}

	public static Intent createIntent(Context context,
			AccountAuthenticatorResponse response, String authTokenType) {
		Intent intent = new Intent(context, AuthenticatorAddAccountActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(PARAM_AUTH_TOKEN_TYPE, authTokenType);
		return intent;
	}

	/**
	 * 旧Astのコンテンツプロバイダが存在するか判定する。
	 *
	 * @return 存在する場合はtrue、存在しない場合はfalse
	 */
	private boolean hasOldAst() {
		// A non-null resolution of the provider authority means the old Ast is present.
		return ApiDifferencesUtil.changeResolveContentProvider(getPackageManager(),
				"com.lanretix.android.providers.securitydata.SecurityDataProvider", 0) != null;
	}

	private void setResultSuccess() {
		Intent intent = new Intent();
		// No token is returned; KEY_BOOLEAN_RESULT set to true is what marks success.
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, (String) null);
		// アカウント名は無いので設定しない
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setResultError(int errorCode, String errorMessage) {
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ERROR_CODE, errorCode);
		if (!TextUtils.isEmpty(errorMessage)) {
			intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
		}
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, false);
		// The extras go to the authenticator response, and the activity result is RESULT_OK for
		// errors too, so readers must check KEY_BOOLEAN_RESULT and KEY_ERROR_CODE.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showAttachAppDialog() {
		mDialogManager.showDialog(DialogType.OPEN_ATTATCH_APP,
				mOpenAttachAppCallback, null);
	}

	private void showAuthErrorDialog() {
		// Same dialog and callback as showAttachAppDialog, but with a parameter built with true.
		DialogParameter param = new DialogAtatchApp.DialogParameterForAttatchApp(true);
		mDialogManager.showDialog(DialogType.OPEN_ATTATCH_APP,
				mOpenAttachAppCallback, param);
	}

	// 再認証画面を表示する
	private void showReauthorizeScreen() {
		if (hasOldAst()) {
			// 旧でAstインストール済みの場合
			// Intent で起動する
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// With the old Ast, the external settings activity is opened and this flow ends at
			// once with 13; without it, the ID and password dialog keeps the flow going here.
			intent.setClassName(DATA_ATATCH_APPLICATION_PKG,
					DATA_ATATCH_APPLICATION_CLS);
			startActivity(intent);
			setResultError(13, null);
		} else {
			// 旧でAst未インストールの場合
			showChangeIdDialog();// ID/PASWORD設定ダイアログを表示
		}
	}

	// ID/PASWORD設定ダイアログを表示
	private void showChangeIdDialog() {
		DialogChangeAuOneId.DialogParameterForChangeAuOneId dialogParam = new DialogChangeAuOneId.DialogParameterForChangeAuOneId();
		// Both fields start empty and editable so the user enters the ID and password.
		dialogParam.setAuOneId("");
		dialogParam.setAuOnePassword("");
		dialogParam.setEditable(true);

		mDialogManager.showDialog(DialogType.AU_ONE_ID_SETTING,
				mChangeIdDialogCallback, dialogParam);
	}

	private void showCaptchaErrorDialog() {
		mDialogManager.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
			@Override
			public void dialogEvent(DIALOG_URGE urge,
					DialogParameter parameter) {
				switch (urge) {
				// DIALOG_URGE_FINISH opens the captcha URL from DataManager in a new task and then
				// falls through, so every urge ends with error 18.
				case DIALOG_URGE_FINISH: {
					// 補助ログインページの起動
					Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				} // @note fall through
				default: {
					// エラー結果を返して終了する
					setResultError(18, null);
				}
					break;
				}
			}
		}, null);
	}
}
