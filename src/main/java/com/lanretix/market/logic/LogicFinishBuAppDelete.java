/*
 * Sends TelegramFinishBuAppDelete built from the caller's parameter and returns the server's
 * result code under "code".
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramFinishBuAppDelete;
import com.lanretix.market.xml.XRoot;

/**
 * アプリ削除完了処理クラス
 */
public class LogicFinishBuAppDelete extends LogicBase
{
	/** 入力値-アプリケーションIDリスト取得キー */
	public static final String KEY_APPLICATION_ID_LIST = "KEY_APPLICATION_ID_LIST";

	/** レスポンスコード */
	private static final String RESULT_CODE = "code";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(final LogicParameter parameter) throws AppException	{

		// 電文実行
		TelegramFinishBuAppDelete telegram = new TelegramFinishBuAppDelete(context, parameter);
		XRoot xmlRoot = telegramService.getXMLOverConnection(context, telegram);

		LogicParameter result = new LogicParameter();
		// A missing reply or result element gives an empty parameter with no code, not null.
		if (xmlRoot != null && xmlRoot.result != null) {
			// 取得したコードをResultに保存
			result.put(RESULT_CODE, xmlRoot.result.code);
		}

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
