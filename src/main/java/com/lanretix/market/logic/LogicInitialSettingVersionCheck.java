/*
 * Requests version-up information and copies the five fields of the response's versionup block
 * into a new LogicParameter, one per KEY_ constant. The incoming parameter is used only to build
 * the request. callTaskEnd receives the new parameter.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramInitialSettingVersionCheck;
import com.lanretix.market.xml.XRoot;

/***
 * アプリ起動情報取得ロジック
 *
 */
public class LogicInitialSettingVersionCheck extends LogicBase {

	public final static String KEY_MUST = "KEY_MUST";
	public final static String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
	public final static String KEY_VERSION = "KEY_VERSION";
	public final static String KEY_URL = "KEY_URL";
	public final static String KEY_DT = "KEY_DT";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic( LogicParameter param ) throws AppException {

		// A fresh parameter is used, so no entries from the caller's param carry over into the
		// result.
		LogicParameter logicParameter = new LogicParameter();
		TelegramInitialSettingVersionCheck telegram = new TelegramInitialSettingVersionCheck(context, param);
		XRoot root = telegramService.getXMLOverConnection(context, telegram);
		logicParameter.put(KEY_MUST, root.versionup.must);
		logicParameter.put(KEY_APPLICATION_ID, root.versionup.application_id);
		logicParameter.put(KEY_VERSION, root.versionup.version);
		logicParameter.put(KEY_URL, root.versionup.url);
		logicParameter.put(KEY_DT, root.versionup.dt);
		return logicParameter;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic( LogicParameter logicParameter ) throws AppException {
		callTaskEnd(logicParameter);
	}

}
