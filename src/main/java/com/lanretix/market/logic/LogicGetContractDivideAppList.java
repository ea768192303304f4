/*
 * Supplies the contract-divide app list request to the shared app-list logic, which sends it and
 * turns the response into ApplicationInfo entries with local version codes.
 */
package com.lanretix.market.logic;

import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetContractDevideAppList;

/**
 * @file	LogicGetContractDivideAppList.java
 * @brief	アプリリストを取得するロジッククラス
 * <br>
 */
public class LogicGetContractDivideAppList extends LogicGetDownloadAppListBase {
	/**
	 * アプリリスト取得テレグラムの生成
	 * 
	 * @return アプリリスト取得テレグラム
	 */
	@Override
	TelegramBase getTelegram(LogicParameter param) {
		return new TelegramGetContractDevideAppList(context, param);
	}

}
