/*
 * Runs a one-time re-initialization chain as a started service, then stops itself. onStart begins
 * the chain, and each step calls the next only on success, through a queued logic callback, an
 * async device-info task and an authorization callback. The steps run in this order: permission
 * check, KSL file check, market auth setup, saved-data load, device info, update and version-up
 * alarms, agreement check, then the log and EasySetting alarms. The mRestarting flag keeps an
 * overlapping start from running the chain twice, and stopService clears it. startRestarter is the
 * entry point and does nothing once the chain has marked DataManager initialized.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.data.AppNightTimeDlManager;
import com.lanretix.market.data.AutoVersionUpInfo;
import com.lanretix.market.data.CpAppUpdateTimeManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.device.uniqueinfo.GetDeviceUniqueInfoTask;
import com.lanretix.market.easysetting.EasySettingNightTimeReceiver;
import com.lanretix.market.easysetting.EasySettingWifiStateReceiver;
import com.lanretix.market.easysetting.EasySettingXmlAccess;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 再起動時の処理を担うクラス<br>
 * 再起動処理開始時は<br>
 * setUpdateAlarm() <br>
 * getAgreement() <br>
 * setAlarm() <br>
 * を実行すること
 */
public class Restarter extends Service {
	private int mStartId;
	private LogicManager mLogicManager = null;
	private MarketAuthManager mMarketAuthManager = null;
	/**
	 * Result of checkKslFileRegenerate. When true, initMarketAuth uses initialize instead of
	 * initializeNoDeploy, and loadAuthInfo also reloads the CP key, secret and token.
	 */
	private boolean mIsNotKslRegenerate = false;

	/**
	 * True from the first accepted onStart until stopService. It is volatile and set under the
	 * instance lock so overlapping starts see it.
	 */
	private volatile boolean mRestarting = false;

	/** デバッグの成否 */
	private static final boolean isDebuggable = false;
	/** タグ */
	private static final String TAG = "RESTARTER";

	@Override
	public void onCreate() {
		super.onCreate();
		putLog("onCreate");
		KStaticInfo.initialize(this);
		KLog.isLoggable = KStaticInfo.isDebuggable();

		mLogicManager = new LogicManager();
		mLogicManager.initialize(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		putLog("onStart");
		// Stored before the guard, so every start updates the id, even one that returns early.
		// stopSelf(mStartId) then passes the latest id, which stopSelf(int) needs in order to
		// actually stop the service.
		mStartId = startId;

		// Check and set happen under one lock, so when two starts arrive together only the first
		// runs the chain.
		synchronized (this) {
			if (mRestarting) {
				return;
			}

			mRestarting = true;
		}

		checkPermission();
	}

	private void checkPermission() {
		// Android 11未満の場合のみ権限チェックを行う
		if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
			// 権限チェック
			SelfPermissionChecker spc = new SelfPermissionChecker();
			// A false result ends the chain here. On Android 11 and later this check is skipped
			// and checkKsl runs directly.
			boolean result = spc.backgroundCheck(this, false, false, false);
			// 権限がない
			if (!result) {
				stopService();
				return;
			}
		}
		checkKsl();
	}

	private void checkKsl() {
		KSLUtil kslUtil = new KSLUtil(this);
		try {
			// An IOException here stops the service before any auth setup.
			mIsNotKslRegenerate = kslUtil.checkKslFileRegenerate();
		} catch (IOException e) {
			stopService();
			return;
		}

		// マーケットのフォルダに置いてあるKSLライブラリファイル初期化
		kslUtil.resetKSL(this);

		initMarketAuth();
	}

	private void initMarketAuth() {
		if (mIsNotKslRegenerate) {
			mMarketAuthManager = new MarketAuthManager();
			mMarketAuthManager.initialize(this);
		} else {
			mMarketAuthManager = new MarketAuthManager();
			mMarketAuthManager.initializeNoDeploy(this);
		}

		loadSaveData();
	}

