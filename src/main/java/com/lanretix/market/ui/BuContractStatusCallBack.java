package com.lanretix.market.ui;

import com.lanretix.market.logic.LogicParameter;

/**
 * BU契約状況取得コールバックメソッド管理IF
 */
public interface BuContractStatusCallBack {

	/**
	 * BU契約状況取得コールバックメソッド
	 * BU契約状況取得完了時に実行されるメソッド
	 */
	public void buContractStatusCallback(LogicParameter data);
}
