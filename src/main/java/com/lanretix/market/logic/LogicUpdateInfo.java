/*
 * Refreshes market authentication first, and only if that succeeds runs the inherited
 * download-list logic with a TelegramUpdateInfo request.
 */
package com.lanretix.market.logic;

import android.content.Context;

import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramMyDownloadListBase;
import com.lanretix.market.logic.telegram.TelegramUpdateInfo;

public class LogicUpdateInfo extends LogicMyDownloadListBase {

	/**
	 * Supplies the telegram that the parent class asks for, built from this call's context and
	 * parameter.
	 */
	@Override
	TelegramMyDownloadListBase getTelegram(Context context, LogicParameter parameter){
		return new TelegramUpdateInfo(context, parameter);
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		MarketAuthManager marketAuthManager = new MarketAuthManager();
		marketAuthManager.initialize(context);

		// The isBgDomain flag from the parameter is passed through to the authentication refresh.
		boolean isSuccess = marketAuthManager.updateMarketAuth(telegramService, param.isBgDomain);

		// 失敗した場合はnullを返す
		if (!isSuccess) {
			return null;
		}
		return super.doInBackgroundLogic(param);
	}

}
