/*
 * Sends the app-usage log in two stages. startReporting checks for the log file in the app's files
 * directory and, if it exists, asks BuContractStatusManager for the membership status with this
 * handler's callback. The callback calls sendLog only for a zero result code and a non-empty
 * bu_flg. sendLog uploads only when the stored bu flag is "1" and the consent flag equals
 * SEND_LOG_AGREED; otherwise it deletes the log file and releases the LogReceiver wake lock.
 * mIsBgDomain is passed to both the contract check and the upload helper.
 */
package com.lanretix.market.service;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.log.LogReceiver;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

import java.io.File;

/**
 * アプリ利用ログ送信処理
 */
public class ReportLifeLogHandler {
	// ログ送信許諾済み
	public static final String SEND_LOG_AGREED = "1";

	// メンバ変数
	private LogicManager mLogicManager = new LogicManager();
	private Context mContext = null;
	private boolean mIsBgDomain = false;

	/**
	 * The LogicManager is initialized with this context before any request, and the same manager
	 * backs the contract check.
	 */
	public ReportLifeLogHandler( Context context , boolean isBgDomain){
		// イニシャライズ
		mContext = context;
		mLogicManager.initialize(context);
		// バックグランドドメイン接続設定
		mIsBgDomain = isBgDomain;
	}

	/**
	 * アプリ利用ログ送信処理 -開始
	 */
	public void startReporting() {
		KLog.beginProcess(ReportLifeLogHandler.class.getSimpleName(), "ReportLifeLogHandler#startReporting() 処理開始");
		KFileUtil.dumpAppLog("ReportLifeLogHandler#startReporting() 処理開始");

		// アプリ利用ログファイル送信開始時間保存
		LogUtils.saveStartTimeOfPostingLog(mContext);

		boolean isLogFileExist = false;
		String logFileName = mContext.getString(R.string.filename_lifelog);
		File logFile = new File(mContext.getFilesDir(), logFileName);

		// Logファイル存在確認
		if (logFile.exists()) {
			isLogFileExist = true;
		}

		// Without a log file, no request is made and the wake lock is released right away.
		if (isLogFileExist) {
			// 送信処理
			KLog.d("APP_LOG", "######## アプリ利用ログ 送信処理(会員確認) ########");
			KFileUtil.dumpAppLog("######## アプリ利用ログ 送信処理(会員確認) ########");
			// 会員確認マネージャ
			BuContractStatusManager buContractStatusManager = new BuContractStatusManager(mLogicManager);
			buContractStatusManager.setCallBackListener(buContractStatusCallBack);
			// アラーム再設定削除
			buContractStatusManager.settingAlarmForLog(false);
			// バックグランドドメイン接続設定
			buContractStatusManager.setIsBgDomain(mIsBgDomain);
			// 会員確認API実行
			buContractStatusManager.requestContractStatus(true);

		} else {
			// 終了処理
			KLog.d("APP_LOG", "######## アプリ利用ログ 送信中止(Logファイルなし) ########");
			KLog.endProcess(ReportLifeLogHandler.class.getSimpleName(), "ReportLifeLogHandler#startReporting() 処理終了(Logファイルなし)");
			KFileUtil.dumpAppLog("######## アプリ利用ログ 送信中止(Logファイルなし) ########");

			// ロック解除
			LogReceiver.releaseWakeLock();
		}
	}

	// 会員コールバック
	BuContractStatusCallBack buContractStatusCallBack =  new BuContractStatusCallBack() {
		@Override
		public void buContractStatusCallback(LogicParameter param){
			// The log cycle is reset after both outcomes, using the ID currently stored in
			// DataManager.
			int retCode = param.getResultCode();
			String buFlug = (String) param.get("bu_flg");

			// 会員確認が成功し、有効なbu_flgを取得できた場合は送信処理
			if (retCode == 0 && !TextUtils.isEmpty(buFlug)) {
				// On this path the wake lock is not released here; sendLog decides whether to
				// release it.
				sendLog();
				// 会員確認リザルトエラーまたはレスポンスのbu_flg値異常の場合は送信停止
			} else {
				KLog.d("APP_LOG", "######## アプリ利用ログ 送信中止(会員確認エラー:" + retCode + ") ########");
				KFileUtil.dumpAppLog("######## アプリ利用ログ 送信中止(会員確認エラー:" + retCode + ") ########");
				// ロック解除
				LogReceiver.releaseWakeLock();
			}
			// サイクル遷移
			LogUtils.resetLogCycle(mContext, DataManager.getInstance().getAuOneId());
		}
	};

	/**
	 * ログ送信
	 */
	private void sendLog() {
		KLog.beginProcess(ReportLifeLogHandler.class.getSimpleName(), "ReportLifeLogHandler#sendLog() 処理開始");
		KFileUtil.dumpAppLog("ReportLifeLogHandler#sendLog() 処理開始");

		// Stays false unless the upload is started, and that decides whether the cleanup below
		// runs.
		boolean isLogSended = false;
		// ログ送信ロジック
		boolean isBu = DataManager.getInstance().getBuFlag().equals("1");

		// Uploading needs both the member flag "1" and the consent flag "1"; either failing leads
		// to file deletion.
		if (isBu) {
			if (SEND_LOG_AGREED.equals(DataManager.getInstance().getAppLogFlag())) {
				new SendLifeLogHelper(mContext, mIsBgDomain).sendLog();
				isLogSended = true;

			} else {
				KLog.d("APP_LOG", "######## アプリ利用ログ 送信中止(非許諾) ########");
				KFileUtil.dumpAppLog("######## アプリ利用ログ 送信中止(非許諾) ########");
				KLog.endProcess(ReportLifeLogHandler.class.getSimpleName(), "ReportLifeLogHandler#sendLog() 処理終了(非許諾)");
			}
		} else {
			// The non-member case logs only to KLog, but the shared cleanup below still runs.
			KLog.d("APP_LOG", "######## アプリ利用ログ 送信中止(非会員) ########");

		}

		// When the upload was started, this block is skipped, so the file is not deleted and the
		// wake lock is not released here.
		if (!isLogSended){
			String logName = mContext.getString(R.string.filename_lifelog);
			File logFile = new File(mContext.getFilesDir(), logName);
			if(logFile.exists()){
				KLog.d("APP_LOG", "######## アプリ利用ログ 送信処理(ファイル削除:" + logFile.getName() + ") ########");
				// ファイルが存在している場合は削除
				logFile.delete();
			}
			// ロック解除
			LogReceiver.releaseWakeLock();
		}

		KLog.endProcess(ReportLifeLogHandler.class.getSimpleName(), "ReportLifeLogHandler#sendLog() 処理終了");
		KFileUtil.dumpAppLog("ReportLifeLogHandler#sendLog() 処理終了");

	}
}
