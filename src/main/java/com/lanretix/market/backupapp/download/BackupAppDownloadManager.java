/*
 * Runs a restore request for a backup app: the caller sends app IDs, and the class checks a series
 * of prerequisites before it downloads those apps. start() reads the Wi-Fi-only flag.
 * checkInstaller, checkAst, checkParams, requestCheckVersion and checkAuth then each run only when
 * the step before passes, and any failure broadcasts an error code and stops. After success is
 * broadcast, the shared BackupAppDownloadStatusManager singleton drives download(), which queues a
 * logic task whose callbacks update per-app states in mDownloadList and broadcast progress.
 * Unfinished runs are retried up to the server-given count, after which an ongoing notification is
 * shown and ProcessWaitTask cancels the run unless it is resumed or stopped first.
 */
package com.lanretix.market.backupapp.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityDataSaverEnable;
import com.lanretix.market.backupapp.AppDownloadStateInfo;
import com.lanretix.market.backupapp.BackupAppDownloadStatusManager;
import com.lanretix.market.backupapp.BackupAppManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.ProcessCanceledException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicBackupAppDownloadProcess;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.ApkInstallManagerService;
import com.lanretix.market.service.DataSaverEnableDialogFinishReceiver;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * バックアップアプリ連携：復元のManagerクラスです。
 */
public class BackupAppDownloadManager extends BackupAppManager {

	private static final String TAG = "BackupAppDownloadManager";

    /** 機能名 */
    public static final String FUNCTION_NAME = "バックアップアプリ連携：復元";    
       
    /** 返却先Intent KEY:アプリID */
    public static final String KEY_APPLICATION_ID  	              = "KEY_APPLICATION_ID";
    /** 返却先Intent KEY:処理状態 */
    public static final String MARKET_DOWNLOAD_CP_APP_STATE        = "MARKET_DOWNLOAD_CP_APP_STATE";
    /** 返却先Intent KEY:全アプリケーション数 */
    public static final String KEY_ALL_APPLICATION_COUNT          = "KEY_ALL_APPLICATION_COUNT";
    /** 返却先Intent KEY:追加の処理完了済みのアプリ数 */
    public static final String KEY_INSTALLED_APPLICATION_COUNT    = "KEY_INSTALLED_APPLICATION_COUNT";

    /** 状態：開始 */
    private static final String STATUS_START  = "0";
    /** 状態：終了 */
    private static final String STATUS_FINISH = "1";
    /** 状態：エラー */
    private static final String STATUS_ERROR  = "2";

    /** Intent To アプリ KEY:アプリID */
    private static final String REQUEST_KEY_APPLICATION_ID = KEY_APPLICATION_ID;

    /** Intent To アプリ KEY:WiFi限フラグ */
    private static final String REQUEST_KEY_USE_ONLY_WIFI = "KEY_USE_ONLY_WIFI";

    /** アクション：バックアップアプリ連携：復元成功・エラー */
    public static final String ACTION_REQUEST_RESULT  = "com.lanretix.market.downloadcpapp.result";

    /** アクション：バックアップアプリ連携：復元進捗状況通知 */
    private static final String ACTION_PROCESS_STATUS = "com.lanretix.market.downloadcpapp.status";

    /** アクション：バックアップアプリ連携：復元完了 */
    private static final String ACTION_PROCESS_FINISH = "com.lanretix.market.stopdownloadcpapp.finish";

    /** アクション：バックアップアプリ連携：復元中断 */
    private static final String ACTION_PROCESS_CANCEL = "com.lanretix.market.stopdownloadcpapp.result";

    /** 通知ID */
    private static final int NOTIFICATION_ID = 32280202;

    /**
     * Registered with LocalBroadcastManager only on the data saver path before Android Q; stop()
     * unregisters it when it is non-null.
     */
    private DataSaverEnableDialogFinishReceiver mDatasaverReceiver;

    /** 使用可能なデータ通信方法 WiFi限フラグ */
    private boolean mOnlyWifi = false;

