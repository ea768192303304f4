/*
 * Requests one application's details and stores the converted ApplicationInfo in the parameter
 * under KEY_APPLICATION_INFO. onPostExecuteLogic then passes the result to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramInitialAppContents;
import com.lanretix.market.xml.XRoot;

/***
 * アプリ詳細取得ロジック
 *
 */
public class LogicInitialAppContents extends LogicBase {

	private static final String TAG = LogicInitialAppContents.class.getSimpleName();

	public static final String KEY_APPLICATION_INFO = "KEY_APPLICATION_INFO";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic( LogicParameter param ) throws AppException {
		TelegramInitialAppContents telegram = new TelegramInitialAppContents(context, param);
		XRoot root = null;
		root = telegramService.getXMLOverConnection(context, telegram);
		// A null response makes the background step return null instead of the parameter, so
		// callTaskEnd receives null.
		if(root==null) {
			return null;
		}

		param.put(KEY_APPLICATION_INFO,  ApplicationInfo.createFromXApplication( root.application ) );
		return param;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic( LogicParameter logicParameter ) throws AppException {
		callTaskEnd(logicParameter);
	}
}
