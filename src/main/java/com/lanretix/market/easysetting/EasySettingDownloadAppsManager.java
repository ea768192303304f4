/*
 * Runs one batch download of recommended apps for an au ID, routed by an invoker string that says
 * why the run started. downloadStart passes a chain of gates (invoker present, country check for
 * cycle runs, installer, aST setting, authentication), and checkPreDownload then checks the saved
 * XML target file and its retention period. Work is queued on LogicManager and resumed in
 * LogicCallback objects: a restore pass is followed by the recommend pass, cycle runs first fetch
 * update times, and an easy-setting run can end by arming the night alarm and the Wi-Fi receiver.
 * initialize must run before downloadStart, and the invoker and au ID fields carry state between
 * the asynchronous steps.
 */
package com.lanretix.market.easysetting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.AppNightTimeDlManager;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * オススメアプリ一括ダウンロード処理
 *
 */
public class EasySettingDownloadAppsManager {
	
    /**デバッグログで使用するTAG*/
	private static final String TAG = EasySettingDownloadAppsManager.class.getSimpleName();
    /**呼び出し先キー*/
	public static final String PARAM_INVOKER = "invoker";
	/**呼び出し先値：EasySetting*/
	public static final String INVOKER_EASY_SETTING = "INVOKER_EASY_SETTING";
	/**呼び出し先値：周期実行*/
	public static final String INVOKER_CYCLE_EXECUTION = "INVOKER_CYCLE_EXECUTION";
	/**呼び出し先値：ネットワーク状態変化*/
	public static final String INVOKER_WIFI_CONNECT = "INVOKER_WIFI_CONNECT";
	/**呼び出し先値：コンテンツチェック*/
	public static final String INVOKER_RECOMMENDED = "INVOKER_RECOMMENDED";
	
	/**コンテキスト*/
	private Context mContext = null;
	
    /**呼び出し先*/
	private String invoker = null;
	/**紹介元ID*/
	private String mReferer = null;
	/**コールバック*/
	private EasySettingDownloadCallback mCallback = null;
	/**au ID*/
	protected String mAuID;
	
    /**Logic管理*/
	private LogicManager mLogicManager;
	/**夜間アプリ更新管理*/
	private AppNightTimeDlManager mAppNightTimeDlManager;
	/**XML管理*/
	private EasySettingXmlAccess mXmlAccess;
	/**認証*/
	private MarketAuthManager mMarketAuthManager;
	/**認証ﾁｪｯｶ*/
	private AuthChecker mAuthChecker;
	
    /**
     * 各種処理制御を担当するクラスの初期化
     *
     * @param pContext    Context
     * @param pLogicManager Logic管理
     * @param pCallback     コールバック
     */
    public void initialize(Context pContext, LogicManager pLogicManager, EasySettingDownloadCallback pCallback) {
    	
        // Must run before downloadStart, because every later step reads mContext, mLogicManager
        // and the auth objects set here.
        this.mContext = pContext;
		this.mLogicManager = pLogicManager;
        
        // The LogicManager passed in is initialized here with this context.
        this.mLogicManager.initialize(this.mContext);
        this.mAuthChecker = new AuthChecker();
        this.mMarketAuthManager = new MarketAuthManager();
        this.mMarketAuthManager.initialize(this.mContext);
        
        // Both are singletons, and the callbacks below load and save through the same instances.
        this.mAppNightTimeDlManager = AppNightTimeDlManager.getInstance();
        this.mXmlAccess = EasySettingXmlAccess.getInstance();
        
        this.mCallback = pCallback;
        // ApkInstallManagerService is started on each initialize call, before any download is
        // queued.
        this.mContext.startService(ApkInstallManagerService.getIntent(this.mContext));
    }
    
    /**
     * referer_idを設定する
     * @param pReferer referer
     */
    public void setReferer(String pReferer) {
    	
    	// Only appsDownload reads this, and only for the INVOKER_RECOMMENDED invoker with a
    	// non-empty value, so it must be set before downloadStart to have any effect.
    	this.mReferer = pReferer;
    }
    
