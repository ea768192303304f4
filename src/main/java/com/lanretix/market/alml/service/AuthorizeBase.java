/*
 * Runs one authorization request for a calling app and reports the outcome to that app's remote
 * callback. initinalize records the caller's package and registers its callback; checkVersion then
 * starts a server version check whose success leads through loadDeviceInfo (au one token fetch or
 * market-auth reload when needed, then device info) to the subclass's executeFunction. Failures
 * either open an error activity through the UiStartObserver, when the caller or this app can start
 * an activity, or go straight to onCallbackRequestByError as a code. mPackageName,
 * isLoadMarketAuth and mGotAuOneToken hold per-request state. sendResult delivers to callbacks
 * registered under the current package, unregisters them and clears that package name.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.activity.ActivityAuthorizeError.REQUEST_TYPE;
import com.lanretix.market.activity.ActivityBeforeSelfVersionUp;
import com.lanretix.market.activity.ActivityGetAuOneToken;
import com.lanretix.market.activity.ActivityPermissionCheckAlml;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.alml.service.IAppAuthorizeServiceStub.ResultReceiver;
import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.MarketAuthManager.MarketAuthListener;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramCheckVersion;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.ForegroundChecker;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 認証処理の基本機能を提供する<br>
 */
public abstract class AuthorizeBase {
    // コンテキスト
    private Context context;

    // ロジックマネージャ
    private LogicManager logicManager = null;

    // 市場認証マネージャ
    private MarketAuthManager marketAuthManager = null;

    // 要求元のアプリ接続制限
    private CpAppAccessManager accessManager;

    // デバイス情報Wrapper
    private DeviceInfoWrapper deviceInfoWrapper = null;

    // 認証ロジック(市場認証情報取得)のリトライ判定
    private boolean isLoadMarketAuth = false;

    // API内の処理実行中の要求元アプリのパッケージ名。
    // インスタンス生成直後、または処理完了時にnullになり処理ごとに値がセットされる。
    private String mPackageName = null;

    // コールバックリスト
    protected final RemoteCallbackList<IAppAuthorizeServiceCallback> mCallbackList = new RemoteCallbackList<IAppAuthorizeServiceCallback>();

	/**
	 * Upper bound checked before the regex runs, so a 256-character name is rejected without
	 * matching.
	 */
	private static final int PACKAGE_NAME_MAX_LENGTH = 255;

	/**
	 * One or more dot-separated segments, each starting with a letter or underscore followed by
	 * letters, digits or underscores; with matches() the whole string must fit, so "com.example_1"
	 * passes while "1com.x", "com..x" and "com." fail.
	 */
	private static final String PACKAGE_NAME_REGEX =
            "^[a-zA-Z_]+[a-zA-Z0-9_]*(?:\\.{1}[a-zA-Z_]+[a-zA-Z0-9_]*)*";
    //Extraキー　指定IDエラー情報
    public static final String KEY_SPECIFIED_ID_ERROR_ITEM = "KEY_SPECIFIED_ID_ERROR_ITEM";
    // UI起動オブザーバー
    private UiStartObserver mObserver = null;

    /**
     * Set only when the token activity returns 0 and reset by checkVersion; loadDeviceInfo reads
     * it so the token is requested once per request and the second pass continues to device info.
     */
    private boolean mGotAuOneToken = false;
    /**
     * trueの場合、メンテナンスダイアログを表示しない<br>
     * デフォルトはfalse
     */
    protected boolean isSpecifiedIdErrorItem = false;

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param logicManager ロジックマネージャ
     * @param marketAuthManager 市場認証キャッシュ管理
     */
    protected AuthorizeBase(Context context, LogicManager logicManager,
            MarketAuthManager marketAuthManager, CpAppAccessManager accessManager,
            DeviceInfoWrapper deviceInfoWrapper) {
        this.context = context;
        this.logicManager = logicManager;
        this.marketAuthManager = marketAuthManager;
        this.accessManager = accessManager;
        this.deviceInfoWrapper = deviceInfoWrapper;

        // Static info is set up at construction; initinalize repeats this before each request.
        KStaticInfo.initialize(context);
    }

    /**
     * @return コンテキストを取得する
     */
    protected final Context getContext() {
        return this.context;
    }

    /**
     * @return ロジックマネージャを取得する
     */
    protected final LogicManager getLogicManager() {
        return this.logicManager;
    }

