/*
 * Runs a background app-log upload for one auID. It reads the ID from the input, refreshes market
 * authentication, checks that the user has a row in the local log-user table, and only then starts
 * a ReportLifeLogHandler. The checks run in that order, and each failure ends the task early.
 * Every path returns null, so onPostExecuteLogic always passes null to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.log.LogReceiver;
import com.lanretix.market.log.LogUserTable;
import com.lanretix.market.service.ReportLifeLogHandler;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

/**
 * アプリログ送信
 *
 */
public class LogicSendAppLog extends LogicBase {

	/**
	 * Input key whose value is cast to String and used as the auID for the whole run.
	 */
	public static final String KEY_AUONE_ID = "auoneid";
	public static final String KEY_ACTION_TIME = "action_time";
	
	/** auID */
	private String mAuOneId = null;

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		KLog.beginProcess(LogicSendAppLog.class.getSimpleName(), "LogicSendAppLog#doInBackgroundLogic() 処理開始");
	    KFileUtil.dumpAppLog("LogicSendAppLog#doInBackgroundLogic() 処理開始");
        mAuOneId = (String)input.get(KEY_AUONE_ID);
        // An empty or missing ID stops here. Like the two early exits below, it releases the wake
        // lock held through LogReceiver before returning null.
        if(TextUtils.isEmpty(mAuOneId)){
            KLog.d("LOG_TAG", "LogicSendAppLog auID is empty");
            LogReceiver.releaseWakeLock();
            return null;
        }
		MarketAuthManager marketAuthManager = new MarketAuthManager();
		marketAuthManager.initialize(context);
		// The background-domain flag from the input is used both for this authentication update
		// and for the reporting handler below.
		if(!marketAuthManager.updateMarketAuth(telegramService, input.isBgDomain)) {
			KLog.endProcess(LogicSendAppLog.class.getSimpleName(), "LogicSendAppLog#doInBackgroundLogic() 処理終了(MarketAuth不正)");
			KFileUtil.dumpAppLog("LogicSendAppLog#doInBackgroundLogic() 処理終了(MarketAuth不正)");
            LogReceiver.releaseWakeLock();
            return null;
		}
		LogUserTable logUserTable = new LogUserTable(context);
		// Reporting only goes ahead for an auID that already has a row in the log-user table.
		if (null == logUserTable.getUser(mAuOneId)) {
			KLog.endProcess(LogicSendAppLog.class.getSimpleName(), "LogicSendAppLog#doInBackgroundLogic() 処理終了(ユーザ情報なし)");
			KFileUtil.dumpAppLog("LogicSendAppLog#doInBackgroundLogic() 処理終了(ユーザ情報なし)");
	        LogReceiver.releaseWakeLock();
	        return null;
		}
        KLog.d("LOG_TAG", "LogicSendAppLog start ReportLifeLogHandler");
		ReportLifeLogHandler handler = new ReportLifeLogHandler(context, input.isBgDomain);
		handler.startReporting();
		KLog.endProcess(LogicSendAppLog.class.getSimpleName(), "LogicSendAppLog#doInBackgroundLogic() 処理終了");
		KFileUtil.dumpAppLog("LogicSendAppLog#doInBackgroundLogic() 処理終了");
		return null;
	}


	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
