/*
 * Runs one background self-update pass for the running app. On start it checks background
 * permissions (below Android R only) and the network country, then queues a GET_MARKET_UPDATE_TIME
 * logic request with this service as the callback. taskEndCallback saves the fetched settings and
 * re-arms the periodic alarm. Only when a chain of guards passes does it post startDownload to the
 * handler. The download listener creates the installer, whose onReady posts startUpdate, and the
 * installer observer ends the pass. mStatus is shared by these callbacks to block repeated starts,
 * and most exits go through notifyFinish, which releases resources and calls stopSelf.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.AutoVersionUpInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.ApkInstallerObserver;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InstallerDisabledException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.File;
import java.util.Date;

/**
 * マーケット自動アップデートサービス
 */
public class MarketUpdateService
	extends Service
	implements LogicCallback
{
	/**
	 * ログタグ
	 */
	public static final String AUTO_UPDATE_TAG = "AUTO_UPDATE_TAG";

	// マーケット処理の状態
	/** 初期状態 */
	private static final int INIT = -1;
	/** ダウンロード完了状態 */
	private static final int DOWNLOADED = 1;
	/** アップデート完了状態 */
	private static final int INSTALLED = 2;
	/** ダウンロード状態 */
	private static final int DOWNLOADING = 3;
	/** アップデート状態 */
	private static final int INSTALLING = 4;

	// アプリの現在の状態を保存
	int mStatus;
	// Context
	Context mContext;

	// バージョンアップ実行するマーケットが保存されているURL
	private String mUrl = null;

	/**
	 * Read from KEY_VERSION_UP_DT once the update checks pass, and passed straight into the
	 * ApkDownloadTask constructor.
	 */
	private String mDt = null;

	/**
	 * Taken from the download task. A file of that name in the save directory is deleted before
	 * downloading, and the name is later given to startUpdate.
	 */
	String mFileName;

	// パッケージ名
	String mPackageName;

	/**
	 * Created in startDownload, and startUpdate reads its save path again, so startUpdate depends
	 * on startDownload having run first.
	 */
	DownloadHelper mHelper;
	// ダウンロードタスク
	ApkDownloadTask task;

	// システムからハンドラー取得
	Handler mHandler;

	// インストーラーAPI
	ApkInstaller mInstaller;

	/**
	 * Returning null means the service cannot be bound; it runs only as a started service and ends
	 * itself with stopSelf.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The Handler binds to the looper of the constructing thread, which for a Service is the main
	 * thread. The download and update steps are posted to it, so they run there after the current
	 * callback returns.
	 */
	public MarketUpdateService() {
		mStatus = INIT;
		mHandler = new Handler(Looper.myLooper());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		KLog.d(mStatus + AUTO_UPDATE_TAG, "Market Update Service Started.");
		
		// 初期化
		mContext = getApplicationContext();
		
		// パーミッションのチェック
		if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
			// R未満の場合は、バックグラウンドでの権限チェックを行う
			new SelfPermissionChecker();
			// The three false flags are passed as given. A false result ends the pass before any
			// network request is made.
			boolean hasPermission = SelfPermissionChecker.backgroundCheck(mContext, false, false, false);
			if (!hasPermission) {
				// 権限がない場合は、何もせず終了する
				notifyFinish(mPackageName = mContext.getPackageName());
				return;
			}
		}

		// 国外のとき
		if (!LocationUtil.isNetworkCountry(mContext)){
			KLog.d(AUTO_UPDATE_TAG,"国外でWi-Fiに繋がっていないため、処理終了");
			// With no fetch possible, the next alarm is still set from stored settings (null
			// param) so the periodic check keeps running. A CriticalException only skips that
			// rescheduling, and the service stops either way.
			try {
				// KEY_VERSION_UP_TRIGGER_TIMEに登録して、定期処理を維持
				long triggerTime = AutoVersionUpInfo.getTriggerTime(mContext,null);
				long interval = AutoVersionUpInfo.getInterval(mContext);
				CheckMarketUpdateInfo.setAlarm(mContext, triggerTime, interval);
			} catch (CriticalException e) {
				KLog.d(AUTO_UPDATE_TAG,e.toString());
			}
			notifyFinish(mPackageName = mContext.getPackageName());
			return;
		}

		// マーケット情報取得
		LogicParameter inputParam = new LogicParameter();
		inputParam.isSilentMode = true;	// サイレントモード
		inputParam.isBgDomain = true;	// バックグラウンドサービス用ドメイン接続
		LogicManager logicManager = new LogicManager();
		logicManager.initialize(this);
		// This service is registered as the LogicCallback for the request; startQueue then runs
		// the queued work.
		logicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME,this,inputParam );
		logicManager.startQueue();
		// マーケット事前ダウンロードフラグを初期化
		DataManager.getInstance().setMarketDownloading(false);
	}

	/***********************************
	*  Logic処理コールバック
	************************************/
	@Override
	public void taskEndCallback(final LogicType logicType, final LogicParameter param) throws AppException {
		// パッケージ名取得
		mPackageName = mContext.getPackageName();
		KLog.d(AUTO_UPDATE_TAG, "Service" + logicType);

		// マーケット情報取得以外のとき
		if (LogicType.GET_MARKET_UPDATE_TIME != logicType) {
			// Wakelock解除し処理終了
			CheckMarketUpdateInfo.releaseWakeLock();
			// Other logic types only release the wake lock; this path does not call notifyFinish
			// or stop the service.
			return;
		}
		
		// 設定情報に差分があるか
		boolean differenceFromPreviousValue = AutoVersionUpInfo.isMarketUpdateInfoDifferent(mContext, param);
		// 取得したマーケット情報保存
		AutoVersionUpInfo.saveData(getApplicationContext(), param);
		// 登録されているアラームをキャンセル
		CheckMarketUpdateInfo.cancelAlarm(mContext);
		// 取得した情報が妥当かチェック
		if(AutoVersionUpInfo.isInvalidInput(mContext)){
			// Invalid settings end the pass after the old alarm was cancelled and before a new one
			// is set, so no alarm remains registered on this path.
			notifyFinish(mPackageName);
			return;
		}
		//KEY_VERSION_UP_TRIGGER_TIMEに登録して、定期処理を維持
		long triggerTime = AutoVersionUpInfo.getTriggerTime(mContext, param);
		long interval = AutoVersionUpInfo.getInterval(mContext);
		KLog.d(AUTO_UPDATE_TAG, "Trigger time :" + triggerTime + "Current time" + System.currentTimeMillis());
		KLog.d(AUTO_UPDATE_TAG, "Trigger time :" + new Date(triggerTime).toString());
		KLog.d(AUTO_UPDATE_TAG, "Trigger time :" + interval);
		// Re-registering before the remaining guards keeps the periodic check alive even when this
		// pass ends without downloading.
		CheckMarketUpdateInfo.setAlarm(mContext, triggerTime, interval);

		// 設定情報に差分がある場合は終了
		if(differenceFromPreviousValue) {
			// The difference was computed before saveData overwrote the stored values. When it is
			// true, this pass only reschedules and stops without downloading.
			notifyFinish(mPackageName);
			return;
		}
		// マーケットアプリ起動中か
		if(ActivityMain.isMarketAppRunning(mContext)) {
			// This guard and the next two (market app running, installer disabled, ID setting not
			// enabled) each stop the service without any download.
			notifyFinish(mPackageName);
			return;
		}
		// インストール可能か
		KddiInstaller installer = new KddiInstaller();
		if (!installer.isEnabled(mContext)) {
			notifyFinish(mPackageName);
			return;
		}
		// auID設定済み
		if(!KPackageManager.isAuOneIdSettingEnabled(mContext)){
			notifyFinish(mPackageName);
			return;
		}
		// マーケットをアップデートするか判定
		KLog.d(AUTO_UPDATE_TAG, "Need :" + param.get("KEY_VERSION_UP_NEED"));
		Boolean isMustUpdate = (Boolean)param.get("KEY_VERSION_UP_MUST");
		boolean isNeedUpdate = (Boolean) param.get("KEY_VERSION_UP_NEED");
		// The update goes ahead when either flag is true; for example NEED=false with MUST=true
		// still continues. Both values are unboxed, so both keys are expected in param.
		if (!isNeedUpdate && !isMustUpdate) {
			notifyFinish(mPackageName);
			return;
		}
		mUrl = (String) param.get("KEY_VERSION_UP_URL");
		mDt = (String) param.get("KEY_VERSION_UP_DT");
		// URLが空だとエラー
		KLog.d(AUTO_UPDATE_TAG, "URL :" + mUrl);
		// An empty URL stops the service first and then throws AppException back to the logic
		// caller.
		if(TextUtils.isEmpty(mUrl)) {
			notifyFinish(mPackageName);
			throw new AppException();
		}

		// Stays true until notifyFinish clears it.
		DataManager.getInstance().setAutoUpdate(true);

		// タスク実行
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// Any RemoteException or AppException from startDownload ends the pass through
				// notifyFinish.
				try {
					startDownload();
				} catch (RemoteException e) {
					e.printStackTrace();
					notifyFinish(mPackageName);
				} catch (AppException e) {
					e.printStackTrace();
					notifyFinish(mPackageName);
				}
			}
		});
	}

	@Override
	public void taskCancelCallback(LogicType type, LogicParameter param) {
		// Uses this app's own package name, so a cancelled fetch always passes the check in
		// notifyFinish and stops the service.
		KLog.d(AUTO_UPDATE_TAG, "taskCancelCallback" + type +param.getResultCode());
		notifyFinish(mContext.getPackageName());
	}

	/**
	 * ダウンロードタスク終了
	 * タスクの解放とサービス終了を行う
	 *
	 */
	private void notifyFinish(String packageName){
		// Cleanup runs only when the name matches this app's package; a callback reporting another
		// package does nothing and the service keeps running. The steps are: clear the auto-update
		// flag, cancel the download task, release the installer, release the wake lock, stop.
		if(packageName.equals(mContext.getPackageName())){
			DataManager.getInstance().setAutoUpdate(false);
			if(task != null){
				task.cancel();
			}
			// インストーラーの解放
			if (mInstaller != null) {
				mInstaller.release(mContext);
				mInstaller = null;
			}
			// スリープ解除
			CheckMarketUpdateInfo.releaseWakeLock();
			// サービス終了
			KLog.d(AUTO_UPDATE_TAG, "Stop service");
			stopSelf();
		}
	}

	/**
	 * ファイルダウンロード開始
	 * @throws RemoteException
	 */
	private boolean startDownload() throws RemoteException, AppException {
		// 状態確認
		if (mStatus == DOWNLOADING) {
			// スリープ解除
			CheckMarketUpdateInfo.releaseWakeLock();
			// A call made while a download is running only releases the wake lock and returns
			// true, leaving the first download untouched.
			return true;
		}

		// 保存先ディレクトリの取得
		mHelper = new DownloadHelper(mContext);
		// A missing directory, an empty save path, an unknown package or an empty label each throw
		// AppException, which the posted runnable turns into notifyFinish.
		if (!mHelper.enableDownloadDirectory()) {
			throw new AppException();
		}
		String savePath = mHelper.getSavePath();
		if (TextUtils.isEmpty(savePath)) {
			throw new AppException();
		}

		// アプリ名を取得
		String appName;
		PackageManager pm = mContext.getPackageManager();
		try {
			// The label of this app's own package becomes the app name handed to the download
			// task.
			appName = pm.getApplicationLabel(
					ApiDifferencesUtil.changeGetApplicationInfo(pm, mPackageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			throw new AppException();
		}
		if (TextUtils.isEmpty(appName)) {
			throw new AppException();
		}

		// ダウンロード開始
		try {
			KLog.d(AUTO_UPDATE_TAG, "########### start market app download ############");
			// taskListener receives the download's progress, completion, error and cancel events.
			// The two nulls and mDt are passed as given.
			task = new ApkDownloadTask(mContext, mPackageName, appName, taskListener,null,null,mDt);
			task.setSavePath(savePath);
			// ファイル名取得
			mFileName= task.getFileName();
			// マーケットのファイルが既に存在していたら削除
			File newfile = new File(savePath + "/" + mFileName);
			// The old file is removed before the URL is set and execute is called.
			if (newfile.exists()) {
				newfile.delete();
			}
			// URL設定
			task.setDownloadUrl(mUrl);
			// ダウンロード開始
			task.execute();
			// 状態更新
			mStatus = DOWNLOADING;
			// The state becomes DOWNLOADING only after execute returns, so a throw before that
			// leaves mStatus unchanged.
			DataManager.getInstance().setMarketDownloading(true);
		} catch (Throwable status) {
			// 例外固有の情報を含む例外を生成
			RemoteException wrapped = new RemoteException();
			// Any Throwable, runtime errors included, is rethrown as a RemoteException carrying
			// the original stack trace, so the runnable's RemoteException handler ends the pass.
			wrapped.setStackTrace(status.getStackTrace());
			throw wrapped;
		}
		// false means a new download was started; true, above, means one was already running.
		return false;
	}

	private ApkDownloadTask.EventListener taskListener = new ApkDownloadTask.EventListener() {
		@Override
		public void onProgress(ApkDownloadTask task, int percent) {
			// 何もしない
		}
		@Override
		public void onDownloaded(final ApkDownloadTask task) {
			KLog.d(AUTO_UPDATE_TAG, "File name" + task.getAppName());
			// マーケットDLフラグ変更
			DataManager.getInstance().setMarketDownloading(false);

			// Only a result recognised as an APK moves on to installing; anything else goes
			// through onError with a null exception and stops the service.
			if (task.isApk()) {
				// ダウンロード完了
				mStatus = DOWNLOADED;
				// インストーラ初期化
				if (mInstaller == null) {
					// The installer is created once. The observer receives update results, and
					// mStatusListener is told through init when the installer is ready or not.
					mInstaller = new KddiInstaller();
					mInstaller.setListener(mInstallerListener);
					// If init throws, notifyFinish gets the task's package name, so cleanup runs
					// only when that is this app's package.
					try{
						// インストーラ準備
						mInstaller.init(mContext, mStatusListener);
					} catch (Exception e){
						// 初期化失敗時は処理終了
						notifyFinish(task.getPackageName());
					}
				}

			} else {
				onError(task,null,false);
			}
		}
		// Both error and cancel call notifyFinish first and clear the market-downloading flag
		// afterwards.
		@Override
		public void onError(ApkDownloadTask task, Exception ex, boolean forced) {
			// タスクを解放してサービス終了
			notifyFinish(task.getPackageName());
			// マーケットDLフラグ変更
			DataManager.getInstance().setMarketDownloading(false);
		}
		@Override
		public void onCanceled(ApkDownloadTask task, boolean forced) {
			// タスクを解放してサービス終了
			notifyFinish(task.getPackageName());
			// マーケットDLフラグ変更
			DataManager.getInstance().setMarketDownloading(false);
		}
	};

	/** インストーラステータスリスナ */
	private ApkInstaller.StatusListener mStatusListener = new ApkInstaller.StatusListener() {
		@Override
		public void onReady() {
			// The update starts only once the download has finished; an onReady in any other state
			// does nothing.
			KLog.d(AUTO_UPDATE_TAG,"Install status OK.");

			//準備が出来ていたら
			if (mStatus == DOWNLOADED) {
				// アップデート実施
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						// Posted so startUpdate runs on the handler's looper rather than inside
						// the installer callback.
						startUpdate(mFileName);
					}
				});
			}
		}
		@Override
		public void onUnready() {
			// An installer that cannot get ready ends the pass.
			notifyFinish(mPackageName);
		}
	};

	/** インストーラリスナ */
	private ApkInstallerObserver mInstallerListener = new ApkInstallerObserver() {

		// Install and uninstall results are ignored; only onUpdateResult and onError end the pass.
		@Override
		public void onInstallResult(int installerResultCode, String packageName) {
			 //ignore
		}

		@Override
		public void onUninstallResult(int installerResultCode, String packageName) {
			// ignore
		}

		@Override
		public void onUpdateResult(int installerResultCode, String packageName) {
			// アップデート完了
			mStatus = INSTALLED;
			// The result code is only logged, not checked: any update result sets INSTALLED and
			// stops the service when the package is this app's.
			KLog.d(AUTO_UPDATE_TAG,"Install Status" + installerResultCode);
			// タスクを解放してサービス終了
			notifyFinish(packageName);
		}

		// mStatus returns to INIT before the cleanup in notifyFinish.
		@Override
		public void onError(String packageName, AppException e) {
			//アップデートエラー
			mStatus = INIT;
			//タスクを解放
			notifyFinish(packageName);
		}
	};

	/**
	 * アップデート実行
	 * @param fileName
	 */
	public void startUpdate(String fileName) {

		// アップデートタスク状態確認
		if (mStatus == INSTALLING) {
			// A second call while an update is running returns without starting another.
			return;
		}

		// 末尾に.apkがない場合は追加
		if (!fileName.endsWith(".apk")) {
			// For example "market" becomes "market.apk", while "market.apk" is kept as it is.
			fileName = fileName + ".apk";
		}

		//  apkファイルのパスとファイル名
		ApkFile apk = new ApkFile(mHelper.getSavePath(), fileName);

		// The location setting is applied before the enabled check and the update call.
		mInstaller.setInstallLocationSetting(3);
		// インストールが可能か
		if (!mInstaller.isEnabled(mContext)) {
			notifyFinish(mPackageName);
			return;
		}
		try {
			KLog.d(AUTO_UPDATE_TAG,"Start update.");
			// mStatus becomes INSTALLING only if updatePackage does not throw; an
			// InstallerDisabledException ends the pass instead. The false flag is passed as given.
			mInstaller.updatePackage(mPackageName, apk, false);
			mStatus = INSTALLING;
		} catch (InstallerDisabledException e) {
			notifyFinish(mPackageName);
		}
	}
}