    /**
     * @return 市場認証マネージャ取得
     */
    protected final MarketAuthManager getMarketAuthManager() {
        return marketAuthManager;
    }

    protected final CpAppAccessManager getCpAppAccessManager() {
        return accessManager;
    }

	/**
	 * @return 要求元のパッケージ名を返す。
	 */
	protected final String getPackageName() {
		// Null before initinalize and again after sendResult has finished a request.
		return mPackageName;
	}

	/**
	 * 呼び出し元のパッケージ名を設定する。
	 * 
	 * @param packageName 呼び出し元のパッケージ名
	 */
	private void startApi(String packageName) {
		// Paired with endApi; checkForeground, sendResult and the result receivers all read
		// mPackageName, so it must be set before any server access or UI start.
		mPackageName = packageName;
	}

	/**
	 * 呼び出し元のパッケージ名を破棄する。
	 */
	private void endApi() {
		// Called only from sendResult, after all matching callbacks have been served.
		mPackageName = null;
	}

	/**
	 * パッケージ名の正当性を判定する。
	 * 
	 * @param packageName パッケージ名
	 * @return 有効な場合はtrue、無効な場合はfalseを返す。
	 */
    protected boolean isAvailablePackageName(final String packageName) {

        // Null, empty and over-length names are rejected first, so the matcher never receives
        // null.
        if (packageName == null || packageName.length() == 0
                || packageName.length() > PACKAGE_NAME_MAX_LENGTH) {
            return false;
        }

        // The pattern is compiled anew on every call.
        Pattern pattern = Pattern.compile(PACKAGE_NAME_REGEX);
        Matcher matcher = pattern.matcher(packageName);

        return matcher.matches();
    }

    /**
     * サーバリクエストを行う
     * 
     * @param ltp ロジックタイプ
     * @param callback ロジックコールバック
     * @param params ロジックパラメータ コールバック内でも同じパラメータが取得できる
     */
    protected void startServerAccess(final LogicType ltp,
            final LogicCallback callback, final LogicParameter params) {
        // The same params object is handed back in the callback, so values set here can be read in
        // taskEndCallback or taskCancelCallback.
        this.logicManager.interruptStart(ltp, callback, params);
    }

    /**
     * 初期化処理<br>
     * 呼び出し元のパッケージ名の設定とコールバックの登録を行う。
     * 
     * @param callback 呼び出し元から渡されたコールバック。nullの場合は登録しない。
     * @param packageName 呼び出し元のパッケージ名
     * @return 常にtrue
     */
	protected boolean initinalize(IAppAuthorizeServiceCallback callback, String packageName) {
		// Stores the caller before anything else, since later error paths and sendResult key on
		// it.
		startApi(packageName);

    	KStaticInfo.initialize(getContext());

		// コールバック登録
    	if (callback != null) {
    		// The package name is the broadcast cookie; sendResult only notifies callbacks whose
    		// cookie equals mPackageName, so callbacks registered for another package stay
    		// registered.
    		mCallbackList.register(callback, packageName);
    	}

        // No path returns false.
        return true;
    }

    /**
     * 1.チェックバージョン処理。<br>
     * 成功した場合、loadDeviceInfo()を経てexecuteFunction()が呼ばれる。
	 * 
	 * @param packageName 呼び出し元のパッケージ名
     */
	protected void checkVersion(String packageName) {
		// 現時点でファイルが正しくない場合は、ここで再生成
        KSLUtil kslUtil = new KSLUtil(getContext());
        try {
            // An IOException ends the request here: onReloadMarketAuthResult(-99) forwards -99 to
            // onCallbackRequestByError.
            kslUtil.checkKslFileRegenerate();
        } catch (final IOException e) {
            onReloadMarketAuthResult(-99);
            return;
        }

        // データセーバー
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(getContext())) {
            // In the background this only posts a notification; in either case the caller then
            // gets -1 and the version check never starts.
            showDataSaverActiveDialog();
            onCallbackRequestByError(-1);
            return;
        }
        // 市場認証処理からのコールバックメソッドでの検索フラグ
        isLoadMarketAuth = false;
        // au oneトークン状況フラグ
        mGotAuOneToken = false;

