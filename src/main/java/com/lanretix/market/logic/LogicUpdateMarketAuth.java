/*
 * Fetches the latest market auth by sending a telegram built from the caller's parameter and
 * reading its parsed XML reply. A new parameter object carries the market value under KEY_MARKET
 * and, when the reply has one, the update interval under KEY_UPDATE_INTERVAL. That object is
 * passed to callTaskEnd once the background step finishes.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramUpdateMarketAuth;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * マーケットAuthを更新するロジック.
 */
public class LogicUpdateMarketAuth extends LogicBase {

	/** 「マーケットAuth」のキー */
	public static final String KEY_MARKET 		   = "KEY_MARKET";
	/** 「チェック間隔」のキー */
	public static final String KEY_UPDATE_INTERVAL = "KEY_UPDATE_INTERVAL";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter preRequest) throws AppException {

		KLog.beginProcess("GetLatestMarketAuth", null);

		// A fresh object is returned, so no key from preRequest is carried over.
		LogicParameter response = new LogicParameter();
		
		// テレグラムを送信してXMLを取得
		XRoot xmlRoot = null;
		TelegramUpdateMarketAuth marketAuth = new TelegramUpdateMarketAuth(context, preRequest);
		xmlRoot = telegramService.getXMLOverConnection(context, marketAuth);

		// マーケットAuthを返す
		response.put(KEY_MARKET, xmlRoot.auth.market);
		// When the reply has no interval the key is absent, so readers must treat a missing
		// KEY_UPDATE_INTERVAL as no interval given.
		if(xmlRoot.auth.update_interval != null) {
		    response.put(KEY_UPDATE_INTERVAL, xmlRoot.auth.update_interval);
		}

		KLog.endProcess("GetLatestMarketAuth", null);
		return response;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter response) throws AppException {
		callTaskEnd(response);
	}
}