    /** サーバのリトライ回数 */
    private int mRetryCount = 0;
    /** サーバのリトライ間隔（秒） */
    private int mRetryInterval = 0;
    /** 処理中断までの待機時間(秒) */
    private int mStopProcessTerm = 0;

    /** ダウンロードリスト */
    private List<AppDownloadStateInfo> mDownloadList = null;

    /**
     * Non-null only while registered, so the register and unregister methods can each be called
     * repeatedly.
     */
    private ChangeWifiStateReceiver mWifiReceiver = null;
    private NotificationManager mNotificationManager  = null;

    /** 追加の処理完了済みのアプリ数 */
    private int mInstallSuccessCount = 0;           // 追加の処理完了済みのアプリ数

    /**
     * Countdown that cancels the whole run; onReady and onStopped cancel it and clear this field.
     */
    private ProcessWaitTask mProcessWaitTask = null;
    /**
     * Lock held by ProcessWaitTask for its whole wait loop.
     */
    private Object object = new Object();

    /** Handler */
    private Handler mHandler = new Handler(Looper.myLooper());

	/**
	 * 通知インテントを作成
	 * @param context アプリケーションコンテキスト
	 * @param data リクエストデータ
	 * @param sender　呼び出し元アプリパッケージ名
	 * @param sender_cls　呼び出し元アプリクラス名
	 * @return 作成したIntent
	 */
    public static Intent createIntent(Context context, Intent data, String sender, String sender_cls) {
        // The caller's extras are copied onto an explicit intent for this class, and the sender's
        // package and class names are added next to them.
        Intent intent = new Intent(context, BackupAppDownloadManager.class);
        intent.putExtras(data);
        intent.putExtra("KEY_PACKAGE", sender);
        intent.putExtra("KEY_CLASS_NAME", sender_cls);
        return intent;
    }
    
    /**
     * 初期化処理。バックアップアプリ連携：復元実行開始時に呼び出されます。
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The timing logger started here is written to by each check step and is ended in stop().
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger(FUNCTION_NAME);
    }
    
    /**
     * 終了処理。バックアップアプリ連携：復元実行終了時に呼び出されます。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the ongoing retry notification so it does not outlive the manager; the Wi-Fi
        // receiver is only registered when the Wi-Fi-only flag is set.
        cancelNotification();
        if (mOnlyWifi) {
            unregisterWifiReceiver();
        }
    }

    /**
     * マネージャ開始処理
     */
    @Override
    public void start() {

        // intent情報取得
        mOnlyWifi = mIntent.getBooleanExtra(REQUEST_KEY_USE_ONLY_WIFI, false);

        // NotificationManager
        mNotificationManager = ((NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        //ユニークID取得
        try {
            // Its result is not used here; when reading device information throws
            // RuntimePermissionException, the caller gets error 9 and the chain stops.
            DeviceUniqueInfoUtil.getDeviceUniqueInfo(this);
        } catch (RuntimePermissionException e) {
            sendRequestActionError("9");
            return;
        }

        // Starts the check chain, in which each step calls the next one only on success.
        checkInstaller();
    }
    
    /**
     * Installer無効化チェック処理。
     */
    private void checkInstaller() {

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "KDDIインストーラ無効化チェック開始");
        // Error 6 when the installer check fails, error 9 when it passes but initInstaller does
        // not; checkAst runs only when both pass.
        if (!KddiInstaller.isEnableTruth(getApplicationContext())) {
            sendRequestActionError("6");
            return;
        } else if (!initInstaller()) {
            sendRequestActionError("9");
            return;
        }
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "KDDIインストーラ無効化チェック完了");
        checkAst();
    }