        // パラメータを作成しバージョンチェックを行う
        TelegramCheckVersion.LogicParameterForCheckVersion lpcv = new TelegramCheckVersion.LogicParameterForCheckVersion();
        // Silent mode is always requested for this service-side check.
        lpcv.isSilentMode = true;
        // A null or empty package name leaves the parameter's package unset rather than setting an
        // empty value.
        if(!TextUtils.isEmpty(packageName)) {
        	lpcv.setPackageName(packageName);
        }
        // Completion arrives in mCheckVersionCallback: taskEndCallback leads to
        // onCheckVersionResult(0) and loadDeviceInfo, a cancel goes through taskCancelCallback's
        // code mapping.
        startServerAccess(LogicType.UPDATE_ON_SERVICE, this.mCheckVersionCallback, lpcv);
    }

    /**
     * 2.市場認証情報取得処理。<br>
     * 成功した場合はexecuteFunction()へ処理が回る。<br>
     * 認証関係でエラーとなった場合はActivityでエラーダイアログを表示するため<br> 
     * executeFunction()は呼ばれない。
	 * 
	 * @param packageName 呼び出し元のパッケージ名
     */
	protected final void reloadMarketAuth(String packageName) {
        ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
        try {
            // Protected data must be loaded before the auth type, alias ID or password can be
            // read; an AppException ends the request with -99.
            protectedDataManager.loadProtectedData(getContext());
        } catch (final AppException e) {
            onReloadMarketAuthResult(-99);
            return;
        }

        // Only types 0, 1 and 2 are handled; any other value falls to default and neither
        // executeFunction nor an error callback is triggered from here.
        switch (protectedDataManager.getDeviceAuthType(getContext())) {
            case 1:
                // 端末で登録しているログイン種別がau one IDだった場合
                String aliasAuOneId = protectedDataManager.getAliasAuOneId(getContext());
                String auOnePassword = protectedDataManager.getAuOnePassword();

                // isLoadMarketAuth marks that this path already started one market-auth load;
                // entering again with it still true shows the auth error instead of another load.
                // Example: first entry with stored ID and password sets the flag and loads; a
                // second entry before checkVersion resets it shows REQUEST_AUTH_ERROR and clears
                // the flag.
                if (aliasAuOneId == null || auOnePassword == null
                        || isLoadMarketAuth) {
                    // ID,PASSが未登録、またはリトライで失敗した場合アクティビティの起動要求
                	showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_AUTH_ERROR, null);
                    isLoadMarketAuth = false;
                } else {
                	// mPackageName is set again so mMarketAuthListener's error screens use this
                	// caller.
                	mPackageName = packageName;
                    isLoadMarketAuth = true;
                    LogicParameter param = marketAuthManager.createGetMarketAuthParam(aliasAuOneId,
                    		auOnePassword, true);
                    marketAuthManager.loadMarketAuth(getContext(), mMarketAuthListener, getLogicManager(),
                            param, false);
                }
                break;
            case 2:
                int accCount = 0;
                try {
                    // Reading accounts can throw when a runtime permission is missing; that case
                    // shows the permission error and stops with the flag cleared.
                    accCount = AuOneTokenAccessWrapper.getAccountCount(getContext());
                } catch (RuntimePermissionException e) {
                    showActivityAuthError(
                            packageName,
                            REQUEST_TYPE.REQUEST_PERMISSION_NOTGRANTED,
                            null);
                    isLoadMarketAuth = false;
                    return;
                }
                // With at least one account the token path is used; zero accounts leads to the
                // add-account screen.
                if (accCount > 0) {
                    // AliasId
                    aliasAuOneId = protectedDataManager.getAliasAuOneId(getContext());
                    // au One Token
                    String aut = DataManager.getInstance().getAuOneToken();
                    // Missing alias or token: the first time the token activity is started with
                    // the flag set, the second time the auth error is shown and the flag cleared.
                    if (aliasAuOneId == null || aut == null) {
                        if (isLoadMarketAuth) {
                            isLoadMarketAuth = false;
                            showActivityAuthError(packageName,
                                    REQUEST_TYPE.REQUEST_AUTH_ERROR, null);
                        } else {
                            isLoadMarketAuth = true;
                            showAuOneTokenGettingActivity();
                        }
                    } else {
                        mPackageName = packageName;
                        // Token-based login passes an empty string in place of a password.
                        LogicParameter param = marketAuthManager.createGetMarketAuthParam(
                                aliasAuOneId, "", true);
                        marketAuthManager.loadMarketAuth(getContext(), mMarketAuthListener,
                                getLogicManager(), param, false);
                    }
                } else {
                    // The add-account screen reports back to mAuOneTokenReceiver, so a result of 0
                    // continues through loadDeviceInfo.
                    showAddAccountActivity();
                }
                break;
            case 0:
                // ログイン情報なし
                showActivityAuthError(packageName,
                        REQUEST_TYPE.REQUEST_AUTH_ERROR, null);
                break;
            default:
                break;
        }
    }

    /**
     * In the foreground the token activity is started through the observer; otherwise a hidden
     * check runs. A positive hidden result replays the receiver with code 0, so the flow continues
     * exactly as after a successful activity; a negative one reports a mapped code when logged in,
     * else -40.
     */
    private void showAuOneTokenGettingActivity() {
    	Intent intent = ActivityGetAuOneToken.createIntent(getContext()
                , DataAccessor.getCpKey(context), DataAccessor.getCpSecret(context));
    	if (checkForeground()) {
    	    startUiActivity(intent,mAuOneTokenReceiver);
    	} else {
    	    // 前面で無い場合、非表示で認証済みかチェック
    	    MarketAuthManager manager = new MarketAuthManager();
    	    // A separate MarketAuthManager is created and initialized for this check rather than
    	    // using the injected one.
    	    manager.initialize(context);
    	    final AuthChecker authChecker = new AuthChecker(true);
    	    authChecker.isAuthorized(context, manager, new AuthChecker.AuthResultCallback() {
                @Override
                public void onResult(boolean isAuthorized, int almlResultCode) {
                    if (isAuthorized) {
                        mAuOneTokenReceiver.onReceive(context, 0, null);
                    } else {
                        if (AuOneTokenAccessWrapper.isLogin(context)) {
                            int code = ActivityGetAuOneToken.getAlmlErrorCode(almlResultCode);
                            onCallbackRequestByError(code);
                        } else {
                            onCallbackRequestByError(-40);
                        }
                    }
                }});
    	}
    }
    
    private void showAddAccountActivity() {
    	Intent intent = ActivityGetAuOneToken.createIntentForAddAccount(getContext(),
                DataAccessor.getCpKey(context),
                DataAccessor.getCpSecret(context));
       // Unlike showAuOneTokenGettingActivity there is no foreground check; the request relies on
       // startUiActivity, which does nothing when no observer is set.
       startUiActivity(intent, mAuOneTokenReceiver);
    }

    /**
     * 4.認証処理。指定アプリで処理が変わるためサブクラスで実装する
     */
    protected abstract void executeFunction();

    /**
     * In the background the caller gets the code ActivityAuthorizeError.getResultCode gives for
     * the type; in the foreground the error activity's result goes to mAuthActivityResultReceiver,
     * which may resume via onAuthorizeSuccess.
     */
    protected void showActivityAuthError(String packageName, REQUEST_TYPE type, LogicParameter param) {
        // 前面でない場合はエラーコードのみ通知する
        if(!checkForeground()) {
			onCallbackRequestByError(ActivityAuthorizeError.getResultCode(type));
        } else {
        	final Intent intent = ActivityAuthorizeError.createIntent(getContext(), packageName, KStaticInfo.usesAst(), type);
            startUiActivity(intent, mAuthActivityResultReceiver);
        }
    }

    /**
     * These package-taking variants go through showActivityAuthError, so in the background they
     * still report a code, unlike the no-argument show methods further down which just return.
     */
    protected void showPcRelationError(String packageName) {
        showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_PC_RELATION_ERROR, null);
    }

    protected void showCaptchAuthError(String packageName) {
        showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);
    }

    protected void showPasswordFormatError(String packageName) {
        showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_PW_FORMAT_ERROR, null);
    }

    protected void showDeisyLockError(String packageName) {
        showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_DEISY_LOCK_ERROR, null);
    }

    protected void showPasswordForceChangeError(String packageName) {
        showActivityAuthError(packageName, REQUEST_TYPE.REQUEST_PW_FORCE_CHANGE, null);
    }

    /**
     * メンテナンス中
     */
    protected void showMaintenanceDialog() {
        // When set, the maintenance screen is suppressed regardless of foreground state.
        if(isSpecifiedIdErrorItem){
            return;
        }
    	// In the background nothing is shown and no code is sent; any report to the caller is left
    	// to the code that called this.
    	if(!checkForeground()) {
			return;
		}
    	// インテント作成
		final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_MAINTENANCE);
		// ダイアログの表示
		context.startActivity(intent2);
	}
	 /**
     * Id/Pw間違い
     */
    protected void showIdPwErrorDialog() {
        // Same pattern as the maintenance dialog: background returns silently and the screen is
        // started without a receiver.
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_ID_PW_ERROR);
        // ダイアログの表示
        context.startActivity(intent2);
    }
	/**
     * データセーバー有効エラー 
     */
    protected void showDataSaverActiveDialog() {
        // Background callers get a system notification instead of the dialog; checkVersion sends
        // -1 after this in both cases.
        if(!checkForeground()) {
        	DataSaverUtil.notifyDataSaverEnable(context);
		} else {
			// インテント作成
			final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_DATA_SAVER_ENABLED);
			// ダイアログの表示
			context.startActivity(intent2);
		}
	 }
    /**
     * パスワードが使用不可エラー
     * 
     */
    protected void showPasswordFormatError() {
        // Silent in the background; the overload taking a package name reports a code instead.
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_PW_FORMAT_ERROR);
        // ダイアログの表示
        context.startActivity(intent2);
    }   
	/**
     * パスワードが期限切れエラー
     * 
     */
    protected void showPasswordForceChangeError() {
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_PW_FORCE_CHANGE);
        // ダイアログの表示
        context.startActivity(intent2);
    }
	    
	/**
     * ライセンスエラー
     */
	protected void showLicenseError() {
		// Background returns silently; the license screen is started without a result receiver.
		if(!checkForeground()) {
			return;
		}
		// インテント作成
		final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_LICENSE_ERROR);
		// ダイアログの表示
		context.startActivity(intent2);
	 }
	 /**
     * サービス終了
     */
	protected void showServiceEnd() {
		if(!checkForeground()) {
			return;
		}
		// インテント作成
		final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_SERVICE_END);
		// ダイアログの表示
		context.startActivity(intent2);
	 }
	/**
     * 不正ロックエラー
     * 
     */
    protected void showDeisyLockError() {
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_DEISY_LOCK_ERROR);
        // ダイアログの表示
        context.startActivity(intent2);
    }
	/**
     * 端末時刻設定エラー
     * 
     */
    protected void showAutoTimeSettingError() {
        // Same pattern: foreground only, no result receiver, no code sent from here.
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_AUTO_SETTING_TIME_ERROR);
        // ダイアログの表示
        context.startActivity(intent2);
    }
	
	 /**
     * au スマートパス有効エラー
     * 
     */
    protected void showAuSmartPassRequired() {
        if(!checkForeground()) {
            return;
        }
        // インテント作成
        final Intent intent2 = ActivityAuthorizeError.createIntent(context, getPackageName(), KStaticInfo.usesAst(), REQUEST_TYPE.REQUEST_AU_SMART_PASS_REQUIRED);
        // ダイアログの表示
        context.startActivity(intent2);
    }

	protected void sendResult(final AuthResultCallback resultCallback) {
		// Locking on the list serializes concurrent sendResult calls, since beginBroadcast cannot
		// be nested on one RemoteCallbackList.
		synchronized (mCallbackList) {
			int count = mCallbackList.beginBroadcast();
			// Walks indices from count-1 down to 0. Example: three callbacks, two with cookie
			// "com.a" and one "com.b", mPackageName "com.a": both "com.a" callbacks are notified
			// and unregistered, "com.b" stays.
			while(--count >= 0) {
				String tag = (String) mCallbackList.getBroadcastCookie(count);
				if(tag != null) {
					if(mPackageName.equals(tag)) {
						IAppAuthorizeServiceCallback callback = mCallbackList.getBroadcastItem(count);
						
						if (callback == null) {
							continue;
						}
						
						// Any exception from one callback is swallowed so the remaining matching
						// callbacks are still notified and unregistered.
						try {
							resultCallback.onSendResult(callback);
						} catch(Exception e2) {
							;
						}
						// Each notified callback is removed so it receives at most one result; the
						// broadcast snapshot taken by beginBroadcast is not changed by this.
						mCallbackList.unregister(callback);
					}
				}
			}
			// finishBroadcast must follow every beginBroadcast before another broadcast can begin.
			mCallbackList.finishBroadcast();

			// Clearing the package name inside the lock ends the request; a new one needs
			// initinalize.
			endApi();
		}

	}

    /**
     * エラーアクティビティの結果が成功だった場合に呼ばれる。
     */
    protected abstract void onAuthorizeSuccess();

    /**
     * エラー発生時に呼び出し元へエラーコードを通知する。
     */
    protected abstract void onCallbackRequestByError(int errorCode);


    /**
     * Passes both this app's package and the caller's to ForegroundChecker; error screens and the
     * token activity are only started when this returns true.
     */
    protected boolean checkForeground() {
        ArrayList<String> appList = new ArrayList<String>();
        appList.add(context.getPackageName());
        appList.add(mPackageName);
    	if(!ForegroundChecker.isBootableActivity(context, appList)) {
    		return false;
    	}
    	return true;
    }


	/**
	 * ロジック中断時の共通エラー処理を行うコールバック。<br>
	 * 個別に扱わないエラーはonUncaughtError()で処理する。<br>
     **/
	public abstract class AuthorizeLogicCallback implements LogicCallback {
        /**
         * 処理中断後のコールバックメソッド
         * 
         * @param ltp ロジックで処理した電文
         * @param params コールバックパラメータ
         */
        @Override
        public final void taskCancelCallback(LogicType ltp, LogicParameter params) {
            // A continuable-exception flag wins over the result code and reports -1.
            Boolean isContinuableExceptipn = (Boolean) params
                    .get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
            if (isContinuableExceptipn != null && isContinuableExceptipn) {
                onCallbackRequestByError(-1);
                return;
            }

            // Mapping: 599 becomes -3, 534, 579 and 578 open captcha, forced password change and
            // password format screens, anything else goes to the subclass's onUncaughtError.
            final int resultCode = params.getResultCode();
            if (599 == resultCode) {
                onCallbackRequestByError(-3);
            } else if (534 == resultCode) {
                // キャプチャ発動
            	showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);
            } else if (579 == resultCode) {
                // パスワード強制変更
            	showActivityAuthError(mPackageName,
            			REQUEST_TYPE.REQUEST_PW_FORCE_CHANGE, null);
            } else if (578 == resultCode) {
                // パスワードが使用不可
            	showActivityAuthError(mPackageName,
            			REQUEST_TYPE.REQUEST_PW_FORMAT_ERROR, null);
            } else {
                onUncaughtError(ltp, params);
            }
        }

        /**
         * Handles cancel results not mapped above; the version-check callback maps all of them to
         * -2.
         */
        protected abstract void onUncaughtError(LogicType ltp, LogicParameter params);
    }

    /**
     * au ONEトークン取得アクティビティコールバック<br>
     */
    private ResultReceiver mAuOneTokenReceiver = new ResultReceiver() {
        @Override
        public void onReceive(Context context, int resultCode, Bundle extra) {

            // 0 sets mGotAuOneToken and re-enters loadDeviceInfo, which now passes the token
            // check. -4 shows the ID/password dialog only when the extras carry "auoneToken", but
            // reports -4 either way. -9 and 589 open error screens; any other code is forwarded
            // unchanged.
            switch (resultCode) {
                case 0:
                	mGotAuOneToken = true;
                	loadDeviceInfo();
                	break;
                case -4:
                    if (extra != null && extra.containsKey("auoneToken")) {
                        showIdPwErrorDialog();
                    }
                    onCallbackRequestByError(resultCode);
                    break;
                case -9:
                    showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);
                    break;
                case 589:
                    showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_DEISY_LOCK_ERROR,
                            null);
                    break;
                default:
                    onCallbackRequestByError(resultCode);
                    break;
            }
        } // onReceive End
    };

    /**
     * 各アクティビティ処理後のコールバック<br>
     */
    private ResultReceiver mAuthActivityResultReceiver = new ResultReceiver() {

        @Override
        public void onReceive(Context context, int resultCode, Bundle bundle) {
            // 0 resumes via the subclass's onAuthorizeSuccess; 533, 599 and 536 become -4, -3 and
            // -2; every other code is forwarded unchanged.
            if (resultCode == 0) {
                // 認証ロジックへ進む
                onAuthorizeSuccess();
            } else if (533 == resultCode) {
                onCallbackRequestByError(-4);
            } else if (599 == resultCode) {
                onCallbackRequestByError(-3);
            } else if (536 == resultCode) {
                onCallbackRequestByError(-2);
            } else {
                onCallbackRequestByError(resultCode);
            }
        }
    };

    /**
     * Success goes through onReloadMarketAuthResult(0) straight to executeFunction. Errors 3, 4
     * and 599 become -1, -99 and -3; 534, 567, 578, 579 and 589 open specific screens; any other
     * code opens the general auth error screen.
     */
    private MarketAuthListener mMarketAuthListener = new MarketAuthListener() {

        @Override
        public void onSuccess() {
            onReloadMarketAuthResult(0);
        }

        @Override
        public void onError(LogicType logicType, int resultCode, LogicParameter param) {
            if (3 == resultCode) {

                onReloadMarketAuthResult(-1);

            } else if (4 == resultCode) {

                onReloadMarketAuthResult(-99);

            } else if (599 == resultCode) {
                onReloadMarketAuthResult(-3);

            } else if (534 == resultCode) {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);

            } else if (567 == resultCode) {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_ID_LIMIT_OVER, null);

            } else if (578 == resultCode) {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_PW_FORMAT_ERROR, null);

            } else if (579 == resultCode) {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_PW_FORCE_CHANGE, null);

            } else if (589 == resultCode) {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_DEISY_LOCK_ERROR, null);

            } else {
                showActivityAuthError(mPackageName, REQUEST_TYPE.REQUEST_AUTH_ERROR, null);
            }

        }
    };

    /**
	 * 結果送信用のインターフェース
	 */
	public interface AuthResultCallback {
		/**
		 * May throw RemoteException; sendResult catches every exception from this call.
		 */
		public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException;
	}

	public interface UiStartObserver {
		/**
		 * Supplied by the hosting component to start an activity and route its result to the given
		 * receiver.
		 */
		void startUiActivity(Intent intent, ResultReceiver resultReceiver);
	}

	public final void setUiStartObserver(UiStartObserver observer) {
		mObserver = observer;
	}

	/**
	 * With no observer set the request is dropped and the receiver is never called, so the caller
	 * gets no result from that branch.
	 */
	protected final void startUiActivity(Intent intent, ResultReceiver resultReceiver) {

		if (mObserver != null) {
			mObserver.startUiActivity(intent, resultReceiver);
		}
	}

    private AuthorizeLogicCallback mCheckVersionCallback = new AuthorizeLogicCallback() {
        /*
         * (非 Javadoc)
         * @see com.lanretix.market.logic.LogicCallback#taskEndCallback(
         * com.lanretix.market.logic.LogicType, com.lanretix.market.logic.LogicParameter)
         */
        @Override
        public void taskEndCallback(LogicType ltp, LogicParameter lps) throws AppException {
        	// The captcha URL is stored first, before any version-up decision.
        	DataManager.getInstance().setCaptchaAuthUrl(
                    (String) lps.get("KEY_CAPTCHA_AUTH_URL"));
                // 市場アプリバージョンチェック
            Boolean isVersionUpLicense = (Boolean) lps
                        .get("KEY_VERSIONUP_LICENSE");

                String settingAuOneId = (String) lps.get("KEY_SETTING_AU_ONE_ID_LINK");
                DataManager.getInstance().setAuoneIdLink(settingAuOneId);

                // The casts and unboxing expect both interval and count keys to be present as Long
                // and Integer.
                long controlRequestInterval = (Long) lps.get("KEY_SETTING_CONTROL_REQUEST_INTERVAL");
                SaveData.getInstance().controlRequestInterval = controlRequestInterval;
                int controlRequestCount = (Integer) lps.get("KEY_SETTING_CONTROL_REQUEST_COUNT");
                SaveData.getInstance().controlRequestCount = controlRequestCount;
                // Limits are persisted to file, then applied to the access manager when one was
                // injected.
                SaveData.saveDatasToFile(getContext());

                if (getCpAppAccessManager() != null) {
                    getCpAppAccessManager().setInterval(controlRequestInterval);
                    getCpAppAccessManager().setLimitCount(controlRequestCount);
                }

                // When a version-up is flagged the request ends here: -6 after showing the
                // pre-update screen (foreground only) if no update is running, -5 if one already
                // is; loadDeviceInfo is not reached.
                if (isVersionUpLicense != null && isVersionUpLicense) {
                    // 自身バージョンアップ通知
                    String versionUpUrl = (String) lps.get("KEY_VERSIONUP_URL");
                    String versionUpNo = (String) lps
                            .get("KEY_VERSIONUP_VERSION");
                    String versionUpDt = (String) lps
                            .get("KEY_VERSIONUP_DT");
                    KPreferenceUtil.getInt(getContext(), "selfVersionUpStatus", 4);
                    if (!ActivitySelfVersionUp.updating(context)) {
                        if(checkForeground()) {
                            Intent dialogIntent;
                    		dialogIntent = ActivityBeforeSelfVersionUp.createIntent(getContext(),
                                versionUpUrl, versionUpNo, versionUpDt);
                    		getContext().startActivity(dialogIntent);
                    	}
                        onCallbackRequestByError(-6);
                    } else {
                        onCallbackRequestByError(-5);
                    }
                    return;
                }

            // Only a result with no version-up continues toward loadDeviceInfo.
            onCheckVersionResult(0);
        }

        @Override
        protected void onUncaughtError(LogicType ltp, LogicParameter params) {
            // Every cancel result not mapped by taskCancelCallback ends the version check with -2.
            onCallbackRequestByError(-2);
        }
    };

    /**
     * バージョンチェックの結果のコールバックメソッド
     * @param loginType 0ならば成功。それ以外は異常
     */
    private final void onCheckVersionResult(final int loginType) {
        // Any non-zero value is forwarded as the error code; 0 continues.
        if (loginType != 0) {
            onCallbackRequestByError(loginType);
            return;
        }	
        loadDeviceInfo();
    }

    /**
     * With a token authenticator the token must be fetched once per request; without one, a
     * changed alias ID sends the flow to reloadMarketAuth instead. Example: first call after
     * version check with mGotAuOneToken false starts the token fetch and returns; the receiver's
     * code 0 sets the flag and calls back here, which then loads device info and runs
     * executeFunction.
     */
    private void loadDeviceInfo() {
        if (AuOneTokenAccessWrapper.hasAuOneTokenAuthenticator(context)) {
            if (!mGotAuOneToken) {
                showAuOneTokenGettingActivity();
                return;
            }
        } else {
            // エイリアスIDが変わっている場合は市場認証情報を再取得する
            if (ProtectedDataManager.getInstance().isAliasIdChanged(getContext())) {
                reloadMarketAuth(mPackageName);
                return;
            }
        }
        try {
            // A CriticalException while loading device info ends the request with -99 before
            // executeFunction.
            deviceInfoWrapper.loadDeviceInfo();
        } catch (final CriticalException e) {
            onCallbackRequestByError(-99);
            return;
        }
        executeFunction();
    }

    /**
     * 市場認証情報の取得の結果のコールバックメソッド
     *
     * @param loginType 0ならば成功。それ以外は異常
     */
    private void onReloadMarketAuthResult(final int loginType) {
        // Success runs executeFunction directly, without loadDeviceInfo's device info load.
        if (loginType == 0) {
        	executeFunction();
        } else {
            onCallbackRequestByError(loginType);
        }
    }

	/**
    * 
    * 権限チェックのActivity用のコールバック。
    * 
    */
    private ResultReceiver mPermissionCheckResultReceiver = new ResultReceiver() {

		@Override
		public void onReceive(Context context, int resultCode, Bundle resultData) {

        	// 100 is confirmed by reading device unique info; if that still throws, -4 is sent,
        	// otherwise the subclass continues. 110 also gives -4; other codes are forwarded
        	// unchanged.
        	if (100 == resultCode) {
        		try {
        			DeviceUniqueInfoUtil.getDeviceUniqueInfo(context.getApplicationContext());
        		} catch (RuntimePermissionException e) {
        			onCallbackRequestByError(-4);
        			return;
        		}
        		onPermissionCheckGranted();
			} else if (110 == resultCode) {
				onCallbackRequestByError(-4);
				return;
			} else {
				onCallbackRequestByError(resultCode);
			}
		}
    };

	/**
     * 権限チェックのActivityで権限が許可された後に呼ばれる処理。
     */
	protected abstract void onPermissionCheckGranted();

	/**
	 * In the background the permission screen cannot be shown, so the caller gets -4 at once.
	 */
	protected void startActivityPermissionCheck() {
		if(!checkForeground()) {
			onCallbackRequestByError(-4);
		} else {
			startUiActivity(ActivityPermissionCheckAlml.createIntent(context),
					mPermissionCheckResultReceiver);
		}
	}
	
    /**
     * 有効期限チェック
     * 
     * @param availableDate 認証データ
     * @return 期限切れならfalse、有効期限ならtrue
     */
    protected boolean isAvailableValidity(final int availableDate) {
        boolean isAvailableDate = false;

        // Only 0, 1 and 9 count as valid; any other value, for example 2, gives false.
        if (availableDate == 1 || availableDate == 9 || availableDate == 0) {
            isAvailableDate = true;
        }

        return isAvailableDate;
    }

}
