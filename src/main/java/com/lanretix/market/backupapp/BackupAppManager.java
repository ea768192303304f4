/*
 * Base service for backup app cooperation requests: onCreate prepares the logic and auth managers,
 * and onStartCommand stores the intent and start id, prepares the return data and runs the
 * subclass's start. Subclasses then chain the helpers here, filtering ids with getValidIds and
 * running requestCheckVersion, checkAst and checkAuth, each of which reports a string result code
 * through its callback, and end with stop. getErrorMessageByCode turns those codes into
 * user-facing messages.
 */
package com.lanretix.market.backupapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.lanretix.market.ExternalCooperation.OutSideCooperationService;
import com.lanretix.market.R;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KValidationUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BackupAppManager extends OutSideCooperationService{
	
	public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
	public static final String MARKET_APP_PERMISSION_STATE = "MARKET_APP_PERMISSION_STATE";

	/**
	 * Result codes travel as strings; requestCheckVersion signals success with null rather than
	 * with this value.
	 */
	protected static final String RESULT_OK = "0";
	protected static final String RESULT_ERROR_PARAMATER = "1";
	protected static final String RESULT_ERROR_NOT_LATEST_MARKET = "2";
	protected static final String RESULT_ERROR_NETWORK = "3";	
	protected static final String RESULT_ERROR_SERVER = "4";
	protected static final String RESULT_ERROR_AUTH = "5";
	protected static final String RESULT_ERROR_INSTALLER = "6";
	protected static final String RESULT_ERROR_AST = "7";
	protected static final String RESULT_ERROR_NOT_ARROW = "8";
	public static final String RESULT_ERROR_UNEXPECTED = "9";
	public static final String RESULT_ERROR_PROCESSING = "10";
	/**
	 * Shares the string "1" with RESULT_ERROR_PARAMATER, so getErrorMessageByCode returns the
	 * missing-id message for it.
	 */
	public static final String RESULT_PERMISSION_DENIED = "1";

	/**
	 * Ids must be exactly 13 characters long to pass validate.
	 */
	private static final int VALIDATE_ID_LENGTH = 13;
	
	protected TimingLogger mTimingLogger = null;
	
	/**
	 * Stays -1 until onStartCommand runs; stop passes it to stopSelf.
	 */
	private int mStartId = -1;	
	protected Intent mIntent = null;
	protected LogicManager mLogicManager = null;
	protected MarketAuthManager mMarketAuthManager = null;
	protected static final String FUNCTION_COMMON = "バックアップアプリ連携：";


	public void onCreate() {
		super.onCreate();
		mLogicManager = new LogicManager();
		mLogicManager.initialize(this);
		mMarketAuthManager = new MarketAuthManager();
		mMarketAuthManager.initialize(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mIntent = intent;
		mStartId = startId;
		initReturnInfo(intent);
		start();
		// Not sticky: if the process is killed, the system does not restart the service without a
		// new start request.
		return Service.START_NOT_STICKY;
	}

	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	protected void stop() {
		// Stopping with the stored id leaves the service running if a newer start command has
		// arrived since.
		stopSelf(mStartId);
	}
	public abstract void start();

	/**
	 * Keeps the valid ids in input order, duplicates included; a null array gives an empty list.
	 */
	protected List<String> getValidIds(String[] ids) {
		
		List<String> list = new ArrayList<String>();
		if(ids != null){			
			for(String id : ids) {
				if (this.validate(id)) {
					list.add(id);
				}
			}
		}
		
		return list;
	}

	/**
	 * An id passes only if it is non-empty, exactly 13 characters and accepted by
	 * KValidationUtil.checkHalfAlpNumCharaMark; for example, a 12-character id fails on length
	 * before the character check runs.
	 */
	private boolean validate(String id) {
		
		// 適当にバリデーションしています。
		if(TextUtils.isEmpty(id)){
			return false;
		}
		
		if(VALIDATE_ID_LENGTH != id.length()){
			return false;
		}
		
		if(KValidationUtil.checkHalfAlpNumCharaMark(id)){
			return true;
		}
		
		return false;
	}
	
	
	public interface CheckVersionCallback {

		public abstract void onPostCheckVersion(String resultCode, LogicParameter parameter);

	}

	/**
	 * Queues an UPDATE logic task in silent mode and starts the queue; the callback later receives
	 * null on success, RESULT_ERROR_NOT_LATEST_MARKET when an update is flagged, or a network or
	 * server code when the task is cancelled.
	 */
	protected void requestCheckVersion(final CheckVersionCallback callback) {

		KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2開始");

		LogicParameter parameter = new LogicParameter();
		parameter.isSilentMode = true;
		
		mLogicManager.setQueue(LogicType.UPDATE,
				new LogicCallback(){
					public void taskEndCallback(LogicType taskType, LogicParameter parameter) throws AppException {
						KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2終了");
						KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Marketアプリバージョン確認開始");
						
						// Subclasses opt in by overriding needCheckVersion; with the default false
						// the update flags are never read and the callback gets null.
						if (needCheckVersion() == false) {
							KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Marketアプリバージョン確認終了");
							callback.onPostCheckVersion(null, parameter);
							return;
						}
						
						boolean needUpdate = checkVersion(parameter);

						if(needUpdate){
							callback.onPostCheckVersion(RESULT_ERROR_NOT_LATEST_MARKET, parameter);
						} else{
							KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "Marketアプリバージョン確認終了");
							callback.onPostCheckVersion(null, parameter);
						}

					}
					public void taskCancelCallback(LogicType taskType, LogicParameter parameter) {
						KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "CheckVersion2終了");
						String errorCode = getCheckVersionErrorCode(parameter);
						callback.onPostCheckVersion(errorCode, parameter);
					}
				},
				parameter
				);
		mLogicManager.startQueue();
	}

	protected boolean needCheckVersion() {
		return false;
	}
	
	/**
	 * Either the forced or the normal update flag being true means the installed app is too old; a
	 * missing flag counts as false.
	 */
	private boolean checkVersion(LogicParameter parameter) {
		// 強制更新必要フラグ取得
		boolean must = getBoolean(parameter, "KEY_VERSIONUP_MUST");
		// 必要更新フラグ取得
		boolean need = getBoolean(parameter, "KEY_VERSIONUP_NEED");
		
		// どっちかがtrueで、エラー扱い
		if(must || need){
			return true;
		} else{
			return false;
		}
	}
	
	private boolean getBoolean(LogicParameter parameter, String key){
		Boolean b = (Boolean)parameter.get(key);
		if(b != null){
			return b.booleanValue();
		}
		return false;
	}
	
	/**
	 * Only a positive result code with a TelegramException stored gives RESULT_ERROR_SERVER; a
	 * null parameter, a continuable exception or any other case gives RESULT_ERROR_NETWORK. For
	 * example, result code 2 with an exception yields "4", and result code 0 yields "3".
	 */
	private String getCheckVersionErrorCode(LogicParameter parameter){
		
		if(parameter == null){
			return RESULT_ERROR_NETWORK;
		}
		
		Boolean isContinuable = (Boolean)parameter.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
		if(isContinuable != null && isContinuable.booleanValue()){
			return RESULT_ERROR_NETWORK;
		} else{
			int retCode = parameter.getResultCode();
			if(retCode > 0){
				TelegramException exception = (TelegramException) parameter.get("KEY_TELEGRAM_EXCEPTION");
				if (exception != null) {
					return RESULT_ERROR_SERVER;
				} else{
					return RESULT_ERROR_NETWORK;
				}
			} else{
				return RESULT_ERROR_NETWORK;
			}
		}
	}
	

	
	/**
	 * Returns null for RESULT_OK and for any unknown code, so callers must handle a missing
	 * message.
	 */
	public static String getErrorMessageByCode(Context context, String errorCode) {
		if(RESULT_ERROR_PARAMATER.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_no_id);
		}
		if(RESULT_ERROR_NOT_LATEST_MARKET.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_not_latest_market);
		}
		if(RESULT_ERROR_NETWORK.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_error_network);
		}
		if(RESULT_ERROR_SERVER.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_error_server);
		}
		if(RESULT_ERROR_AUTH.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_failed_auth);
		}
		if(RESULT_ERROR_INSTALLER.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_invalid_installer);
		}
		if(RESULT_ERROR_AST.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_invalid_ast);
		}
		if(RESULT_ERROR_NOT_ARROW.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_not_arrow);
		}
		if(RESULT_ERROR_UNEXPECTED.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_unexpected);
		}
		if(RESULT_ERROR_PROCESSING.equals(errorCode)) {
			return context.getString(R.string.au_backup_app_message_processing);
		}
		return null;
	}
	
	
	/**
	 * Marketアプリ認証の取得が失敗したときに、サービスに伝える内容を判定して返すためのTypeです
	 *
	 */
	public enum ServerErrorType {
		/**
		 * Marketサーバのエラー
		 */
		SERVER_ERROR() {
			public String getResultCode() {
				return RESULT_ERROR_SERVER;
			}
		},

		NOT_LATEST_MARKET_ERROR {
			@Override
			public String getResultCode() {
				return RESULT_ERROR_NOT_LATEST_MARKET;
			}
		},

		// Marketアプリ認証でのエラー
		AUTH_ERROR() {
			public String getResultCode() {
				return RESULT_ERROR_AUTH;
			}
		};

		/**
		 * Each constant supplies the string code reported to the calling service.
		 */
		public abstract String getResultCode();
	}
	
	/**
	 * 渡されたコードによってどのエラーコードを返すかを決定する
	 * @param errorCode Marketアプリ認証のエラーコード
	 * @return エラー種別
	 */
	protected ServerErrorType getErrorTypeForGetMarketAuth(int errorCode) {
		// Codes 533, 534, 536, 578, 579 and 589 count as authentication failures and every other
		// code as a server error; for example, 534 ends as "5" and 500 as "4".
		switch(errorCode) {
		
		case 533:
		case 534:
		case 536:
		case 589:
		case 578:
		case 579:
			return ServerErrorType.AUTH_ERROR;
		
		
		}
		
		return ServerErrorType.SERVER_ERROR;
	}
	
	public interface CheckAuthCallback {

		void onPostCheckAuth(String errorCode);

	}
	
	/**
	 * Answers synchronously: RESULT_OK when isAstCoreEnabled holds, otherwise RESULT_ERROR_AST
	 * unless KPackageManager.existAuOneIdSetting and isAuOneIdSettingEnabled both hold.
	 */
	protected void checkAst(CheckAuthCallback callback) {
		if (AuOneTokenAccessWrapper.isAstCoreEnabled(getApplicationContext())) {
			callback.onPostCheckAuth(RESULT_OK);
			return;
		}
		if (!KPackageManager.existAuOneIdSetting(getApplicationContext())) {
			callback.onPostCheckAuth(RESULT_ERROR_AST);
			return;
		}
		if (!KPackageManager.isAuOneIdSettingEnabled(getApplicationContext())) {
			callback.onPostCheckAuth(RESULT_ERROR_AST);
			return;
		}
		callback.onPostCheckAuth(RESULT_OK);
	}
	
	/**
	 * Runs the market auth check through AuthChecker and maps its outcome: AST not enabled, auth
	 * failure and connection failure get fixed codes, and any other code goes through
	 * getErrorTypeForGetMarketAuth.
	 */
	protected void checkAuth(final CheckAuthCallback callback) {

		//マーケットアプリ認証
		AuthChecker checker = new AuthChecker();

		checker.isAuthorized(getApplicationContext(),
				mMarketAuthManager,
				new AuthChecker.AuthResultCallback() {
					@Override
					public void onResult(boolean isAuth, int code) {
						if(isAuth){
							callback.onPostCheckAuth(RESULT_OK);
						} else{
							switch (code) {
								case AuthChecker.RESULT_ERROR_AST_NOT_ENABLED:
									callback.onPostCheckAuth(RESULT_ERROR_AST);
									break;
								case AuthChecker.RESULT_ERROR_AUTH:
									callback.onPostCheckAuth(RESULT_ERROR_AUTH);
									break;
								case AuthChecker.RESULT_ERROR_CONNECT:
									callback.onPostCheckAuth(RESULT_ERROR_NETWORK);
									break;
								default:
									String errorCode = getErrorTypeForGetMarketAuth(code).getResultCode();
									callback.onPostCheckAuth(errorCode );
									break;
							}
						}
					}//onResult()
		});//isAuthorized()
	}

}
