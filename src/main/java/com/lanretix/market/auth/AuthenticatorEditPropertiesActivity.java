/*
 * Edits account properties for an account authenticator. If a given content provider resolves, it
 * opens an external settings activity and reports success at once. Otherwise it builds logic,
 * dialog and auth managers, loads device unique info if it is missing, and runs a silent version
 * check. If that check passes, it shows an ID/password dialog whose input goes to a two-step
 * certification manager. Each path ends in setResultSuccess or setResultError, which put a result
 * bundle into the authenticator response and finish the activity.
 */
package com.lanretix.market.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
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
 * auoneidsetting起動させる. 或いは、au one idの変更ダイアログを表示する.
 */
public class AuthenticatorEditPropertiesActivity extends
		AuthenticatorActivity {

	/** authTokenTypeのキー */
	private static final String PARAM_AUTH_TOKEN_TYPE = "authTokenType";

	/** auoneidsettingクラス名 */
	private static final String DATA_ATATCH_APPLICATION_CLS = "com.lanretix.android.auoneidsetting.AuoneidSetting";

	/** auoneidsettingパッケージ名 */
	private static final String DATA_ATATCH_APPLICATION_PKG = "com.lanretix.android.auoneidsetting";
	
	/**
	 * Set only on the branch of onCreate where the provider is absent; on the other branch all
	 * three managers stay null.
	 */
	private LogicManager mLogicManager = null;
	private DialogManagerBase mDialogManager = null;
	private MarketAuthManager mAuthManager = null;

	/** バージョンチェックのコールバック */
	private LogicCallback mCheckVersionCallback = new LogicCallback() {

		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			// A state of 99 moves on to editProperties; any other value is returned unchanged as
			// the error code, and the activity finishes.
			int updateState = checkUpdateState(type, param, AuthenticatorEditPropertiesActivity.this);
			// 99以外はエラーとして返す
			if (99 != updateState) {
				setResultError(updateState, null);
				return;
			}
			editProperties();
		}

		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			// A null parameter gives 16; otherwise result code -1 or 0 gives 3, server maintenance
			// shows its dialog and gives 3094, and any other code gives 11.
			if (param != null) {
				int resultCode = param.getResultCode();
				if (resultCode == -1 || resultCode == 0) {
					setResultError(3, null);
				} else if (resultCode == XResult.RESULT_CODE_SERVER_MAINTENANCE) {
					showMaintenanceDialog();
					setResultError(3094, null);
				} else {
					setResultError(11, null);
				}
				return;
			}
			setResultError(16, null);
		}
	};


	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Checked before any manager is built, so the provider branch never touches mLogicManager,
		// mDialogManager or mAuthManager.
		if (true == hasOldAst()) {
			/* 旧AST有り */
			// 編集画面を起動
			editProperties();
		} else {
			/* 旧AST無し */
			KStaticInfo.initialize(getApplicationContext());

			// Guarded so a manager that already exists is not replaced.
			if (null == mLogicManager) {
				mLogicManager = new LogicManager();
				mLogicManager.initialize(this);
			}

			mDialogManager = new DialogManagerBase();
			mDialogManager.setActivity(this);
			mDialogManager.initialize();

			mAuthManager = new MarketAuthManager();
			mAuthManager.initialize(this);
			
			// The version check needs device unique info, so an empty value is fetched
			// asynchronously first; if the fetch fails, the activity finishes with 16 and no check
			// is run.
			if(TextUtils.isEmpty( DataManager.getInstance().getDeviceUniqueInfo()) == true){
				// 端末固有情報が未取得の場合は取得してからバージョンチェックを行う
				new GetDeviceUniqueInfoTask(getApplicationContext(), new GetDeviceUniqueInfoTask.Callback() {
					@Override
					public void onPostExecute(final boolean bResult) {
						if(bResult == true){
							checkVersion();
						}else{
							setResultError(16, null);
						}
					}
				}).execute();
			}else{
				checkVersion();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The auth manager is released only when the activity is really finishing, not on an
		// ordinary pause; it is null on the provider branch.
		if (isFinishing()) {
			if(mAuthManager != null){
				mAuthManager.destroy();
			}
		}
	}
	

	private void checkVersion() {
		LogicParameter logicParam = new LogicParameter();
		// Silent mode is set on the version check request.
		logicParam.isSilentMode = true;

		mLogicManager.interruptStart(LogicType.UPDATE_ON_SERVICE,
				mCheckVersionCallback, logicParam);
	}

	private void editProperties() {
		try {
			// Runs after a passed version check, or straight from onCreate, and picks the branch
			// again from the same provider test; any AppException from either branch is reported
			// as 16.
			if (true == hasOldAst()) {
				/* 旧AST有り */
				// 編集画面を起動
				editPropertiesForOldAst();
			} else {
				/* 旧AST無し */
				// au one id変更ダイアログを表示
				editPropertiesForNoAst();
			}
		} catch (AppException e) {
			setResultError(16, null);
		}
	}

	private void editPropertiesForOldAst()
			throws CriticalException {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(DATA_ATATCH_APPLICATION_PKG,
				DATA_ATATCH_APPLICATION_CLS);
		// Success is reported right after the launch, without waiting for the settings screen to
		// return anything.
		startActivity(intent);

		setResultSuccess();
	}

	private void editPropertiesForNoAst()
			throws CriticalException {
		showChangeIdDialog();
	}
	
	
	/**
	 * パスワードエラーダイアログ
	 */
	private void showPasswordErrorDialog( final int iErrorCode ){
		
		DialogErrorForPassword.DialogParameterForPasswordFormat param = new DialogErrorForPassword.DialogParameterForPasswordFormat();
		param.put( "error_code", iErrorCode);
		// Every event from this dialog, whatever its urge, ends with 13.
		mDialogManager.showDialog( DialogType.ERROR_PASSWORD, new DialogCallback() {
			
			@Override
			public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
				setResultError(13, null);
			}
		}, param );
	}
	
	
	
	/**
	 * エラー処理
	 * @param iError
	 */
	private void errorProcess( final int iError ) {
		// 567 shows the registration limit dialog, the lock error shows its dialog, and
		// maintenance shows its dialog and returns 3094; the first two and any unlisted code
		// return 13.
		switch (iError) {
		case 567:
			showRegistrationLimitOverDialog();
			setResultError(13, null);
			break;
		case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
		case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
			// No result is set here, because the password dialog's own callback sets 13 when it
			// closes; until then the activity stays open.
			showPasswordErrorDialog( iError );
			break;
		case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
			showDeisyLockErrorDialog();
			setResultError(13, null);
			break;
		case XResult.RESULT_CODE_SERVER_MAINTENANCE:
			showMaintenanceDialog();
			setResultError(3094, null);
			break;
		default:
			// 未定義エラーはキャンセル
			setResultError(13, null);
			break;
		}
	}
	
	
	/**
	 * Receives the outcome of the two-step certification started from the change dialog; errors go
	 * through errorProcess, and cancel gives 13.
	 */
	private TwoStepCertificationManager.TwoStepCertificationResultListener mTwoStepListener = new TwoStepCertificationManager.TwoStepCertificationResultListener(){

		@Override
		public void onSuccess() {
			
			// 成功通知を返す
			setResultSuccess();
		}

		@Override
		public void onError(LogicType logic, int error,
				LogicParameter logicParam) {
			
			errorProcess( error );
			
		}

		@Override
		public void onCancel() {
			setResultError(13, null);
		}
	};
	
	
	/** 受け渡しパラメータを作成する. */
	public static Intent createIntent(final Context context,
			final AccountAuthenticatorResponse response,
			final String authTokenType) {

		Intent intent = new Intent(context,
				AuthenticatorEditPropertiesActivity.class);
		// The response is stored under the standard AccountManager key, and the token type under
		// this class's own key.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(PARAM_AUTH_TOKEN_TYPE, authTokenType);
		return intent;
	}


	/** 旧AstProviderの存在性をCheckする. */
	private boolean hasOldAst() {
		PackageManager pm = getPackageManager();
		// The provider is looked up by its authority with flags 0; a non-null result means it is
		// installed.
		return ( ApiDifferencesUtil.changeResolveContentProvider(pm,
				"com.lanretix.android.providers.securitydata.SecurityDataProvider", 0) != null );
	}
	
	
	
	/** 正常に終了する場合 */
	private void setResultSuccess(){
		// 成功通知を返す
		Intent intent = new Intent();
		// A success result carries only an error code of 0 and no boolean result, unlike the error
		// bundle.
		intent.putExtra(AccountManager.KEY_ERROR_CODE, 0);// 成功は必ずCode:0を設定すること
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/** エラーの場合エラーコードを返す */
	private void setResultError( final int errorCode, final String errorMessage ){
		Intent rsltintent = new Intent();
		// Error results also use RESULT_OK, so the caller must read the error code from the
		// extras; a message is added only when it is non-empty.
		rsltintent.putExtra(AccountManager.KEY_ERROR_CODE, errorCode);
		if (!TextUtils.isEmpty(errorMessage)) {
			rsltintent.putExtra(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
		}
		rsltintent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, false);
		setAccountAuthenticatorResult(rsltintent.getExtras());
		setResult(RESULT_OK, rsltintent);
		finish();
	}
	
	/** 変更ダイアログを表示する */
	private void showChangeIdDialog( ){
		
		DialogChangeAuOneId.DialogParameterForChangeAuOneId param = new DialogChangeAuOneId.DialogParameterForChangeAuOneId();
		
		// The dialog opens with an empty ID and password, and both are editable.
		param.setAuOneId( "" );
		param.setAuOnePassword( "" );
		param.setEditable( true );
		

		mDialogManager.showDialog( DialogType.AU_ONE_ID_SETTING, mChangeIdDialogCallback, param);
	}
	
	/** au one idの変更ダイアログコールバック */
	private DialogCallback mChangeIdDialogCallback = new DialogCallback() {

		@Override
		public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {

			// Only CONTINUE with the expected parameter type starts two-step certification; a
			// wrong parameter type gives 16, and any other urge counts as a cancel and gives 13.
			if( DIALOG_URGE.DIALOG_URGE_CONTINUE == urge ){
				if ( param instanceof DialogChangeAuOneId.DialogParameterForChangeAuOneId ){
					DialogChangeAuOneId.DialogParameterForChangeAuOneId original = ( DialogChangeAuOneId.DialogParameterForChangeAuOneId )param;
					// 変更する
					String auOneId = original.getAuOneId();
					String auOnePassword = original.getAuOnePassword();
					//二段階認証
					TwoStepCertificationManager manager = new TwoStepCertificationManager(
							AuthenticatorEditPropertiesActivity.this,
							mLogicManager,
							mAuthManager);
					manager.setListener( mTwoStepListener );
					manager.setLayoutListener(mTwoStepLayoutListener);
					manager.setIsSilent(true);
					// Runs with the entered credentials in silent mode; the result comes back
					// through mTwoStepListener.
					manager.start(auOneId, auOnePassword, true);
					
				}else{
					setResultError(16, null);
				}
			}else{
				setResultError(13, null);
			}

		}
	};

}
