/*
 * Reports a download result to the server and returns the caller's parameter unchanged. A
 * CriticalException from the send is swallowed, so the task then ends normally, while any other
 * exception still propagates.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetDownloadResult;

/**
 * @file	LogicGetDownloadResult.java 
 * @brief	ダウンロード結果登録ロジッククラス
 */
public class LogicGetDownloadResult extends LogicBase {

	// ////////////////////////////////////////////////////////////////
	//
	// ////////////////////////////////////////////////////////////////

	// -------------------------------------
	// implements LogicBase
	// -------------------------------------

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		try {
			TelegramBase telegram = new TelegramGetDownloadResult(context,param);
			// The response is never read; only the send itself matters.
			telegramService.getXMLOverConnection(context,telegram);
		} catch (CriticalException e) {
			//テレグラムの結果が失敗でも実被害なし
		}
		
		// The same parameter is returned whether or not the send failed, so callers cannot tell
		// the two cases apart from it.
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}

}
