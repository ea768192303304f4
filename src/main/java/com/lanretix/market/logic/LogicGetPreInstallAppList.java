/*
 * Only supplies the request: getTelegram builds a TelegramGetPreInstallAppList from the context
 * and parameter, and everything else is inherited from LogicGetDownloadAppListBase.
 */
package com.lanretix.market.logic;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetPreInstallAppList;

/**
 * 端末にプリインストールされているアプリケーションリストを取得
 */
public class LogicGetPreInstallAppList extends LogicGetDownloadAppListBase
{
	@Override
	TelegramBase getTelegram(LogicParameter param)
	{
		return new TelegramGetPreInstallAppList(context, param);
	}
}
