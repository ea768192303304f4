/*
 * Reports to the server that the important-notice screen was shown: doInBackgroundLogic posts the
 * caller's parameters through TelegramPostImportantInfDisp and hands the same parameter object to
 * onPostExecuteLogic, which passes it to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramPostImportantInfDisp;
import com.lanretix.market.util.KLog;

/**
 * 重要なお知らせ表示通知用ロジッククラスです。<br>
 *
 */
public class LogicPostImportantInfDisp extends LogicBase {
	
	/** 処理実行時に引数で渡すパラメータKey：アプリケーションＩＤ */
	public static final String KEY_LOGIC_APPLICATION_ID 		= "KEY_LOGIC_APPLICATION_ID";
	/** 処理実行時に引数で渡すパラメータKey：レポートID */
	public static final String KEY_LOGIC_REPORT_ID 				= "KEY_LOGIC_REPORT_ID";
	/** 処理実行時に引数で渡すパラメータKey：レポートコメント */
	public static final String KEY_LOGIC_REPORT_COMMENT 		= "KEY_LOGIC_REPORT_COMMENT";
	
	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		KLog.beginProcess("大切なお知らせ画面表示通知", null);

		TelegramPostImportantInfDisp postAction = new TelegramPostImportantInfDisp(context,param);
		// An AppException from the request propagates out of the method, and endProcess is then
		// not logged.
		telegramService.getXMLOverConnection(context, postAction);
		KLog.endProcess("大切なお知らせ画面表示通知", null);
		
		// No response data is added; the caller gets its own parameters back.
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}
}
