/*
 * Supplies the forced-update app list request to the shared app-list logic, which sends it and
 * returns ApplicationInfo entries with local version codes under KEY_APP_LIST.
 */
package com.lanretix.market.logic;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetForceAppList;

/**
 * @file	LogicGetForceAppList.java
 * @brief	強制アップデートリストを取得するロジッククラス
 */
public class LogicGetForceAppList extends LogicGetDownloadAppListBase {

	/**
	 * 強制アップデートリスト取得テレグラムの生成
	 *
	 * @return 強制アップデートリスト取得テレグラム
	 */
	@Override
	TelegramBase getTelegram(LogicParameter param) {
		return new TelegramGetForceAppList(context, param);
	}
}
