/*
 * Sends an item-validity request and returns what the server decided. The reply's result code is
 * copied whenever a result block exists. specified_id_flg and item_result are added only when
 * LogicUtil.isVerificationIdByXroot accepts the reply.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSetItemValidity;
import com.lanretix.market.util.LogicUtil;
import com.lanretix.market.xml.XRoot;

/**
 * マーケットポイント捺印処理
 *
 */
public class LogicSetItemValidity extends LogicBase {

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {

		// This is always non-null; it stays empty when the reply or its result block is missing.
		LogicParameter output = new LogicParameter();

		TelegramSetItemValidity items = new TelegramSetItemValidity(context, input);
		XRoot root = telegramService.getXMLOverConnection(context, items);
		
		if (root != null && root.result != null) {
			if (LogicUtil.isVerificationIdByXroot(root)) {
				output.put("specified_id_flg", root.specified_id_flg);
				output.put("item_result", root.item_result);
			}
			output.setResultCode(root.result.code);
		}
		return output;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
