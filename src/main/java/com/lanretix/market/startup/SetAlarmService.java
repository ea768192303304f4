/*
 * Runs a fixed chain of scheduling steps on one Handler. It first loads protected data and copies
 * the start intent's string extras into a parameter map, then handles the app-update alarms, a
 * notification step, the usage-log alarm and the market-app auto-update alarm, may start the
 * uninstall service, sets the restart alarm and finally calls stopSelf. Each step posts the next
 * message when it returns, so the steps run one at a time and in order on the service's looper.
 * When stored update windows differ from the extras, a step starts an asynchronous
 * GET_MARKET_UPDATE_TIME logic whose callback arms the alarms later, while the chain moves on
 * without waiting. Two TimingLogger fields carry timing from a step into its callback.
 */
package com.lanretix.market.startup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.lanretix.market.data.AutoVersionUpInfo;
import com.lanretix.market.data.CpAppUpdateTimeManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.CheckLifeLogNotificationReceiver;
import com.lanretix.market.service.CheckMarketUpdateInfo;
import com.lanretix.market.service.CheckUpdateReceiver;
import com.lanretix.market.service.RestartActionReceiver;
import com.lanretix.market.service.UninstallationService;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;

import java.util.Date;
import java.util.Map;

/**
 * 各種アラーム設定を行うサービス<br>
 */
public class SetAlarmService extends Service {

	private static final String TAG = "STARTUP-SetAlarm";

	/**
	 * Message codes for the step chain. The order comes from each step posting the next one, not
	 * from these numeric values.
	 */
	private static final int MSG_INITIALISE = 100;
	private static final int MSG_SET_APP_UPDATE_ALARM = 300;
	private static final int MSG_SET_NOTIFICATION_ALARM = 500;
	private static final int MSG_SET_APP_LOG_ALARM = 600;
	private static final int MSG_SET_MARKET_UPDATE_ALARM = 800;
	private static final int MSG_UNINSTALL_APP = 900;
	private static final int MSG_SET_RESTARTER = 1000;
	private static final int MSG_FINISH = 0;

	/**
	 * Set by onStart and read once by initialize when MSG_INITIALISE is handled; it may be null,
	 * which initialize tolerates.
	 */
	private Intent mIntent = null;
	/**
	 * String extras of the start intent, read by the app-update and market-update steps; stays the
	 * empty instance when the intent carries no extras.
	 */
	private LogicParameter mCheckVersion2Params = new LogicParameter();
	private LogicManager mLogicManager = new LogicManager();

	/**
	 * Each is opened by its step and closed either on that step's non-async paths or in the
	 * matching callback, then set to null.
	 */
	private TimingLogger mAppUpdateAlarmTimingLogger = null;
	private TimingLogger mMarketUpdateAlarmTimingLogger = null;
	/**ピーク時間帯設定フラグ*/
	private boolean mIsSetMostPeakTimer = true;

	/**
	 * Bound to the looper of the thread that builds the service, so every step and its follow-up
	 * message run on that one thread, one after another.
	 */
	private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INITIALISE:
				KLog.d(TAG, "MSG_INITIALISE");
				initialize();
				break;

			case MSG_SET_APP_UPDATE_ALARM:
				KLog.d(TAG, "MSG_SET_APP_UPDATE_ALARM");
				setAppUpdateAlarm();
				break;

			case MSG_SET_NOTIFICATION_ALARM:
				KLog.d(TAG, "MSG_SET_NOTIFICATION_ALARM");
				setNotificationAlarm();
				break;

			case MSG_SET_APP_LOG_ALARM:
				KLog.d(TAG, "MSG_SET_APP_LOG_ALARM");
				setAppLogAlarm();
				break;

			case MSG_SET_MARKET_UPDATE_ALARM:
				KLog.d(TAG, "MSG_SET_MARKET_UPDATE_ALARM");
				setMarketUpdateAlarm();
				break;

			case MSG_UNINSTALL_APP:
				KLog.d(TAG, "MSG_UNINSTALL_APP");
				uninstallApps();
				break;

