/*
 * Sends the market authentication request and copies the returned market data, update interval,
 * system id, token and result code into the caller's parameter object. The in-memory market auth
 * in DataManager is cleared first, so if the request throws, no earlier auth value stays in
 * memory. Logging brackets the process from the request to onPostExecuteLogic.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetMarketAuth;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * マーケット認証処理用ロジッククラス
 */
public class LogicGetMarketAuth extends LogicBase {

	// PARAM
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_AU_ONE_ID = "auoneid";
	public static final String PARAM_PASSWORD = "password";

	/**
	 * 返値のキー
	 */
	public static final String KEY_MARKET = "KEY_MARKET";
	public static final String KEY_UPDATE_INTERVAL = "KEY_UPDATE_INTERVAL";
	public static final String KEY_SYSTEM_AUONE_ID = "KEY_SYSTEM_AUONE_ID";
	public static final String KEY_ALIAS_AUONE_ID = "KEY_ALIAS_AUONE_ID";
	public static final String KEY_AUONE_TOKEN = "KEY_AUONE_TOKEN";
	public static final String KEY_COCOA_CODE = "key_cocoa_code";

	private static final String TAG = "LogicGetMarketAuth";

	/**
	 * 認証処理をおこないます
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)throws AppException {

		LogicParameter result = null;

		KLog.beginProcess("GetMarketAuth", null);
		KLog.funcIn(TAG, "doInBackground");

		// Memoryからmarketのauth情報を削除
		DataManager.getInstance().setMarketAuth(null);

		// 使用するaliasOneIDを確保しておく
		String aliasOneId = (String) param.get(LogicGetMarketAuth.PARAM_AU_ONE_ID);

		DataManager.getInstance().ShowLogSaveData(context, "GetMarketAuth前");

		// TELEGRAMの生成
		TelegramGetMarketAuth telegram = new TelegramGetMarketAuth(context, param);
		// パケット問い合わせ
		XRoot root = telegramService.getXMLOverConnection(context, telegram);

		// 返されたJsonからauth情報を一時取得
		result = param;
		// The input object is returned, so the request parameters such as token and password stay
		// in it alongside the results.
		result.put(LogicGetMarketAuth.KEY_MARKET, root.auth.market);
		result.put(LogicGetMarketAuth.KEY_UPDATE_INTERVAL, root.auth.update_interval);
		result.put(LogicGetMarketAuth.KEY_SYSTEM_AUONE_ID, root.auth.system_auone_id);
		result.put(LogicGetMarketAuth.KEY_ALIAS_AUONE_ID, aliasOneId);
		result.put(LogicGetMarketAuth.KEY_AUONE_TOKEN, root.auth.auone_token);
		result.put(LogicGetMarketAuth.KEY_COCOA_CODE, root.result.cca_code);

		return result;
	}

	/**
	 * 処理のキャンセル時のコールバック
	 */
	@Override
	protected void onCancelledLogic() {
	}

	/**
	 * 処理の実行前にコールバック
	 */
	@Override
	protected void onPreExecuteLogic() {
	}

	/**
	 * 処理の終了時にコールバック
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)throws AppException {
		// Ends the logged process before handing the result to the task-end callback.
		KLog.endProcess("GetMarketAuth", null);
		KLog.funcIn(TAG, "onPostExecute");
		callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecute");
	}

}