	private void loadSaveData() {
		putLog("loadSaveData");

		LogicParameter lp = new LogicParameter();
		lp.isSilentMode = true;

		// The chain continues from taskEndCallback once the queued save-data read finishes. A
		// cancel goes to RestartLogicCallback and stops the service.
		mLogicManager.setQueue(LogicType.READ_SAVE_DATA,
				new RestartLogicCallback() {

					@Override
					public void taskEndCallback(LogicType type, LogicParameter lp)
							throws AppException {
						loadAuthInfo();
					}

				}, lp);
		mLogicManager.startQueue();
	}

	private void loadAuthInfo() {
		if (mIsNotKslRegenerate) {
			loadCpKeyAndSecret();
			// Called again here, after the saved data and the CP key and secret are loaded;
			// initMarketAuth already ran it once under the same flag.
			mMarketAuthManager.initialize(this);
			DataManager.getInstance().loadLastAuOneToken(this);
		}

		getMACAddress();
	}

	/**
	 * MACアドレスを取得
	 */
	private void getMACAddress() {
		putLog("getMACAddress");

		// The result arrives later in onPostExecute, and only a true result moves on to
		// getDeviceInfo.
		GetDeviceUniqueInfoTask task = new GetDeviceUniqueInfoTask(
				getApplicationContext(), new GetDeviceUniqueInfoTask.Callback() {
					@Override
					public void onPostExecute(boolean result) {
						if (result) {
							getDeviceInfo();
						} else {
							// MACアドレスを取得できなければサービスを停止
							stopService();
						}
					}
				});
		task.execute();
	}

	/**
	 * UniqueID、製造会社、機種、OS、AndroidVersionを取得
	 */
	private void getDeviceInfo() {
		putLog("getDeviceInfo");

		// ID、製造会社、機種、プラットフォーム、マーケットバージョンを取得
		DeviceInfoWrapper deviceInfoWrapper = DeviceInfoWrapper
				.getInstance(getApplicationContext());
		// Both alarm methods return early rather than stopping the service when the installer is
		// missing or settings are invalid, so the chain still reaches getAgreement.
		try {
			deviceInfoWrapper.loadDeviceInfo();

			// Alarmの設定
			setUpdateAlarm();

			// 自動バージョンアップAlarm設定
			setAutoVersionUpAlarm();

			getAgreement();
		} catch (CriticalException ce) {
			ce.printStackTrace();
			stopSelf(mStartId);
		}
	}

	private void setUpdateAlarm() {
		KLog.beginProcess("Restarter", "アプリ更新通知周期の設定");

		Context context = this.getApplicationContext();
		long triggerTime = -1;
		// Both loads run before the installer check, so the update-time data is loaded even when
		// no alarm gets set.
		CpAppUpdateTimeManager.getInstance().load(context);
		// 最繁時間設定しているかロード
		CpAppUpdateTimeManager.getInstance().loadMostPeak(context);

		// KddiInstallerが無いときはアラームセットしない
		if (!KddiInstaller.exists(context)) {
			KLog.d("Restarter", "setUpdateAlarm:KddiInstaller Not exists");
			return;
		}

		String startTime = CpAppUpdateTimeManager.getInstance().getStartTimes();
		String endTime = CpAppUpdateTimeManager.getInstance().getEndTimes();

		// 入力されたが有りえない場合
		if (CpAppUpdateTimeManager.getInstance().isInvalidInput(context,
				startTime, endTime)) {
			KLog.d("Restarter", "周期実行情報の不正");
			return;
		}

		// 最繁時間を取得
		boolean isMostInfoOK = true;
		String startBusyTime = CpAppUpdateTimeManager.getInstance()
				.getStartBusy();
		String endBusyTime = CpAppUpdateTimeManager.getInstance().getEndBusy();
		String startReAlloTime = CpAppUpdateTimeManager.getInstance()
				.getStartReallocation();
		String endReAlloTime = CpAppUpdateTimeManager.getInstance()
				.getEndReallocation();

		// Invalid peak settings only suppress the peak alarm below; the regular update alarm is
		// still set.
		if (CpAppUpdateTimeManager.getInstance().isInvalidInputMostPeak(context,
					startBusyTime, endBusyTime, startReAlloTime, endReAlloTime)) {
			KLog.d("Restarter", "最繁時間情報の不正");
			isMostInfoOK = false;
		}

		triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();

		// AlarmのSet
		CheckUpdateReceiver.setAlarm(context, triggerTime);

		// 最繁時間設定が有効なら最繁時間アラームもセットする
		if (isMostInfoOK) {
			long nextTime = CpAppUpdateTimeManager.getInstance()
					.getMostPeakTriggerTime(triggerTime);
			// -1 from getMostPeakTriggerTime means no peak alarm is scheduled.
			if (nextTime != -1) {
				CheckUpdateReceiver.setMostPeakAlarm(context, nextTime);
			}
		}

		KLog.endProcess("Restarter", "アプリ更新通知周期の設定");
	}

