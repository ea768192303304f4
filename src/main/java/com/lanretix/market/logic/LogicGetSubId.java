/*
 * Requests a sub ID through TelegramGetSubId and returns a new LogicParameter instead of the
 * incoming one. When a reply was parsed, it holds sub_id under KEY_SUB_ID through safePut; when
 * the reply is null, it holds only result code 504.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetSubId;
import com.lanretix.market.xml.XRoot;

/**
 * サブID取得ロジック
 */
public class LogicGetSubId extends LogicBase
{
	/* 【putする値のキー】 */
	/** サブID */
	public static final String KEY_SUB_ID = "sub_id";

	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		TelegramBase telegram = new TelegramGetSubId(context, param);
		XRoot result = telegramService.getXMLOverConnection(context, telegram);
		// Replacing param here means none of the caller's values reach callTaskEnd.
		param = new LogicParameter();

		if(result != null)
		{
			param.safePut(KEY_SUB_ID, result.sub_id);
		}
		else
		{
			param.setResultCode(504);
		}

		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param)
		throws AppException
	{
		//タスク終了処理に返却値を設定
		callTaskEnd(param);
	}

	@Override
	protected void onCancelledLogic()
	{
		// nop.
	}
}