    /**
     * Puts the owning Service into the foreground with a notification. It does nothing when
     * mContext is null, the API level is below ECLAIR, or the context is not a Service.
     */
    private void startForegroundService() {
    	
    	KLog.d(TAG, "startForegroundService()");
    	
		Context context = mContext;
		
		// Null when initialize was never called.
		if (context == null) {
			
	    	KLog.d(TAG, "startForegroundService() mContext null");
	    	
			return;
		}
		
		// API Level判定
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			
	    	KLog.d(TAG, "startForegroundService() cancel API level:" + String.valueOf(Build.VERSION.SDK_INT));
	    	
			return;
		}
		
		// An Activity or any other non-Service context skips the notification entirely.
		if (context instanceof Service) {
			
	    	KLog.d(TAG, "startForegroundService() Service:" + mContext.getClass().getSimpleName());
	    	
			Service service = (Service)context;
			
			String contentMessage = context.getString(R.string.easysetting_notification_foreground);
			
			Notification notification = new Notification();
			
			Notification androidNotification = NotificationBuilderUtilWrapper.createNotificationInfo(
					context,
					contentMessage,
					"",
					null,
					notification,
					R.drawable.icon,
					null
					);
			
	 		// マネージャーを使って通知を表示させる
			((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mContext.getClass().getSimpleName().hashCode(), androidNotification);
			
			// Uses the same id as the notify call above, the hash of the context class's simple
			// name, so both calls refer to one notification.
			service.startForeground(mContext.getClass().getSimpleName().hashCode(), androidNotification);
		}
    }
    
    /**
     * Counterpart of startForegroundService, called only from finish, with the same null and
     * API-level guards.
     */
    private void stopForegroundService() {

    	KLog.d(TAG, "stopForegroundService()");
    	
		if (mContext == null) {
			
	    	KLog.d(TAG, "stopForegroundService() mContext null");
	    	
			return;
		}
		
		// API Level判定
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			
	    	KLog.d(TAG, "stopForegroundService() cancel API level:" + String.valueOf(Build.VERSION.SDK_INT));
	    	
			return;
		}
		