	/**
	 * 自動バージョンアップ アラーム設定
	 */
	private void setAutoVersionUpAlarm() {
		AutoVersionUpInfo.readData(this.getApplicationContext());
		if (!KddiInstaller.exists(this.getApplicationContext())) {
			return;
		}
		if (AutoVersionUpInfo.isInvalidInput(this
				.getApplicationContext())) {
			return;
		}
		long time = DataManager.getInstance().getTriggetTime();
		Date now = new Date();
		long nowTime = now.getTime();
		// A stored time in the past is replaced by a freshly computed one. For example, a stored
		// 1,000 ms with now at 2,000 ms triggers getTriggerTime, while a future stored time is
		// used as is. A CriticalException from that call leaves the alarm unset.
		if (nowTime > time) {
			try {
				time = AutoVersionUpInfo.getTriggerTime(this.getApplicationContext(), null);
			} catch (CriticalException e) {
				return;
			}
		}
		CheckMarketUpdateInfo.setAlarm(this.getApplicationContext(), time,
				AutoVersionUpInfo.getInterval(this.getApplicationContext()));
	}

	/**
	 * 個人情報の利用許諾チェック
	 */
	private void getAgreement() {
		AuthChecker checker = new AuthChecker();
		
		// Only an authorized result continues to setAlarm. Otherwise the service stops and
		// DataManager stays not initialized, so a later startRestarter runs the chain again.
		checker.isAuthorizedWithoutReload(this, mMarketAuthManager,
				new AuthChecker.AuthCallback() {

					@Override
					public void onCheck(boolean isAuth) {
						if (!isAuth) {
							stopService();
							return;
						}

						setAlarm();
					}
				});
	}

	/**
	 * 各種アラームのセット
	 */
	private void setAlarm() {
		putLog("setAlarm");
		putLog("Restarted!");

		setGettingAppLogAlaram();
	}

	/**
	 * アプリ利用ログの取得処理が実行されるアラームを登録
	 */
	private void setGettingAppLogAlaram() {
		// Registers with the service context. setSendingAppLogAlarm calls the same setAlarm again
		// with the application context after resetting the log cycle.
		CheckLifeLogNotificationReceiver.setAlarm(this);
		setSendingAppLogAlarm();
	}

	/**
	 * アプリ利用ログの送信処理が実行されるアラームを登録
	 */
	private void setSendingAppLogAlarm() {
		// The log cycle is reset for the au ID taken from ProtectedDataManager, while
		// setEasySettingAlarm reads the ID from DataManager.
		LogUtils.resetLogCycle(
				this, 
				ProtectedDataManager.getInstance().getAuOneId());
		CheckLifeLogNotificationReceiver.setAlarm(getApplicationContext());
		setEasySettingAlarm();
	}

