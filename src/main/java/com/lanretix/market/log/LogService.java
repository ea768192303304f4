/*
 * Sends the app usage log in the background after LogReceiver starts this service. onStart checks
 * background permission below Android R and whether the ksl file needs regenerating. If it does
 * not, an UPDATE task is queued first and the log step runs from its callback; otherwise the log
 * step runs at once. Both paths stop early, re-arming the daily alarm through
 * LogUtils.resetLogCycle, when LocationUtil reports the device is not in its network country.
 * Action then checks authorization off the main thread and queues SEND_APP_LOG on the manager
 * built in onCreate, and the callbacks call stopSelf with the original startId.
 */
package com.lanretix.market.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.util.MarketAsyncTask;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;

public class LogService extends Service {

	private static final String TAG = "LogService";

	/**
	 * Built in onCreate and used by Action to queue the SEND_APP_LOG task, so onCreate must run
	 * before any Action.
	 */
	private LogicManager mLogicManager = null;
	/**
	 * Set in onStart before any Action is created, because checkAuth passes it to AuthChecker.
	 */
	private MarketAuthManager mMarketAuthManager = null;

	/**
	 * サービス開始時のタイムスタンプパラメータ名.<br>
	 */
	public static final String PARAM_START_TIME = "start_time";

	@Override
	public void onCreate() {

		KLog.beginProcess(LogService.class.getSimpleName(), "LogService#onCreate() 処理開始");

		KFileUtil.dumpAppLog( "LogService#onCreate() 処理開始");	
		
		super.onCreate();
		// Static info is initialized before the logic manager is built and initialized.
		KStaticInfo.initialize(this);
		this.mLogicManager = new LogicManager();
		this.mLogicManager.initialize(this);
		
		KLog.endProcess(LogService.class.getSimpleName(), "LogService#onCreate() 処理終了");

		KFileUtil.dumpAppLog( "LogService#onCreate() 処理終了");
	}

