/*
 * Loads the device-stored protected data, then copies the au ID and password from it into the
 * shared DataManager singleton so that later logic can read them there. The parameter it returns
 * is always empty, and the post step only hands it to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;

/**
 * @file	LogicGetAuOneID.java
 * @brief	au ID取得ロジッククラス
 */
public class LogicGetAuOneID extends LogicBase {

	// ////////////////////////////////////////////////
	// Logicフレームワーク
	// ////////////////////////////////////////////////
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		LogicParameter res = new LogicParameter();

		ProtectedDataManager pdm = ProtectedDataManager.getInstance();
		// The data must be loaded for this context before the getters below run, or they read
		// nothing current.
		pdm.loadProtectedData(context);

		//デバイスに保存しているAuID、AuPasswordを取得する
		//デバイスから取得後、DataManagerに保存する
		DataManager.getInstance().setAuOneId(pdm.getAuOneId());
		DataManager.getInstance().setAuOnePassword(pdm.getAuOnePassword());
		
		return res;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		// Signals the end of the task with the empty result, because the useful output is the
		// state left in DataManager.
		callTaskEnd(result);
	}

}