			case MSG_SET_RESTARTER:
				KLog.d(TAG, "MSG_SET_RESTARTER");
				setRestarter();
				break;

			case MSG_FINISH:
				KLog.d(TAG, "MSG_FINISH");
				stopSelf();
				break;

			default:
				// pass through
			}

			// Returning false lets the Handler fall through to its own handleMessage, which this
			// un-subclassed Handler leaves empty.
			return false;
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();

		// Prepares the LogicManager field with this service as its context.
		mLogicManager.initialize(this);
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		mIntent = intent;

		// Defers all work to the handler so onStart returns at once; a null intent is handled
		// later in initialize.
		mHandler.sendEmptyMessage(MSG_INITIALISE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only works when started.
		return null;
	}

	private void initialize() {
		// If protected data cannot be loaded, the service stops and no alarm is set or cancelled.
		try {
			ProtectedDataManager.getInstance().loadProtectedData(this);
		} catch (CriticalException e) {
			e.printStackTrace();
			stopSelf();
			return;
		}

		// Only String extras survive: Bundle.getString yields null for other types, which are
		// skipped. For example, extras {A:"1", B:5} become {A:"1"}.
		if (mIntent != null && mIntent.getExtras() != null) {
			Bundle paramBundle = mIntent.getExtras();
			mCheckVersion2Params = new LogicParameter();

			for (String key : paramBundle.keySet()) {
				String value = paramBundle.getString(key);
				if (value == null) {
					continue;
				}

				mCheckVersion2Params.put(key, value);
			}
		}

		// Starts the chain proper; every later step ends by posting the next message.
		mHandler.sendEmptyMessage(MSG_SET_APP_UPDATE_ALARM);
	}

	private void setAppUpdateAlarm() {
		// This logger is closed on the two early-exit paths below or in appUpdateCallback once the
		// fetch logic ends.
		mAppUpdateAlarmTimingLogger = KLog.startSimpleSubstanceTimingLogger("アプリ更新周期の設定");
		Context context = getApplicationContext();
		//バージョンアップ周期のデータを読み込み
		boolean wasLoaded = (!CpAppUpdateTimeManager.getInstance().hasMemory());
		//バージョンアップ基本周期の設定
		CpAppUpdateTimeManager.getInstance().load(context);
		//バージョンアップピーク時間帯周期の設定
		CpAppUpdateTimeManager.getInstance().loadMostPeak(context);

		//kddi Client Installedでない
		if (!KddiInstaller.exists(context)) {
			// Without the installer, neither the basic nor the peak alarm is touched, and the
			// chain simply moves on.
			KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(), "KddiInstaller: Not exists");
			mHandler.sendEmptyMessage(MSG_SET_NOTIFICATION_ALARM);

			KLog.putSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger, "未設定");
			KLog.endSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger);
			mAppUpdateAlarmTimingLogger = null;
			return;
		}

		// Basic update window from the extras; both strings are judged together by isInvalidInput.
		String startTimes = (String)mCheckVersion2Params.get("KEY_APP_UPDATE_START_TIMES");
		String endTimes = (String)mCheckVersion2Params.get("KEY_APP_UPDATE_END_TIMES");

		// An invalid basic window cancels both the basic and the peak alarm, since the peak timer
		// depends on the basic one.
		if (CpAppUpdateTimeManager.getInstance().isInvalidInput(context , startTimes, endTimes)) {
			//パラメータがInvalid時
			CheckUpdateReceiver.cancelAlarm(context);
			KLog.endProcess(CheckUpdateReceiver.class.getSimpleName(), "setAppUpdateAlarm: Call Back (param Invalid)");
			//バージョンアップ基本周期が無効の時、ピーク時間帯がのタイマーもキャンセルする
			CheckUpdateReceiver.cancelMostPeakAlarm(context);
			mHandler.sendEmptyMessage(MSG_SET_NOTIFICATION_ALARM);

			KLog.putSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger, "未設定");
			KLog.endSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger);
			mAppUpdateAlarmTimingLogger = null;
			return;
		}

		//ピーク時間帯設定フラグを初期状態でtrue
		mIsSetMostPeakTimer = true;

		// The four peak-window values are checked separately, so a bad peak window disables only
		// the peak timer.
		String startBusyTimes = (String)mCheckVersion2Params.get(
				"KEY_START_BUSY_TIMES");

		String endBusyTimes = (String)mCheckVersion2Params.get(
				"KEY_END_BUSY_TIMES");

		String startReallocationTimes = (String)mCheckVersion2Params.get(
				"KEY_START_REALLOCATION_TIMES");

		String endReallocationTimes = (String)mCheckVersion2Params.get(
				"KEY_END_REALLOCATION_TIMES");

		if (CpAppUpdateTimeManager.getInstance().isInvalidInputMostPeak(
				context, startBusyTimes, endBusyTimes, startReallocationTimes, endReallocationTimes)) {
			//パラメータがInvalid時
			CheckUpdateReceiver.cancelMostPeakAlarm(context);
			// The flag is read again in appUpdateCallback, so it must be set before the fetch
			// logic starts.
			mIsSetMostPeakTimer = false;
		}

		if (mIsSetMostPeakTimer) {
			// A change in either window triggers a silent GET_MARKET_UPDATE_TIME fetch;
			// appUpdateCallback then saves the result and sets the alarms.
			if (CpAppUpdateTimeManager.getInstance().isAppUpdateInfoDifferent(context, startTimes, endTimes) ||
					CpAppUpdateTimeManager.getInstance().isMostPeakDifferent(
							context, startBusyTimes, endBusyTimes, startReallocationTimes, endReallocationTimes)) {
				//基本周期とピーク時間帯周期の変更チェック
				//バージョンアップ周期変更がある時
				LogicParameter silentParam = new LogicParameter();
				silentParam.isSilentMode = true;
				LogicManager logicManager = new LogicManager();
				logicManager.initialize(this);
				// interruptStart queues the logic and startQueue runs it; the chain does not wait
				// for the result.
				logicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, appUpdateCallback, silentParam);
				logicManager.startQueue();

				KLog.d(TAG, "setAppUpdateAlarm:Get Update Time Logic");
			} else if (wasLoaded) {
				// wasLoaded was taken before the load calls and is true when the manager held
				// nothing in memory. So with unchanged windows, the alarm is re-armed from stored
				// data only after a fresh load.
				long triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();
				CheckUpdateReceiver.setAlarm(context, triggerTime);

				//次回のピーク時間帯用のトリガーの時刻を取得
				triggerTime = CpAppUpdateTimeManager.getInstance().getMostPeakTriggerTime(triggerTime);

				// A result of -1 means there is no next peak trigger, so no peak alarm is set.
				if (triggerTime != -1) {
					CheckUpdateReceiver.setMostPeakAlarm(context, triggerTime);
				}
			}
		} else {
			//基本周期の変更をチェック
			if (CpAppUpdateTimeManager.getInstance().isAppUpdateInfoDifferent(context, startTimes, endTimes)) {
				//バージョンアップ周期変更がある時
				LogicParameter silentParam = new LogicParameter();
				// Same silent fetch as above, but only the basic window is compared because the
				// peak timer is disabled.
				silentParam.isSilentMode = true;
				LogicManager logicManager = new LogicManager();
				logicManager.initialize(this);
				logicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, appUpdateCallback, silentParam);
				logicManager.startQueue();

				KLog.d(TAG, "setAppUpdateAlarm:Get Update Time Logic");
			} else if (wasLoaded) {
				long triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();
				CheckUpdateReceiver.setAlarm(context, triggerTime);
			}
		}

		// Posted on every path that does not return early, including when a fetch is still
		// running.
		mHandler.sendEmptyMessage(MSG_SET_NOTIFICATION_ALARM);
	}

	private void setNotificationAlarm() {
		//通知の機能が提供されていない為、本メソッドでは何もしない
		mHandler.sendEmptyMessage(MSG_SET_APP_LOG_ALARM);
	}

	/**
	 * アプリ利用ログ取得/送信周期 設定処理
	 * アプリ利用ログの取得・送信周期の設定を行う。
	 *
	 * [その他]
	 * ・アプリ利用ログ関係のアラームは未インストールの場合でも定期実行する。<br>
	 */
	private void setAppLogAlarm() {
		// Opened and closed within this method, since this step has no asynchronous part.
		TimingLogger timingLooger = KLog.startSimpleSubstanceTimingLogger("アプリ利用ログ取得周期の設定");
		KLog.beginProcess("アプリ利用ログ収集・送信周期設定", null);

		String auOneId = ProtectedDataManager.getInstance().getAuOneId();
		// TextUtils.isEmpty covers both null and "", so without an ID no log alarm is set and the
		// log cycle is not reset.
		if (!TextUtils.isEmpty(auOneId)) {
			CheckLifeLogNotificationReceiver.setAlarm(getApplicationContext());
			LogUtils.resetLogCycle(SetAlarmService.this, auOneId);
		}

		// The next step is posted before the log process and timing are closed; it runs only after
		// this method returns.
		mHandler.sendEmptyMessage(MSG_SET_MARKET_UPDATE_ALARM);
		KLog.endProcess("アプリ利用ログ収集・送信周期設定", null);
		KLog.putSimpleSubstanceTimingLogger(timingLooger, "周期設定終了");
		KLog.endSimpleSubstanceTimingLogger(timingLooger);
	}

	/**
	 * Marketアプリ自動バージョンアップ周期設定処理
	 * Marketアプリの自動バージョンアップの周期を設定する。
	 */
	 private void setMarketUpdateAlarm() {
		 // The process and logger begun here end inside setAutoVersionUp or in
		 // marketUpdateCallback, depending on the branch taken.
		 mMarketUpdateAlarmTimingLogger = KLog.startSimpleSubstanceTimingLogger("マーケットアプリ自動バージョンアップ周期の設定");
		 KLog.beginProcess("Marketアプリ更新確認周期設定", null);
		setAutoVersionUp(mCheckVersion2Params);
		mHandler.sendEmptyMessage(MSG_UNINSTALL_APP);
	}

	 /**
	  * 対象アプリのバージョンアップの周期設定
	  */
	 private void setAutoVersionUp(LogicParameter param) {
	     // True only when the trigger was not in memory and had to be read from the file; only
	     // then is the alarm re-armed without a fetch.
	     boolean isSetTimer = false;

	     DataManager dm = DataManager.getInstance();

	     // A value of 0 is taken to mean the cycle data has not been loaded yet.
	     long trigger = dm.getTriggetTime();
	     if (trigger == 0) {
	         //周期ファイル読み込み.
	         AutoVersionUpInfo.readData(getApplicationContext());

	         trigger = dm.getTriggetTime();
	         isSetTimer = true;
	         KLog.d(TAG, "########### ファイルから読み込み #############");
	     }

	     // Snapshot the stored values before they are overwritten below, so
	     // isMarketUpdateInfoDifferent can compare old against new.
	     String oldIntervalInfo = dm.getIntervalInfo();
	     String oldStartTimes = dm.getStartTimes();
	     String oldEndTimes = dm.getEndTimes();
	     String oldBaseDate = dm.getBaseDate();
	     String oldAssignTerm = dm.getAssignTerm();

	     LogicParameter oldInfoParam = new LogicParameter();
	     oldInfoParam.put("KEY_MARKET_UPDATE_INTERVAL_INFO", oldIntervalInfo);
	     oldInfoParam.put("KEY_MARKET_UPDATE_START_TIMES", oldStartTimes);
	     oldInfoParam.put("KEY_MARKET_UPDATE_END_TIMES", oldEndTimes);
	     oldInfoParam.put("KEY_MARKET_UPDATE_BASE_DATE", oldBaseDate);
	     oldInfoParam.put("KEY_MARKET_UPDATE_ASSIGN_TERM", oldAssignTerm);

	     // Replaces the stored window with the values from the intent extras.
	     dm.setIntervalInfo((String) param.get("KEY_MARKET_UPDATE_INTERVAL_INFO"));
	     dm.setStartTimes((String) param.get("KEY_MARKET_UPDATE_START_TIMES"));
	     dm.setEndTimes((String) param.get("KEY_MARKET_UPDATE_END_TIMES"));
	     dm.setBaseDate((String) param.get("KEY_MARKET_UPDATE_BASE_DATE"));
	     dm.setAssignTerm((String) param.get("KEY_MARKET_UPDATE_ASSIGN_TERM"));

	     if (KddiInstaller.exists(getApplicationContext())) {
	         // Invalid new input cancels the market-update alarm and closes the timing without
	         // ending the process log.
	         if (!AutoVersionUpInfo.isInvalidInput(getApplicationContext())) {
	             // Changed info leads to a silent fetch; marketUpdateCallback arms the alarm and
	             // closes the logs.
	             if (AutoVersionUpInfo.isMarketUpdateInfoDifferent(getApplicationContext(), oldInfoParam)) {
	                 LogicManager logicManager = new LogicManager();
	                 LogicParameter silentParam = new LogicParameter();
	                 silentParam.isSilentMode = true;
	                 logicManager.initialize(this);
	                 logicManager.interruptStart(LogicType.GET_MARKET_UPDATE_TIME, marketUpdateCallback, silentParam);
	                 logicManager.startQueue();
	                 KLog.d(TAG, "setAutoVersionUp:Get Update Time Logic");
	             } else {
	                 // If the data was already in memory, the alarm is left as it is.
	                 if (isSetTimer) {
	                     long current = System.currentTimeMillis();
	                     if (KStaticInfo.isDebuggable()) {
	                         KLog.d(TAG, "### Trigger:" + new Date(trigger).toString());
	                         KLog.d(TAG, "### Current:" + new Date(current).toString());
	                     }

	                     // A stored trigger in the past is recomputed; for example, trigger 1000
	                     // with current 2000 asks getTriggerTime again. If that throws, the past
	                     // trigger is still used for the alarm.
	                     if (trigger < current) {
	                         // 保存されていた日時が現在日時より過去なので再計算
	                         try {
								trigger = AutoVersionUpInfo.getTriggerTime(this, null);
								KLog.d(TAG, "########### 保存されていた日時が過去日なので再計算 #############");
							} catch (CriticalException e) {
								e.printStackTrace();
							}
	                     }

	                	 KLog.d(TAG, "########### 再設定 #############");
		                 // The repeat interval comes from the cycle data together with the
		                 // trigger.
		                 long intervalTime = AutoVersionUpInfo.getInterval(getApplicationContext());
		                 CheckMarketUpdateInfo.setAlarm(getApplicationContext(), trigger, intervalTime);

		                 KLog.endProcess("Marketアプリ更新確認周期設定", null);
						 KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "再設定");
						 KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
						 mMarketUpdateAlarmTimingLogger = null;
	                 } else {
						 KLog.d(TAG, "########### not reset alarm #############");
						 KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "設定済み");
						 KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
						 mMarketUpdateAlarmTimingLogger = null;
	                 }
	             }
	         } else {
	             CheckMarketUpdateInfo.cancelAlarm(getApplicationContext());
				 KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "未設定");
				 KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
				 mMarketUpdateAlarmTimingLogger = null;
	         }
	     } else {
			 KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "未設定");
			 KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
			 mMarketUpdateAlarmTimingLogger = null;
	     }
	 }


	private void uninstallApps() {
		// The uninstall service is started only when the flag equals "99"; the chain continues
		// either way.
		if ("99".equals(DataManager.getInstance().getBuFlag())) {
			checkUninstall();
		}

		mHandler.sendEmptyMessage(MSG_SET_RESTARTER);
	}

	private void setRestarter() {
		// Last step before the service stops itself.
		RestartActionReceiver.setAlarm(getApplicationContext());
		mHandler.sendEmptyMessage(MSG_FINISH);
	}

	/**
	 * アンインストール処理サービスを起動する
	 */
	private void checkUninstall() {
		// The uninstall service is told not to fetch the status itself.
		Intent intent = new Intent(this, UninstallationService.class);
		intent.putExtra("KEY_NEED_GET_BU_STATUS", false);
		startService(intent);
	}

	/**
	 * CpAppUpdate関連のアップデート関係の周期チェック用のコールバック
	 */
	private LogicCallback appUpdateCallback = new LogicCallback() {

		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

			// Only the update-time fetch is handled. It saves the basic and peak windows, arms the
			// basic alarm, then derives the peak trigger from that alarm's time.
			if (LogicType.GET_MARKET_UPDATE_TIME == type) {
				Context context = getApplicationContext();

				// 更新周期・時間を再設定
				CpAppUpdateTimeManager.getInstance().save(context, param);
				CpAppUpdateTimeManager.getInstance().saveMostPeak(context, param);
				// トリガータイミングを取得
				long triggerTime = CpAppUpdateTimeManager.getInstance().getTriggerTime();
				CheckUpdateReceiver.setAlarm(context, triggerTime);

				// The flag reflects the peak-window check made in setAppUpdateAlarm before this
				// fetch started.
				if (mIsSetMostPeakTimer) {
					//次回のピーク時間帯用のトリガーの時刻を取得
					long time = CpAppUpdateTimeManager.getInstance().getMostPeakTriggerTime(triggerTime);
					if (time != -1) {
						CheckUpdateReceiver.setMostPeakAlarm(context, time);
					}
				}

				KLog.putSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger, "周期設定完了");
				KLog.endSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger);
				mAppUpdateAlarmTimingLogger = null;
			}
		}

		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			// On cancel no alarm is set or cancelled; only the timing log is closed.
			KLog.putSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger, "周期設定失敗");
			KLog.endSimpleSubstanceTimingLogger(mAppUpdateAlarmTimingLogger);
			mAppUpdateAlarmTimingLogger = null;
		}
	};

	/**
	 * AutoUpdate専用周期チェック用のコールバック
	 */
	private LogicCallback marketUpdateCallback = new LogicCallback() {
		@Override
		public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
			if (LogicType.GET_MARKET_UPDATE_TIME == type) {
				// Saves the fetched data, then arms CheckMarketUpdateInfo with the trigger
				// computed from param and the stored interval.
				AutoVersionUpInfo.saveData(getApplicationContext(), param);
				long next = AutoVersionUpInfo.getTriggerTime(getApplicationContext(), param);
				long intervalTime = AutoVersionUpInfo.getInterval(getApplicationContext());
				KLog.d(TAG, "Trigger time :" + next + "Current time" + System.currentTimeMillis());
				KLog.d(TAG, "Trigger time :" + new Date(next).toString());
				KLog.d(TAG, "Trigger time :" + intervalTime);
				CheckMarketUpdateInfo.setAlarm(
				        getApplicationContext(),
				        next,
				        intervalTime);

				// Closes the process log begun in setMarketUpdateAlarm, which the fetch path
				// leaves open.
				KLog.endProcess("Marketアプリ更新確認周期設定", null);
				KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "周期設定完了");
				KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
				mMarketUpdateAlarmTimingLogger = null;
			}
		}

		@Override
		public void taskCancelCallback(LogicType type, LogicParameter param) {
			// Cancel closes only the timing log and leaves any existing market-update alarm as it
			// was.
			KLog.putSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger, "周期設定失敗");
			KLog.endSimpleSubstanceTimingLogger(mMarketUpdateAlarmTimingLogger);
			mMarketUpdateAlarmTimingLogger = null;
		}
	};

	/**
	 * Intent生成用
	 *
	 * @param context
	 * @param param
	 * @return
	 */
	public static Intent createIntent(Context context, Map<String, Object> param) {
		// Only String values are copied into the extras, matching what initialize reads back. For
		// example, {K:"a", N:3} yields one extra, K. A null map yields an intent with no extras.
		Intent intent = new Intent(context, SetAlarmService.class);

		if (param != null) {
			for (String key : param.keySet()) {
				Object value = param.get(key);

				if (value instanceof String) {
					intent.putExtra(key, (String) value);
				}
			}
		}

		return intent;
	}
}