	/**
	 * EasySettingのアラームセット
	 */
	private void setEasySettingAlarm() {
		putLog("setEasySettingAlarm");

		String auOneId = DataManager.getInstance().getAuOneId();
		AppNightTimeDlManager easySettingInfo = AppNightTimeDlManager.getInstance();

		// AU IDがない場合
		if (TextUtils.isEmpty(auOneId)) {
			// With no au ID, EasySetting is skipped, but the restart still counts as complete and
			// is marked initialized.
			putLog("no au ID");
			// 初期化済みフラグ設定
			DataManager.getInstance().setInitialized(true);
			putLog("Completion of restart");
			stopService();
			return;
		}

		// Easy設定のXMLファイルが無い場合
		if (!EasySettingXmlAccess.getInstance().existsXml(this, auOneId)) {
			// アラームを解除
			EasySettingNightTimeReceiver.cancelAlarm(this);
			// Easy設定を削除
			easySettingInfo.delete(this);
		// Easy設定のXMLファイルがある場合
		} else {
			// 有効な時間・周期が設定されている場合
			easySettingInfo.load(this);
			// The alarm and the Wi-Fi receiver are set only when the installer exists and the
			// start, end and term values pass validation; otherwise the loaded settings set no
			// alarm.
			if (KddiInstaller.exists(this)
					&& !easySettingInfo.isInvalidInput(this, easySettingInfo.getStartTimes(), easySettingInfo.getEndTimes(),
							easySettingInfo.getTerm())) {
				// 時間帯のアラームをセット
				EasySettingNightTimeReceiver.setAlarm(this, easySettingInfo.getTriggerTime());
				// Wi-Fi状態変化Receiverを有効化する
				EasySettingWifiStateReceiver.setReceiver(this);
			}
		}

		// 初期化済みフラグ設定
		DataManager.getInstance().setInitialized(true);
		// Reached on both XML branches. Setting initialized makes later startRestarter calls
		// return immediately.
		putLog("Completion of restart");
		stopService();
	}

	/**
	 * サービスを停止
	 */
	synchronized private void stopService() {
		// Cleared before stopSelf so a later onStart can run the chain again.
		mRestarting = false;
		stopSelf(mStartId);
	}

	private void loadCpKeyAndSecret() {
		try {
			KSLUtil kslUtil = new KSLUtil(this);

			// Both values are read before either is stored, so a failure on either read leaves
			// DataManager's key and secret unchanged. The exceptions are swallowed and
			// loadAuthInfo carries on.
			String cpKey = kslUtil.readToKsfHashMapSimple(
					"KEY_CP_KEY");
			String cpSecret = kslUtil.readToKsfHashMapSimple(
					"KEY_CP_SECRET");

			DataManager dm = DataManager.getInstance();
			dm.setCpKey(cpKey);
			dm.setCpSecret(cpSecret);
		} catch (FileNotFoundException e) {
			// ここでは処理しない
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (InsufficientStorageException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void startRestarter(Context context) {
		KLog.d(TAG, "startRestarter");
		// Once a chain has finished, neither the alarm nor the service is started.
		if (DataManager.getInstance().isInitialized()) {
			return;
		}
		RestartActionReceiver.setAlarm(context);
		context.startService(new Intent(context, Restarter.class));
	}

	/**
	 * ログ出力
	 * 
	 * @param message
	 *            出力文字列
	 */
	private void putLog(String message) {
		if (!isDebuggable) {
			return;
		}
	}

	/**
	 * RestartLogicCallback
	 */
	abstract private class RestartLogicCallback implements LogicCallback {
		/**
		 * ロジックの途中でのキャンセル<br>
		 * アプリ起動は失敗扱いとして、サービスを破棄する
		 * 
		 * @param type
		 *            ロジック種別
		 * @param lp
		 *            ロジックのパラメータ
		 */
		@Override
		public void taskCancelCallback(LogicType type, LogicParameter lp) {
			// Subclasses supply only taskEndCallback, so any cancelled step ends the chain through
			// stopService.
			stopService();
		}
	}
}
