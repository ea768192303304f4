package com.lanretix.market.ui;

import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;

/**
 * BU即時登録コールバックメソッド管理IF
 */
public interface BuRegistrationCallBack extends LogicCallback {

	/**
	 * BU登録完了コールバックメソッド
	 * BU登録完了時に実行されるメソッド
	 * @param status ステータス
	 * @param data パラメータ
	 */
	void buRegistratioStatusCallback(int status, LogicParameter data);
}
