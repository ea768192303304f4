/*
 * Loads saved user data from local storage: a successful read is copied into the SaveData
 * singleton and sets DataManager's saveDataDidRead to true, while a null read sets it to false.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;

/**
 * ローカルに保存したユーザデータの読み込み処理を行います。<br>
 *
 */
public class LogicReadSaveData extends LogicBase {

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter params)
			throws AppException {
		// データ読み出し
		SaveData saveData = SaveData.readSaveDataFromFile(context);
		if(saveData == null)
			DataManager.getInstance().saveDataDidRead = false;
		else{
			// シングルトンに読み出したデータをセット
			SaveData.getInstance().update(saveData);
			DataManager.getInstance().saveDataDidRead = true;
		}
			
		// The input parameters are passed on unchanged to callTaskEnd.
		return params;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}

}
