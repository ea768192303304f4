/*
 * Requests the report list from the server and returns it to the caller in a fresh parameter under
 * KEY_LOGIC_REPORTS, logging entry to and exit from the background step.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetBadReport;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * @file LogicGetBadReport.java
 */
public class LogicGetBadReport extends LogicBase {

	private static final String TAG = "LogicGetBadReport";

	/**
	 * 通報内容リスト
	 */
	public static final String KEY_LOGIC_REPORTS = "KEY_LOGIC_REPORTS";

	// ////////////////////////////////////////////////
	// implement LogicBase
	// ////////////////////////////////////////////////

	// -------
	@Override
	protected void onPreExecuteLogic() {
	}

	// -------
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		
		KLog.funcIn(TAG, "doInBackgroundLogic");
		
		LogicParameter res = new LogicParameter();
    
		TelegramGetBadReport telegram = new TelegramGetBadReport(
				context, param);
		
		XRoot resRoot =  telegramService.getXMLOverConnection(context,telegram);   
		
		// The list object from the response is passed on as is. resRoot and resRoot.reports are
		// dereferenced with no null check, so a missing element throws here.
		res.put(KEY_LOGIC_REPORTS, resRoot.reports.reports);
		
		KLog.funcOut(TAG, "doInBackgroundLogic");

		return res;
	}

	// -------
	@Override
	protected void onCancelledLogic() {
	}

	// -------
	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {

		callTaskEnd(result);
	}
}