		if (mContext instanceof Service) {

	    	KLog.d(TAG, "stopForegroundService() Service:" + mContext.getClass().getSimpleName());

			Service service = (Service)mContext;
			
			// Hands the service and the flag true to ApiDifferencesUtil to leave foreground state.
			ApiDifferencesUtil.getStopForegroundMethod(service, true);
		}
    }
    
    /**
     * ダウンロード開始
     * @param pInvoker 呼び出し先
     */
    public void downloadStart(String pInvoker) {
    	
    	// Foreground starts before any check, so each early return below goes through finish to
    	// undo it.
    	startForegroundService();

    	// Stored for the asynchronous steps; checkPreDownload, confirmDownloadPossible and
    	// appsDownload all branch on this field, not on a parameter.
    	invoker = pInvoker;
    	
    	if (TextUtils.isEmpty(pInvoker)) {
        	
			KLog.d(TAG, "呼び出し元なし");
			
			this.finish();
			
        	return;
        }
    	else {
    		
        	KLog.d(TAG, "呼び出し元 invoker:" + invoker);
    	}
    	
    	// Only periodic runs check the country. When the check fails, no download happens and the
    	// night alarm is re-armed from the saved trigger time.
    	if (INVOKER_CYCLE_EXECUTION.equals(pInvoker)) {

        	if (LocationUtil.isNetworkCountry(mContext) == false) {
        	
    			KLog.d(TAG, "国外でWi-Fiに繋がっていないため、処理終了");
    			
    			AppNightTimeDlManager appNightTimeDlManager = AppNightTimeDlManager.getInstance();
    			appNightTimeDlManager.load(mContext);
    			long nextSetTime = appNightTimeDlManager.getTriggerTime();
				EasySettingNightTimeReceiver.setAlarm(mContext, nextSetTime);
				
    			this.finish();
    			
    			return;
        	}
    	}
    	
    	// Stops only when the installer is present and disabled; a device without it continues.
    	if (KddiInstaller.exists(mContext) && new KddiInstaller().isEnabled(mContext) == false) {
			KLog.d(TAG, "KDDIインストーラ無効");
			this.finish();
			return;
    	}
    	
    	if (KPackageManager.isAuOneIdSettingEnabled(mContext) == false) {
    		
    		KLog.d(TAG, "aST無効");
    		
    		this.finish();
    		
    		return;
    	}
    	
    	// 認証チェック
    	if (pInvoker.equals(INVOKER_CYCLE_EXECUTION)
    			||
    		pInvoker.equals(INVOKER_WIFI_CONNECT)) {
    		// バックグラウンドドメインを使用
    		mAuthChecker.setmIsBgDomain(true);
		}
    	
    	// The result arrives in onCheck. For cycle and Wi-Fi invokers, the flag set just above
    	// makes the check use the background domain. Nothing in this class resets that flag.
    	mAuthChecker.isAuthorized(mContext, mMarketAuthManager, new AuthChecker.AuthCallback() {
			
			@Override
			public void onCheck(boolean pIsAuthed) {
				
            	if (pIsAuthed) {
            		
                	// The au ID keys the XML target file used by checkPreDownload and by every
                	// delete call, so an empty ID ends the run.
                	mAuID = DataManager.getInstance().getAuOneId();
                	
                	if (TextUtils.isEmpty(mAuID)) {
                		KLog.d(TAG, "au id取得失敗");
                		
                		finish();
                	}
                	else {
                		checkPreDownload();
                	}
            	}
            	else {
            		KLog.d(TAG, "未認証");
            		
                	finish();            		
            	}
			}
		});
    }
    
    /**
     * ダウンロード実行場所確認処理
     * ①情報保持ファイル有効確認
     * ③動作状況整合性確認
     * ②一括ダウンロード可否確認
     */
    private void checkPreDownload() {

    	// Order of checks: file validity, then retention period, then the download flag, then the
    	// per-invoker route. INVOKER_RECOMMENDED skips the retention check.
    	if (mXmlAccess.DownloadFileValidationCheck(mContext, mAuID)) {
    		// ダウンロード対象保持ファイルが有効の場合
        	KLog.d(TAG, "ダウンロード対象保持ファイル有効");
        	
        	if (INVOKER_RECOMMENDED.equals(invoker) == false) {

            	KLog.d(TAG, "invoker not INVOKER_RECOMMENDED");
            	
				// XML Fileの状態整合性確認のために、保持期間を確認する。
	    		mAppNightTimeDlManager.load(mContext);
				// getTerm is the saved term in days. checkRetentionPeriod returns true both when
				// the period has passed and when the date or term is malformed, so bad data also
				// wipes the XML, the alarm and the night settings.
				if (checkRetentionPeriod(mAppNightTimeDlManager.getTerm())) {
	    			// 日付超過
	            	KLog.d(TAG, "ダウンロード対象保持ファイル保持期間超過");
	            	
	    			mXmlAccess.delete(mContext, mAuID);
	    			EasySettingNightTimeReceiver.cancelAlarm(mContext);
	    			mAppNightTimeDlManager.delete(mContext);
	    			this.finish();
	    			
	    			return;
	    		}
        	}
    		// 保持期間以内
	    	mXmlAccess.writeApplicationsDownloadFlgTrue(mContext, mAuID);
			
			// Periodic runs first fetch update times through appUpdateConfirmCallback, which can
			// stop the run. Other invokers go straight to routing.
			if (INVOKER_CYCLE_EXECUTION.equals(invoker)) {
				// 周期設定確認
				KLog.d(TAG, "invoker:" + invoker + " 周期設定確認");
				
				cycleExecutionConfirmation();
			}
			else {
				// ダウンロード可能確認
				confirmDownloadPossible();
			}
    	}
    	else {
    		// ダウンロード対象保持ファイルが無効の場合
        	KLog.d(TAG, "ダウンロード対象保持ファイル無効");

        	this.finish();
    	}
    }
    
    /**
     * ダウンロード可能確認<br>
     * ①EasySettingでWiFi接続時、または周期実行・ネットワーク状態変化
     * →アプリリストアヘ
     * ②EasySettingでWiFi未接続時、またはおすすめ・コンテンツチェック
     * →通常ダウンロードヘ
     * 
     */
    private void confirmDownloadPossible() {

		// Any invoker value outside the listed constants falls through to recommendApp, so only
		// restore needs an exact match.
		KLog.d(TAG, "ダウンロード可能確認");
		
		if (INVOKER_EASY_SETTING.equals(invoker)) {
			
			// WI-FI設定確認
			KLog.d(TAG, "invoker:" + invoker + " WIFI設定確認");
			
			// Wi-Fi is checked only for the easy-setting invoker; the other invokers ignore the
			// connection type here.
			if (new NetworkUtil().checkNetWorkType(mContext, ConnectivityManager.TYPE_WIFI)) {
				
				KLog.d(TAG, "WIFI接続中");
				
				this.appRestore();
			} else {
				
				KLog.d(TAG, "WIFI未接続");
				
				this.recommendApp();
			}
		} else if (INVOKER_WIFI_CONNECT.equals(invoker)
				||
				INVOKER_CYCLE_EXECUTION.equals(invoker)) {

			KLog.d(TAG, "invoker:" + invoker + " アプリリストア");
			this.appRestore();
		} else {

			KLog.d(TAG, "invoker:" + invoker + " おすすめアプリ");
			this.recommendApp();
		}
	}

    /**
     * アプリリストア開始<br>
     * ダウンロード・インストールを実施
     */
    private void appRestore() {
    	
    	// appRestoreCallback calls recommendApp on both end and cancel, so a restore pass is
    	// always followed by a recommend pass.
    	this.appsDownload(true);
	}

    /**
     * リストアアプリ以外の項目を実施。ダウンロード処理のみ<br>
     * おすすめアプリ・オンラインコンテンツチェック・おすすめコンテンツチェック
     */
	private void recommendApp() {
    	
		this.appsDownload(false);
	}
	
	/**
	 * アプリダウンロード
	 * @param pIsAppRestore アプリリストア:true, おすすめアプリ:false
	 */
	private void appsDownload(boolean pIsAppRestore) {
		
		// Both passes queue the same logic type, EASY_SETTING_DOWNLOAD_APPS. They differ only in
		// the isAppRestore value, the callback and the optional referer.
		LogicParameter param = new LogicParameter();
		
		param.isSilentMode = true;
		
		if (INVOKER_CYCLE_EXECUTION.equals(invoker)
				||
				INVOKER_WIFI_CONNECT.equals(invoker)) {
			
			// Same background-domain rule as the auth check in downloadStart.
			param.isBgDomain = true;
		}
		
		// The key string is "invorker" as written; anything reading this parameter must use that
		// exact key.
		param.put("invorker", invoker);
		param.put("isAppRestore", pIsAppRestore);
		
		if (pIsAppRestore) {

			this.mLogicManager.interruptStart(LogicType.EASY_SETTING_DOWNLOAD_APPS, this.appRestoreCallback, param);
		} else {

			if (INVOKER_RECOMMENDED.equals(invoker)
					&&
					TextUtils.isEmpty(mReferer) == false) {
				
				// The referer goes only on the recommend pass of a RECOMMENDED run; restore-path
				// invokers never carry it.
				param.put("referer_id", mReferer);
			}

			this.mLogicManager.interruptStart(LogicType.EASY_SETTING_DOWNLOAD_APPS, this.recommendAppCallback, param);
		}

        // Each queueing method in this class calls startQueue right after interruptStart.
        this.mLogicManager.startQueue();
	}


    /**
     * アプリ更新時間の確認を実施
     */
    private void cycleExecutionConfirmation() {
    	
    	// Silent, background-domain fetch of the update time window and term. The result is
    	// handled in appUpdateConfirmCallback, not here.
    	LogicParameter param = new LogicParameter();
    	
		param.isSilentMode = true;
		param.isBgDomain = true;
    	
		this.mLogicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, this.appUpdateConfirmCallback, param);
    	this.mLogicManager.startQueue();
    	
    	KLog.d(TAG, "cycleExecutionConfirmation:Get Update Time Logic");
    }
    
    /**
     * アプリ更新時間の確認後処理
     * @param pIsSuccess 成功:true, 失敗:false
     */
    private void cycleExecutionConfirmationFinish(boolean pIsSuccess) {
    	
    	// false only ends the run and deletes nothing; the callback does any cleanup before
    	// passing false.
    	if (pIsSuccess) {
			
    		KLog.d(TAG, "cycleExecutionConfirmation:success");
			
			this.confirmDownloadPossible();
		} else {
			
    		KLog.d(TAG, "cycleExecutionConfirmation:failure");
			
			this.finish();
		}
    }
    
    /**
     * 作成日から保持期間を超過しているかどうかを確認
     * @param pRetentionPeriodDay 保持期間
     * @return 期間超過または不正:true, 期間内:false
     */
	private boolean checkRetentionPeriod(String pRetentionPeriodDay) {

		// Expects the XML create date as eight characters: year, month, day.
		String setDate = mXmlAccess.getCreate_date();
		// A wrong length or an empty term returns true, treated as expired, so callers wipe the
		// stored state.
		if (setDate.length() != 8) {
			KLog.d(TAG, "フォーマット不正");
			return true;
		}
		if (TextUtils.isEmpty(pRetentionPeriodDay)) {
			// 期間の記載なし
			return true;
		}
		// Calendar is lenient by default, so a month of 13 or a day of 32 rolls over instead of
		// failing. Only non-numeric text is rejected, through NumberFormatException.
		Calendar cal = Calendar.getInstance();
		long nowTime = cal.getTimeInMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");

		KLog.d(TAG, "現在日時:" + sdf.format(new Date(nowTime)));
		long deadLine;

		try {
			// Sets the date at 00:00 but keeps the current seconds and milliseconds. The month is
			// zero-based, so "01" becomes 0. For example, term "30" puts the deadline 30 days
			// after that midnight.
			cal.set(
					Integer.parseInt(setDate.substring(0, 4)),
					Integer.parseInt(setDate.substring(4, 6)) - 1,
					Integer.parseInt(setDate.substring(6, 8)),
					0,
					0);

			// Integer.valueOf on the term can also throw NumberFormatException, caught below. A
			// negative term moves the deadline backward.
			cal.add(Calendar.DAY_OF_MONTH, Integer.valueOf(pRetentionPeriodDay));
			deadLine = cal.getTimeInMillis();
			KLog.d(TAG, "期限:" + sdf.format(new Date(deadLine)));

		} catch (NumberFormatException e) {
			KLog.d(TAG, "NumberFormatException");
			return true;
		}

		// Only a time strictly after the deadline counts as expired; a time equal to it is still
		// within the period.
		if (nowTime > deadLine) {
			KLog.d(TAG, "期間超過");
			return true;
		}
		return false;
	}
	
	/**
	 * アプリ更新時間確認完了後処理
	 */
    private LogicCallback appUpdateConfirmCallback = new LogicCallback() {
        // Acts only on GET_MARKET_UPDATE_TIME, which cycleExecutionConfirmation queued.
        public void taskEndCallback(LogicType pLogicType, LogicParameter pParams) throws AppException {
            if (LogicType.GET_MARKET_UPDATE_TIME == pLogicType) {
            	
            	KLog.beginProcess(TAG, "GetMarketUpdateTime Call Back");
            	
                String startNightTime = (String)pParams.get("KEY_START_NIGHTTIME_DL_TIME");
                String endNightTime = (String)pParams.get("KEY_END_NIGHTTIME_DL_TIME");
                String term = (String)pParams.get("KEY_NIGHTTIME_DL_TERM");

                // Invalid start, end or term ends the run with no cleanup.
                if (AppNightTimeDlManager.getInstance().isInvalidInput(mContext, startNightTime, endNightTime, term)) {
                	cycleExecutionConfirmationFinish(false);
                	KLog.endProcess(TAG, "GetMarketUpdateTime from cycleExecutionConfirm Call Back (param Invalid)");
                    return;
                }
                
                AppNightTimeDlManager.getInstance().load(mContext);
                // Computed before the save below, so it compares against the values loaded just
                // above, not the new response.
                boolean differentChk = AppNightTimeDlManager.getInstance().isAppUpdateInfoDifferent(mContext, startNightTime, endNightTime);
                
                // 有効期限確認
                if (checkRetentionPeriod(term)) {
                	// 期間が超えている場合
                	
    				mXmlAccess.delete(mContext, mAuID);
    		    	
    		    	// If the server's term has expired, this wipes the XML, the alarm and the
    		    	// night settings, then ends without downloading.
    		    	EasySettingNightTimeReceiver.cancelAlarm(mContext);
    		    	
            		AppNightTimeDlManager.getInstance().delete(mContext);

                	cycleExecutionConfirmationFinish(false);
                	KLog.endProcess(TAG, "GetMarketUpdateTime Call Back (期限超過)");
                	return;
                }

                // The new window is saved before branching, so the alarm below uses the fresh
                // trigger time.
                AppNightTimeDlManager.getInstance().save(mContext, pParams);
                
            	// A changed window only moves the alarm; this run ends without downloading.
            	if (differentChk) {
            		// 差分があった場合はアラームの変更のみ
            		long nextTriggerTime = AppNightTimeDlManager.getInstance().getTriggerTime();
            		EasySettingNightTimeReceiver.setAlarm(mContext, nextTriggerTime);
                	cycleExecutionConfirmationFinish(false);
                	KLog.endProcess(TAG, "GetMarketUpdateTime Call Back (差分有り)");
                	return;
            	}
            	
            	// Only valid input, an unexpired file and an unchanged window lead on to
            	// confirmDownloadPossible.
            	cycleExecutionConfirmationFinish(true);
            }
        }

        public void taskCancelCallback(LogicType pLogictype, LogicParameter pParmas) {
        	
        	// A cancelled fetch ends the run with no cleanup.
        	cycleExecutionConfirmationFinish(false);
        }
    };
    
    /**
     * 周期設定時のアプリ更新時間取得完了後処理
     */
    private LogicCallback appUpdateSettingCallback = new LogicCallback() {
		
    	@Override
		public void taskEndCallback(LogicType type,
				LogicParameter param)
				throws AppException {

	        // Reached after cycleExecutionSetting when the temporary window differs. Each value is
	        // read null-safe before validation.
	        if (LogicType.GET_MARKET_UPDATE_TIME == type) {
	        	KLog.beginProcess(TAG, "GetMarketUpdateTime from cycleExecutionSetting Call Back");
	        	
	        	mAppNightTimeDlManager = AppNightTimeDlManager.getInstance();
	        	
	        	String startTimes = null;
	        	String endTimes = null;
	        	String term = null;

	        	Object getObj = param.get("KEY_START_NIGHTTIME_DL_TIME");
	        	if (getObj != null) {
	        		startTimes = (String)getObj;
	        	}

	        	getObj = param.get("KEY_END_NIGHTTIME_DL_TIME");
	        	if (getObj != null) {
	        		endTimes = (String)getObj;
	        	}

	        	getObj = param.get("KEY_NIGHTTIME_DL_TERM");
	        	if (getObj != null) {
	        		term = (String)getObj;
	        	}
	        	
	        	// Invalid input cancels the alarm and finishes directly, keeping the XML file. The
	        	// cancel path instead goes through cycleExecutionSettingFinish(false), which
	        	// deletes the file.
	        	if (AppNightTimeDlManager.getInstance().isInvalidInput(mContext, startTimes, endTimes, term)) {
	        		KLog.endProcess(TAG, "CycleExecutionSetting() (param Invalid)");
	        		EasySettingNightTimeReceiver.cancelAlarm(mContext);
	        		finish();
	        		return;
	        	}

	        	// Saves the server's window, arms the alarm at its trigger time, then registers
	        	// the Wi-Fi receiver through cycleExecutionSettingFinish(true).
	        	mAppNightTimeDlManager.save(mContext, param);
	        	long nextTriggerTime = mAppNightTimeDlManager.getTriggerTime();
	        	EasySettingNightTimeReceiver.setAlarm(mContext, nextTriggerTime);
	        	
	        	cycleExecutionSettingFinish(true);
	        }
		
    	}
	
    	@Override
		public void taskCancelCallback(LogicType type,
				LogicParameter param) {

    		cycleExecutionSettingFinish(false);
    	}
    };
    
    /**
     * おすすめアプリダウンロード完了後処理
     */
    private LogicCallback recommendAppCallback = new LogicCallback() {
		
    	@Override
		public void taskEndCallback(LogicType type,
				LogicParameter param)
				throws AppException {

	        // Acts only on EASY_SETTING_DOWNLOAD_APPS. Whether periodic work is still needed is
	        // decided from what remains in the XML lists.
	        if (LogicType.EASY_SETTING_DOWNLOAD_APPS == type) {

	        	KLog.d(TAG, "recommendAppCallback Call Back");
	        	
				boolean recommendAppInfoIsNull = false;
				
				// Lists are read from the shared XML accessor after the logic has run; null and
				// empty are treated the same.
				List<ApplicationInfo> downloadedAppList = mXmlAccess.getDownloaded_appList();
				if (downloadedAppList == null || downloadedAppList.size() == 0) {
				
					recommendAppInfoIsNull = true;
				}
	
				boolean shortcutAppInfoIsNull = false;
				List<ApplicationInfo> shortcutAppList = mXmlAccess.getShortcut_appList();
				if (shortcutAppList == null || shortcutAppList.size() == 0) {
				
					shortcutAppInfoIsNull = true;
				}
				
				KLog.d(TAG, "リストアアプリ情報が存在するか=>(" + (!recommendAppInfoIsNull) + "), おススメアプリ情報が存在するか=>(" + (!shortcutAppInfoIsNull) + ")");

				// With the downloaded list empty, the Wi-Fi state receiver is released, even if
				// shortcut apps remain.
				if (recommendAppInfoIsNull) {

					KLog.d(TAG, "Wi-Fiの状態変化受信を解除。");
					
			    	EasySettingWifiStateReceiver.release(mContext);
		    	}
				
	    		// When both lists are empty, the alarm and night settings are removed. Otherwise
	    		// only an easy-setting run sets up the cycle, and other invokers just finish,
	    		// leaving the schedule as it is.
	    		if (recommendAppInfoIsNull && shortcutAppInfoIsNull) {
	
	    			KLog.d(TAG, "周期実行の解除&ファイルの削除。");
	    			
	    			EasySettingNightTimeReceiver.cancelAlarm(mContext);
	        		mAppNightTimeDlManager.delete(mContext);
	    			finish();
				}
	    		else if (INVOKER_EASY_SETTING.equals(invoker)) {

					KLog.d(TAG, "ダウンロード対象ありのため、周期設定を行う。");
	    			
	    			cycleExecutionSetting();
	    		}
	    		else {

	    			finish();
	    		}
	        }
		}

    	@Override
		public void taskCancelCallback(LogicType type,
				LogicParameter param) {

    		// A cancelled recommend pass ends the run without touching the schedule.
    		finish();
    	}
    };

    /**
     * アプリリストア完了後処理
     */
    private LogicCallback appRestoreCallback = new LogicCallback() {
    	
		@Override
		public void taskEndCallback(LogicType type,
				LogicParameter param)
				throws AppException {

	        // The restore result is not inspected; end and cancel both go on to the recommend
	        // pass.
	        if (LogicType.EASY_SETTING_DOWNLOAD_APPS == type) {

	        	KLog.beginProcess(TAG, "appRestore Call Back TaskEnd");
	        	
	        	recommendApp();
	        }
		}

		@Override
		public void taskCancelCallback(LogicType type,
				LogicParameter param) {

	        if (LogicType.EASY_SETTING_DOWNLOAD_APPS == type) {

	        	KLog.beginProcess(TAG, "appRestore Call Back TskCancel");

	        	recommendApp();
    		}
        }
    };
    
    /**
     * 周期設定開始
     */
    private void cycleExecutionSetting() {

    	// Blocks the calling thread for up to about 60 seconds. The result is only logged, and the
    	// steps below run whether or not a network came up.
    	boolean connectResult = this.waitConnect();
    	KLog.d(TAG, "waitCnnect Result:"+connectResult);
    	
		mAppNightTimeDlManager = AppNightTimeDlManager.getInstance();
    	mAppNightTimeDlManager.load(mContext);
    	// Temporary start and end times are checked and compared; the term comes from the saved
    	// settings.
    	String startTime = mAppNightTimeDlManager.getTemporaryStartTimes();
    	String endTime = mAppNightTimeDlManager.getTemporaryEndTimes();
    	String term = mAppNightTimeDlManager.getTerm();
    	
    	if (AppNightTimeDlManager.getInstance().isInvalidInput(mContext, startTime, endTime, term)) {
    		KLog.endProcess(TAG, "CycleExecutionSetting() (param Invalid)");
    		cycleExecutionSettingFinish(false);
    		return;
    	}

    	boolean isDiff = AppNightTimeDlManager.getInstance().isAppUpdateInfoDifferent(mContext, startTime, endTime);
    	
        // A difference triggers a fresh server fetch before the alarm is set. No difference keeps
        // the saved settings as they are.
        if (true == isDiff) {

        	LogicParameter param = new LogicParameter();
        	
			param.isSilentMode = true;
            // Unlike cycleExecutionConfirmation, this sets no isBgDomain. The result goes to
            // appUpdateSettingCallback.
            this.mLogicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, this.appUpdateSettingCallback, param);
            this.mLogicManager.startQueue();
            KLog.d(TAG, "cycleExecutionSetting:Get Update Time Logic");
            return;
        }
        else {

        	// Registers the Wi-Fi receiver and finishes without re-arming the alarm here.
        	cycleExecutionSettingFinish(true);
        }
    }

    /**
     * ネットワークの接続を待機（1秒間隔で最大60回確認）
     * @return true:接続 false:未接続 タイムアウト
     */
    private boolean waitConnect() {
    	
    	NetworkUtil util = new NetworkUtil();
    	
    	KLog.d(TAG, "check network");
    	
    	boolean connected = false;
    	// Up to 60 checks, with a one-second sleep after each failed one, so a network that never
    	// appears costs about 60 seconds. The first successful check returns true at once.
    	for (int i = 0; i < 60; i++) {
    		if (util.isNetWorkConnected(mContext)) {
    			connected = true;
    			break;
    		}
    		try {
    			KLog.d(TAG, "waitConnect wait change network state");
    			Thread.sleep(1000L);
    		} catch (InterruptedException e) {
    			KLog.d(TAG, "waitConnect InterruptedException");
    			break;
    		}
    	}
    	return connected;
    }
    /**
     * 周期設定完了後処理
     * @param pIsSuccess 成功/失敗
     */
    private void cycleExecutionSettingFinish(boolean pIsSuccess) {
    	
    	// Success registers the Wi-Fi state receiver. Failure deletes the XML file for mAuID and
    	// cancels the night alarm. Both then finish.
    	if (pIsSuccess) {
        	
    		EasySettingWifiStateReceiver.setReceiver(mContext);
        	this.finish();
    	}
    	else {
    		
    		mXmlAccess.delete(mContext, mAuID);
        	EasySettingNightTimeReceiver.cancelAlarm(mContext);
        	this.finish();
    	}
    }
    
    /**
     * Leaves foreground state first, then reports to the caller through the callback, which may be
     * null.
     */
    private void finish() {
    	KLog.d(TAG, "処理終了");
    	// フォアグランドサービス解除
    	stopForegroundService();
    	
    	if (mCallback != null) {
    		
    		mCallback.onFinish();
    	}
    }
    
	/**
	 * Supplied to initialize. onFinish is called from finish after foreground state has been
	 * dropped.
	 */
	public interface EasySettingDownloadCallback {
		abstract public void onFinish();
	}
}
