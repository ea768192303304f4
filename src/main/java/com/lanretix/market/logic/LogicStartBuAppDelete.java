/*
 * Sends a bulk hide request for the app IDs in the input and returns the server's result code to
 * the caller.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramStartBuAppDelete;
import com.lanretix.market.xml.XRoot;

/**
 * 一括非表示設定処理
 * 
 */
public class LogicStartBuAppDelete extends LogicBase {

	/** アプリID */
	public static final String KEY_DELETE_APP_ID_LIST = "KEY_DELETE_APP_ID_LIST";
	/** resultコード */
	private static final String RESULT_CODE = "code";

	@Override
	protected void onPreExecuteLogic() {

	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		TelegramStartBuAppDelete telegram = new TelegramStartBuAppDelete(context, input);
		XRoot root = telegramService.getXMLOverConnection(context, telegram);
		LogicParameter lp = new LogicParameter();

		if ((root != null) && (root.result != null)) {
			// The code is stored as an ordinary entry under the private key "code", not through
			// setResultCode. The entry is absent when the reply or its result block is missing,
			// leaving an empty, non-null parameter.
			lp.put(RESULT_CODE, (root.result.code));
		}

		return lp;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