    /**
     * aST無効化チェック
     */
    private void checkAst() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "aST無効化チェック開始");
        // The check is asynchronous, so the chain continues from the callback: only result code
        // "0" leads on to checkParams, and any other result returns error 7.
        checkAst(new CheckAuthCallback() {
            @Override
            public void onPostCheckAuth(String resultCode) {
                KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "aST無効化チェック完了");
                if ("0".equals(resultCode)) {
                    checkParams();
                } else {
                    // NGの場合エラーを返す
                    sendRequestActionError("7");
                }
            }
        });
    }
    
    /**
     * パラメータチェック
     */
    private void checkParams() {
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パラメータチェック開始");

        // A null or empty ID list from getValidIds gives error 1 before any other parameter check.
        List<String> ids = getValidIds(mIntent.getStringArrayExtra(REQUEST_KEY_APPLICATION_ID));
        // アプリIDがない場合はエラー
        if ((ids == null) || ids.isEmpty()) {
            sendRequestActionError("1");
            return;
        }

        // When data saver blocks traffic that is not over Wi-Fi, the flow branches to
        // datasaverEnable, which ends with error 3, so mDownloadList is never built on this path.
        if (DataSaverUtil.isUsingDataSaverNotUsingWiFi(getApplicationContext())) {
            datasaverEnable();
            return;
        }

        // リクエストIDの重複チェック
        if (isDupulicated(ids)) {
            sendRequestActionError("9");
            return;
        }

        // One state entry is created per requested ID, in request order, and these entries are the
        // only record of which apps still need work.
        mDownloadList = new ArrayList<AppDownloadStateInfo>();
        for (String id : ids) {
            AppDownloadStateInfo info = new AppDownloadStateInfo(id);
            mDownloadList.add(info);
        }

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "パラメータチェック完了");

        requestCheckVersion();
    }

    /**
     * Returns true at the first ID already seen; for example, [a, b, a] returns true when it
     * reaches the second a.
     */
    private boolean isDupulicated(List<String> idList) {
        List<String> ids = new ArrayList<String>();
        for (String id : idList) {
            if (ids.contains(id)) {
                return true;
            } else {
                ids.add(id);
            }
        }
        return false;
	}

	private void requestCheckVersion() {
        // A non-null error code from the version check is passed straight back to the caller;
        // otherwise the retry settings are saved before authentication, so they are in place
        // before any download starts.
        requestCheckVersion(new CheckVersionCallback() {

            @Override
            public void onPostCheckVersion(String errorCode, LogicParameter param) {
                if (errorCode != null) {
                    sendRequestActionError(errorCode);
                } else {
                    saveInfo(param);
                    checkAuth();
                }
            }
        });
    }
	
	/**
	 * マーケット版数チェックから受け取った情報を保存します。
	 */
	private void saveInfo(LogicParameter param) {
	    // Each key is optional, and a missing key leaves its field at 0. With a retry count of 0,
	    // the first retry(0) gives up at once because 0 <= 0, and a stop term of 0 lets
	    // ProcessWaitTask finish without waiting.
	    if (param == null) {
	        return;
	    }
	    if (param.containsKey("KEY_DL_RETRY_COUNT")) {
	        mRetryCount = (Integer) param.get("KEY_DL_RETRY_COUNT");
	    }
	    if (param.containsKey("KEY_DL_RETRY_INTERVAL")) {
	        mRetryInterval = (Integer) param.get("KEY_DL_RETRY_INTERVAL");
	    }
	    if (param.containsKey("KEY_STOP_PROCESS_TERM")) {
	        mStopProcessTerm = (Integer) param.get("KEY_STOP_PROCESS_TERM");
	    }
	}

	/**
	 * 認証情報を確認します。
	 */
	private void checkAuth() {
	    KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証情報確認開始");
	    // リクエスト処理実行
	    checkAuth(new CheckAuthCallback() {
	        @Override
	        public void onPostCheckAuth(String resultCode) {
	            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "認証情報確認完了");
	            if ("0".equals(resultCode)) {
	                sendRequestActionSuccess();
	                
	                // 処理続行
	                startDownload();
	            } else {
	                sendRequestActionError(resultCode);
	            }
	        }
	    });
	}
	
    /**
     * The install service is started only if ApkInstallManager init returns without a
     * CriticalException; a false result makes checkInstaller return error 9.
     */
    private boolean initInstaller() {
        boolean result = false;
		try {
			ApkInstallManager.getInstance().init(getApplicationContext(), mLogicManager);
	        startService(ApkInstallManagerService.getIntent(getApplicationContext()));
	        result = true;
		} catch (CriticalException e) {
		    // なにもしない
		}
		return result;
	}

	/**
     * ダウンロード処理開始。
     */
    private void startDownload() {
        // The Wi-Fi receiver is registered only at this point, so Wi-Fi changes during the checks
        // have no effect.
        if (mOnlyWifi) {
        	registerWifiReceiver();
        }

        BackupAppDownloadStatusManager downloadStatusMgr = BackupAppDownloadStatusManager.getInstance();
        // If the status manager already reports stopped, the run ends without downloading;
        // otherwise the listener is set before start() so that its callbacks reach this manager.
        if (downloadStatusMgr.isStopped()) {
        	stop();
        } else {
        	downloadStatusMgr.setListener(mDownloadListener);
        	downloadStatusMgr.start();
        }
    }

    /**
     * ダウンロード状態の変化を受け取るリスナ
     */
    private BackupAppDownloadStatusManager.BackupAppDownloadEventListener mDownloadListener = new BackupAppDownloadStatusManager.BackupAppDownloadEventListener() {

		@Override
		public void onReady() {

			// A ready event means downloading resumes. The notification and the countdown left by
			// an earlier exhausted retry are removed first, and the retry count restarts at 0.
			cancelNotification();
			if (mProcessWaitTask != null) {
				mProcessWaitTask.cancel(true);
				mProcessWaitTask = null;
			}

		    // ダウンロード処理を開始／再開する。
		    download(0);
		}

        @Override
        public void onStopped() {
            // While the logic task runs, it is cancelled and deleted, and the stop then comes from
            // taskCancelCallback, which calls stop() when the status manager reports stopped. With
            // no task running, the notification and countdown are cleared and the run stops
            // directly.
            if (mLogicManager.isRunning(LogicType.BACKUP_APP_DOWNLOAD_PROCESS)) {
                mLogicManager.cancelDeleteLogic(LogicType.BACKUP_APP_DOWNLOAD_PROCESS);
            } else {
            	cancelNotification();
            	if (mProcessWaitTask != null) {
            		mProcessWaitTask.cancel(true);
            		mProcessWaitTask = null;
            	}
        		stop();
            }
        }

        @Override
        public void onCanceled() {
            // Only cancels a running logic task; the manager keeps going, and taskCancelCallback
            // decides whether to retry or stop.
            if (mLogicManager.isRunning(LogicType.BACKUP_APP_DOWNLOAD_PROCESS)) {
                mLogicManager.cancelDeleteLogic(LogicType.BACKUP_APP_DOWNLOAD_PROCESS);
            }
        }
    };

    /**
     * ダウンロード進捗リスナーをセットし、ダウンロードを開始する。
     * @param performeCount リトライ回数
     */
    private void download(final int performeCount) {
    	// When no entry is left in STATE_INIT or STATE_CONNECT_ERROR, completion is reported with
    	// the count so far and the run stops instead of queueing a task.
    	if (isFinishDownload()) {
    	    sendFinishAction(mInstallSuccessCount);
    	    return;
    	}

    	// 未ダウンロードのアプリIDのみをリクエストセットする。
    	LogicBackupAppDownloadProcess.LogicParameterForBackupAppDownload param = new LogicBackupAppDownloadProcess.LogicParameterForBackupAppDownload();
    	// The state list is passed together with the count already installed, so the installed
    	// counts the logic reports continue from earlier runs.
    	param.isSilentMode = true;
    	param.setApplicationIdList(mDownloadList);
    	param.setOnlyWifi(mOnlyWifi);
    	// すでに処理完了済みの数をセットする。
    	param.setAlreadyInstalledCount(mInstallSuccessCount);

    	/** ロジック進捗受信リスナ */
    	mLogicManager.setQueue(LogicType.BACKUP_APP_DOWNLOAD_PROCESS, new LogicBackupAppDownloadProcess.LogicCallbackForBackupAppDownload() {
    		/** ロジック到達サーバーフラグ状態 */
    		private boolean canConnect = false;
			// On a normal end, completion uses the installed count the logic reports; otherwise
			// the run is retried. canConnect belongs to this one callback object, so a run that
			// reached the server restarts the count at 0, and only consecutive runs that never
			// connect use up retries; for example, performeCount 2 with no connection gives
			// retry(2).
			@Override
			public void taskEndCallback(LogicType sender, LogicParameter param) throws AppException {
			    
			    if (isFinishDownload()) {
			        int installedCount = (Integer) param.get("KEY_INSTALLED_COUNT");
			    	sendFinishAction(installedCount);
			    } else {
			        int new_count = performeCount;
			        if (canConnect) {
			            new_count = 0; // 到達出来た場合、リトライ回数は0に戻す。
			        }       
			        retry(new_count);
			    }
			}

			@Override
			public void onDlStart(String appId, int installedCount) {
			    // Each progress callback stores the installed count the logic reports, so retry,
			    // the notification and completion all use the latest value.
			    mInstallSuccessCount = installedCount;
			    sendProcessStatus(STATUS_START, appId, installedCount);
			}

			@Override
			public void onDlFinish(String appId, int installedCount) {
			    mInstallSuccessCount = installedCount;
			    // Marking the app STATE_DONE removes it from the set that isFinishDownload waits
			    // on.
			    changeAppDownloadState(appId, AppDownloadStateInfo.DownloadState.STATE_DONE);
				sendProcessStatus(STATUS_FINISH, appId, installedCount);
			}

			@Override
			public void taskCancelCallback(LogicType sender,
					LogicParameter param) {
			    // Uses the same retry-count reset as a normal end. A ProcessCanceledException in
			    // the param stops the run only when the status manager reports stopped; otherwise
			    // the run is retried.
			    int new_count = performeCount;
			    if (canConnect) {
			        new_count = 0; // 到達出来た場合、リトライ回数は0に戻す。
			    }
			    
			    // プロセスキャンセル
			    if (param != null) {
			    	Object object = param.get("KEY_PROCESS_CANCELED_EXCEPTION");
	                if (object instanceof ProcessCanceledException) {
	                    /*
	                     * ユーザキャンセルタイマーが開始したか？
	                     */
	                    if (BackupAppDownloadStatusManager.getInstance().isStopped()) {
	                    	stop();
	                    } else {
	                    	retry(new_count);
	                    }
	                    return;
	                }
			    }

                // A cancel without that exception is retried as well.
                retry(new_count);
			}

			@Override
			public void onDlError(String appId, int installedCount) {
			    mInstallSuccessCount = installedCount;
			    // STATE_SERVER_ERROR counts as finished for isFinishDownload, so this app is not
			    // tried again.
			    changeAppDownloadState(appId, AppDownloadStateInfo.DownloadState.STATE_SERVER_ERROR);
				sendProcessStatus(STATUS_ERROR, appId, installedCount);
			}

			@Override
			public void onCanConnect() {
				// Set once per queued task and never cleared, so a single successful contact
				// resets the retry count for that run.
				canConnect = true;
			}

			@Override
			public void onConnectError(final String app_id) {
			    // STATE_CONNECT_ERROR keeps the app pending, so the next download tries it again;
			    // no status is broadcast for it.
			    changeAppDownloadState(app_id, AppDownloadStateInfo.DownloadState.STATE_CONNECT_ERROR);
			}}, param);

    	// ロジック実行
    	mLogicManager.startQueue();
    }

    /**
     * ダウンロードを再開する。
     */
    private void retry(final int retryCount) {
    	KLog.d(TAG, "process retry count:" + retryCount);
    	KLog.d(TAG, "server retry count:" + mRetryCount);

    	boolean isFinishDownload = isFinishDownload();
    	BackupAppDownloadStatusManager downloadStatusMgr = BackupAppDownloadStatusManager.getInstance();
    	// Gives up when everything is finished or the attempts reach the server limit. For
    	// example, with mRetryCount 3, retry(2) waits mRetryInterval seconds and posts
    	// download(3), and the next retry(3) gives up because 3 <= 3.
    	if (isFinishDownload || mRetryCount <= retryCount) {

    		KLog.d(TAG, "retry finished");

    		// The status manager is finished in both give-up cases before anything is reported.
    		downloadStatusMgr.finish();

    	    if (isFinishDownload) {
    	        sendFinishAction(mInstallSuccessCount);
    	    } else {
    		    // 未完了のダウンロードアプリがある場合、
    		    // 通知バーを表示して一定時間待機後、処理を中断する。
    	        showNotification(mInstallSuccessCount);

    	        // An ongoing notification that opens BackupRetryActivity is left in place, then
    	        // the countdown runs for mStopProcessTerm seconds before the run is cancelled,
    	        // unless onReady or onStopped cancels it first.
    	        mProcessWaitTask = new ProcessWaitTask(mStopProcessTerm);
    		    mProcessWaitTask.execute();
    	    }

    	} else {

    		// A stop requested in the meantime ends the run instead of retrying it.
    		if (downloadStatusMgr.isStopped()) {
    			stop();
    		} else {

	    	    try {
					// Blocks the calling thread for the retry interval; for example, 5 seconds
					// gives 5000 ms. An interruption is only printed, and the retry still goes
					// ahead.
					Thread.sleep(mRetryInterval * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

	    		KLog.d(TAG, "do download, count:" + (retryCount+1));

 	    		// download is posted to mHandler rather than called directly, so it runs on that
 	    		// handler's looper after the current callback has returned.
 	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
			    		download(retryCount+1);
					}
	    		});
    		}
    	}
    }

    /**
     * ダウンロードが完了したことを確認する。
     *
     * アプリダウンロード:
     * 「すべてのアプリがダウンロード完了(もしくは、ダウンロード失敗)」の場合に、処理を終了する。
     *
     * @return 終了するか否か
     */
    private boolean isFinishDownload() {
    	// A null list counts as finished. For example, states DONE, SERVER_ERROR and CONNECT_ERROR
    	// give false because of the last one; every other state counts as done.
    	if (mDownloadList != null) {
	        for (AppDownloadStateInfo info : mDownloadList) {
	        	switch (info.getState()) {
	        	case STATE_INIT:
	        	case STATE_CONNECT_ERROR:
	        		return false;
	        	default:
	        	}
	        }
    	}
        return true;
    }

    private void changeAppDownloadState(String app_id, AppDownloadStateInfo.DownloadState state) {
        AppDownloadStateInfo item = getAppDownloadStateInfo(app_id);
        if (item != null) {
        	item.changeStates(state);
        }
    }

    /**
     * Returns null for a null list or an empty ID, and otherwise the first entry with an equal ID,
     * so an unknown ID leaves every state unchanged.
     */
    private AppDownloadStateInfo getAppDownloadStateInfo(String app_id) {
        if ((mDownloadList != null) && !TextUtils.isEmpty(app_id)) {
	        for (AppDownloadStateInfo item : mDownloadList) {
	            if (app_id.equals(item.getId())) {
	                return item;
	            }
	        }
        }
        return null;
    }

    private void showNotification(int installedCount) {
        // 分岐パラメータ
        Intent i = BackupRetryActivity.createIntent(getApplicationContext(), mOnlyWifi, mDownloadList.size(), installedCount);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // 通知文字列設定
        String title = getString(R.string.backup_notification_title);
        // The message text differs for Wi-Fi-only runs.
        String text  = getString(mOnlyWifi ? R.string.backup_notification_message_wifi :R.string.backup_notification_message);
        // A bare Notification carries the ticker, the ongoing flag and the time into the builder
        // wrapper. FLAG_ONGOING_EVENT keeps the user from swiping it away, so cancelNotification
        // is what removes it.
        final Notification notification   = new Notification();
        notification.tickerText = getString(R.string.backup_notification_ticker);
        // 常駐通知にする
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.when = System.currentTimeMillis();

        // 通知作成
        final Notification notify = NotificationBuilderUtilWrapper.createNotificationInfo(
                getApplicationContext(), title, text, pi, notification, R.drawable.icon, null);
        // 通知
        if (mNotificationManager != null) {
            // Uses the same fixed ID as cancelNotification, so a later notification replaces an
            // earlier one.
            mNotificationManager.notify(NOTIFICATION_ID, notify);
        }
    }

    private void cancelNotification() {
    	// 通知キャンセル
        if(mNotificationManager != null){
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void registerWifiReceiver() {
        // The null check means repeated startDownload calls register the receiver only once.
        if (mWifiReceiver == null) {
        	// Wi-Fi機能感知リスナ
        	mWifiReceiver = new ChangeWifiStateReceiver(mChangeWifiListener);
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mWifiReceiver, filter);
        }
    }

    private void unregisterWifiReceiver() {
    	if (mWifiReceiver != null) {
	        // Clearing the field lets both onDestroy and stop() call this without unregistering
	        // twice.
	        unregisterReceiver(mWifiReceiver);
	        mWifiReceiver = null;
    	}
    }

    /**
     * Wi-Fi状態をコントロールするリスナ
     */
    private ChangeWifiStateReceiver.OnChangeWifiStateListener mChangeWifiListener = new ChangeWifiStateReceiver.OnChangeWifiStateListener() {
    	@Override
    	public void onConnected() {
    		// Posted to mHandler. When Wi-Fi comes back and no download is working, a broadcast to
    		// BackupRetryReceiver asks for a retry.
    		mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    		        if (!BackupAppDownloadStatusManager.isWorking()) {
    		            // リトライ通知を送信
    		            Intent intent = new Intent(getApplicationContext(), BackupRetryReceiver.class);
    		            sendBroadcast(intent);
    		        }
    			}
    		});
    	}
    	@Override
    	public void onDisconnected() {
    	    // Losing Wi-Fi cancels a download only while one is working, through the status
    	    // manager.
    	    if (BackupAppDownloadStatusManager.isWorking()) {
    	        BackupAppDownloadStatusManager.getInstance().cancel();
    	    }
    	}
    };

    /**
     * データセーバが有効の場合の処理
     */
    private void datasaverEnable() {
        // From Android Q on, error 3 goes back at once and the user is told by a notification.
        // Before Q, a dialog activity is shown, and error 3 is sent when it reports back through
        // the local broadcast.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            sendRequestActionError("3");
            DataSaverUtil.notifyDataSaverEnable(getApplicationContext());
        } else {
            setDatasaverEnableBroadcastReceiver();
            startActivity(ActivityDataSaverEnable.createIntent(
                    getApplicationContext(),
                    false,
                    "DATA_SAVER_FILTER_BACKUPAPP_DOWNLOAD",mReturnAppPackageName,mReturnAppClsName));
        }
    }

    private void setDatasaverEnableBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("DATA_SAVER_FILTER_BACKUPAPP_DOWNLOAD");
        mDatasaverReceiver = new DataSaverEnableDialogFinishReceiver();
        mDatasaverReceiver.setCallback(mDataSaverDialogCallback);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mDatasaverReceiver, filter);
    }

    private DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback mDataSaverDialogCallback = new DataSaverEnableDialogFinishReceiver.DataSaverEnableDialogCallback() {
        @Override
        public void onResult(HashMap response) {
            // The response is ignored: any result from the dialog ends the request with error 3.
            sendRequestActionError("3");
        }
    };

    /**
     * 呼び出し元へエラーを返却します。
     */
    private void sendRequestActionError(String error_code) {
        // The result broadcast carries the code and its message, and the run ends through stop(),
        // so no step may continue after calling this method.
        Intent intent = new Intent();
        intent.setAction(ACTION_REQUEST_RESULT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(MARKET_DOWNLOAD_CP_APP_STATE, error_code);
        intent.putExtra("KEY_ERROR_MESSAGE", getErrorMessageByCode(getApplicationContext(), error_code));

        setReturnInfo(intent);
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "エラー返却：" + error_code);
        stop();
    }

    /**
     * 呼び出し元へ成功を返却します。
     */
    private void sendRequestActionSuccess() {
        // Success sends code "0" on the same action as errors but does not stop, because
        // downloading follows.
        Intent intent = new Intent();
        intent.setAction(ACTION_REQUEST_RESULT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MARKET_DOWNLOAD_CP_APP_STATE, "0");

        setReturnInfo(intent);
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "成功返却");
    }

    /**
     * 呼び出し元へ処理状況を返却します。
     */
    private void sendProcessStatus(String state, String appId, int installed_applications_count) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROCESS_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MARKET_DOWNLOAD_CP_APP_STATE, state);
        // The total is the size of mDownloadList, or 0 before the list is built.
        intent.putExtra(KEY_ALL_APPLICATION_COUNT, mDownloadList != null ? mDownloadList.size() : 0);
        intent.putExtra(KEY_INSTALLED_APPLICATION_COUNT, installed_applications_count);
        intent.putExtra(KEY_APPLICATION_ID, appId);

        setReturnInfo(intent);
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "処理状況返却：" + state);
    }

    /**
     * 呼び出し元へ処理完了を返却します。
     */
    private void sendFinishAction(int installed_applications_count) {
        // Completion reports the total and installed counts and then stops the manager.
        Intent intent = new Intent();
        intent.setAction(ACTION_PROCESS_FINISH);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_ALL_APPLICATION_COUNT, mDownloadList != null ? mDownloadList.size() : 0);
        intent.putExtra(KEY_INSTALLED_APPLICATION_COUNT, installed_applications_count);

        setReturnInfo(intent);
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "完了返却");
        stop();
    }

    /**
     * 呼び出し元へ処理中断を返却します。
     */
    private void sendCancelAction() {
        // Sent only by ProcessWaitTask once its countdown runs out, and its caller stops the
        // manager afterwards.
        Intent intent = new Intent();
        intent.setAction(ACTION_PROCESS_CANCEL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setReturnInfo(intent);
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "中断返却");
    }

    @Override
    protected void stop() {
        // Teardown ends the logger, releases the status manager and unregisters the receivers;
        // unregisterWifiReceiver does nothing when no receiver is registered.
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
        BackupAppDownloadStatusManager.release();
        unregisterWifiReceiver();
        if (mDatasaverReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDatasaverReceiver);
        }
        super.stop();
    }

    /**
     * ユーザの自発的処理中断を待機する。<br>
     */
    private class ProcessWaitTask extends MarketAsyncTask<Void, Void, Boolean> {

        /** 中断チェックをするインターバル */
        private final static int INTERVAL = 1000;
        
        /** 中断時間（秒→ミリ秒に変換） */
        private long mTerm = 0;
        
        /**
         * term is in seconds; for example, 30 gives mTerm of 30000 ms and 30 one-second sleeps.
         */
        public ProcessWaitTask(int term) {
            super();
            // 待機時間に変換
            mTerm = term * INTERVAL;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            KLog.d(TAG, "待機開始");
            
            // Cancellation is checked before each one-second sleep, so cancel(true) takes effect
            // within about a second; a term of 0 skips the loop and returns true at once.
            synchronized (object) {
                // タイマー開始
                for (int i = 0; i < mTerm / INTERVAL; i ++) {
                    if (isCancelled()) {
                        KLog.d(TAG, "待機中断");
                        return false;
                    } else {
                        SystemClock.sleep(INTERVAL);
                    }
                }
            }
            
            KLog.d(TAG, "待機終了");
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Only a countdown that ran to the end removes the notification, tells the caller the
            // run was cancelled and stops the manager; a false result does nothing.
            if (result) {
                // 通知をキャンセル
                cancelNotification();
                // キャンセル返却
                sendCancelAction();
                // アプリ終了
                stop();
            }
        }
    }
}