	@Override
	public void onStart(final Intent intent, final int startId) {

		super.onStart(intent, startId);
		
		KLog.beginProcess(LogService.class.getSimpleName(), "LogService#onStart() 処理開始");

		KFileUtil.dumpAppLog( "LogService#onStart() 処理開始");			
		
		KLog.d("LOG_TAG", "LogService onStart");

		// Action needs the intent for its start time, so a null intent ends here once the wake
		// lock is released.
		if (null == intent) {
			LogReceiver.releaseWakeLock();
			return;
		}
		// The background-use check runs only when SDK_INT is below R; on R and later it is
		// skipped.
		if (android.os.Build.VERSION_CODES.R > android.os.Build.VERSION.SDK_INT ) {
			new SelfPermissionChecker();
			if (!SelfPermissionChecker.backgroundCheck(getApplicationContext(), false, false, false)) {
				//バックグラウンドの使用許諾なし
				LogReceiver.releaseWakeLock();
				stopSelf(startId);
				return;
			}
		}
		KSLUtil sLUtil = new KSLUtil(this.getApplicationContext());
		boolean kslRegenerate = false;
		
		try {
			// An IOException from the ksl check releases the lock and stops this start, so no log
			// is sent.
			kslRegenerate = sLUtil.checkKslFileRegenerate();
		} catch (IOException e) {
			LogReceiver.releaseWakeLock();
			stopSelf(startId);
			return;
		}

		this.mMarketAuthManager = new MarketAuthManager();
		this.mMarketAuthManager.initialize(this);
		
		// false means the ksl file is not regenerated, so an UPDATE task runs first and the log
		// step waits for its end callback; true goes straight to the log step.
		if (!kslRegenerate) {
			// 更新処理を行ってからアプリ利用ログ送信処理を行う
			LogicManager lManager = new LogicManager();
			lManager.initialize(this.getApplicationContext());
			LogicParameter param = new LogicParameter();
			param.isSilentMode = true;
			param.isBgDomain = true;
			lManager.setQueue(LogicType.UPDATE, new LogicCallback() {
				
				@Override
				public void taskEndCallback(LogicType type, LogicParameter param)throws AppException {
					
					// Checked after the update ends: outside the network country, the daily alarm
					// is re-armed from the stored access time for this auOne ID and the service
					// stops.
					if (!LocationUtil.isNetworkCountry(getApplicationContext())) {
						KLog.d(TAG, "国外でWi-Fiに繋がっていないため、処理終了");
						LogReceiver.releaseWakeLock();
						String auOneId = ProtectedDataManager.getInstance()
								.getAuOneId();
						LogUtils.resetLogCycle(getApplicationContext(), auOneId);
						stopSelf(startId);
						return;
					}
					
					// アプリ利用ログ送信処理を行う
					Action action = new Action(intent, startId);
					action.execute();
					
					KFileUtil.dumpAppLog( "LogService#onStart() 処理終了");
					KLog.endProcess(LogService.class.getSimpleName(), "LogService#onStart() 処理終了");					
				}
				
				// The cancel path releases the wake lock and stops the service.
				@Override
				public void taskCancelCallback(LogicType type, LogicParameter param) {
					
					// 処理終了
					LogReceiver.releaseWakeLock();
					stopSelf(startId);
				}
			}, param);
			
			// 処理開始
			lManager.startQueue();

		} else {
			
			// Same country check as in the update path, done here at once because no update runs
			// first.
			if (!LocationUtil.isNetworkCountry(this)) {
				KLog.d(TAG, "国外でWi-Fiに繋がっていないため、処理終了");
				LogReceiver.releaseWakeLock();
				String auOneId = ProtectedDataManager.getInstance()
						.getAuOneId();
				LogUtils.resetLogCycle(this, auOneId);
				stopSelf(startId);
				return;
			}
						
			// アプリ利用ログ送信処理を行う
			Action action = new Action(intent, startId);
			action.execute();
			
			KFileUtil.dumpAppLog( "LogService#onStart() 処理終了");
			
			KLog.endProcess(LogService.class.getSimpleName(), "LogService#onStart() 処理終了");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	/**
	 * Runs the authorization check in doInBackground; the log itself is sent by the queued
	 * SEND_APP_LOG task.
	 */
	private class Action extends MarketAsyncTask<Void, Void, Void> {

		private int mStartId = 0;
		/**
		 * Time sent as action_time; read from the intent in the constructor.
		 */
		private long mReceiveTime = 0;
		private AuthChecker mChecker = new AuthChecker();

		/**
		 * コンストラクタ.<br>
		 * 
		 * @param intent
		 * @param startId
		 */
		public Action(Intent intent, int startId) {

			// The start_time extra set by the sender wins; when it is missing, the time this
			// Action is built is used.
			this.mReceiveTime = intent.getLongExtra(PARAM_START_TIME, System
					.currentTimeMillis());
			this.mStartId = startId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			KLog.beginProcess(LogService.class.getSimpleName(), "Action#doInBackground() 処理開始");
			KFileUtil.dumpAppLog( "Action#doInBackground() 処理開始");			
			
			this.checkAuth();

			KLog
					.endProcess(LogService.class.getSimpleName(), "Action#doInBackground() 処理終了");
			KFileUtil.dumpAppLog( "Action#doInBackground() 処理終了");			

			return null;
		}

		/**
		 * 認証チェック.<br>
		 */
		private void checkAuth() {

			KLog.beginProcess(LogService.class.getSimpleName(), "Action#checkAuth() 処理開始");

			KFileUtil.dumpAppLog( "Action#checkAuth() 処理開始");			

			KLog.d("LOG_TAG", "LogService checkAuth");

			// 認証チェックを行う.
			this.mChecker.setmIsBgDomain(true);
			// The background-domain flag is set before the check, and the result comes back
			// through onCheck rather than as a return value.
			this.mChecker.isAuthorized(LogService.this,
					LogService.this.mMarketAuthManager,
					new AuthChecker.AuthCallback() {

						@Override
						public void onCheck(boolean result) {

							KLog.d("LOG_TAG", "LogService checkAuth result:" + result);

							// A failed check releases the wake lock and stops this start, so
							// SEND_APP_LOG is never queued.
							if (false == result) {
								KLog
										.endProcess(LogService.class.getSimpleName(),
												"Action#checkAuth() 処理終了(認証エラー)");
								KFileUtil.dumpAppLog( "Action#checkAuth() 処理終了(認証エラー)");			
								LogReceiver.releaseWakeLock();
								stopSelf(Action.this.mStartId);
								return;
							}
							ProtectedDataManager manager = ProtectedDataManager
									.getInstance();

							LogicParameter param = new LogicParameter();
							// The parameter carries the current auOne ID and the receive time as
							// action_time, and runs silently in the background domain like the
							// update task.
							param.put("auoneid", manager.getAuOneId());
							param.put("action_time", Action.this.mReceiveTime);
							param.isSilentMode = true;
							param.isBgDomain = true;
							// Queued on the service's own manager from onCreate, not on a fresh
							// one as the UPDATE task is.
							LogService.this.mLogicManager.setQueue(LogicType.SEND_APP_LOG, new LogicCallback() {
								
								@Override
								public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
									
									// The end callback only stops this start.
									stopSelf(Action.this.mStartId);
								}
								
								@Override
								public void taskCancelCallback(LogicType type, LogicParameter param) {
									
									LogReceiver.releaseWakeLock();
									stopSelf(Action.this.mStartId);
								}
							}, param);
							
							LogService.this.mLogicManager.startQueue();
						}
					});
		}

	}
}
