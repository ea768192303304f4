/*
 * Requests the alias and system IDs with TelegramGetAliasAuOneId and returns them in a new
 * parameter under "alias" and "system".
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetAliasAuOneId;
import com.lanretix.market.xml.XRoot;

/**
 * auID取得モジュール
 */
public class LogicGetAliasAuOneId extends LogicBase
{
	/** 出力値-エイリアスauOneIDキー */
	public static final String KEY_ALIAS_AUONE_ID = "alias";
	/** 出力値-システムauOneIDキー */
	public static final String KEY_SYSTEM_AUONE_ID = "system";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(final LogicParameter parameter) throws AppException
	{
		/***** TELEGRAM *****/
		TelegramGetAliasAuOneId telegram = new TelegramGetAliasAuOneId(context, parameter);

		/***** NETWORK *****/
		XRoot xmlRoot = telegramService.getXMLOverConnection(context, telegram);
		// A null reply makes the result null, and onPostExecuteLogic hands that null to
		// callTaskEnd.
		if (xmlRoot == null) return null;
		
		LogicParameter result = new LogicParameter();
		result.put(KEY_ALIAS_AUONE_ID, xmlRoot.auone_id.alias_auone_id);
		result.put(KEY_SYSTEM_AUONE_ID, xmlRoot.auone_id.system_auone_id);
		return result;
	}
	
	@Override
	protected void onPostExecuteLogic(LogicParameter parameter) throws AppException
	{
		callTaskEnd(parameter);
	}

	@Override
	protected void onCancelledLogic()
	{
	}
}
