/*
 * Asks the server for version information through TelegramCheckVersion and copies the versionup
 * URL, version and display time into a result map. A missing response or versionup block gives an
 * empty map, and each field is added only when it is non-null. The map is also kept in the public
 * result field, which is replaced on every run.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramCheckVersion;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * 自動更新の処理
 */
public class LogicSelfUpdate extends LogicBase {
	/** ログ出力用Tag */
	private static final String TAG = "LogicSelfUpdate";
	/** 更新URL */
	public static final String KEY_VERSIONUP_URL = "KEY_VERSIONUP_URL";
	/** 更新バジェション */
	public static final String KEY_VERSIONUP_VERSION = "KEY_VERSIONUP_VERSION";
	/** 更新ポイント表示日時 */
	public static final String KEY_VERSIONUP_DT = "KEY_VERSIONUP_DT";

	/** 処理戻したい結果 */
	public LogicParameter result;

	@Override
	protected void onPreExecuteLogic() {
		KLog.funcIn(TAG, "onPreExecute");

		KLog.funcOut(TAG, "onPreExecute");
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		KLog.funcIn(TAG, "doInBackground",
				"LogicParameter", param);
		// The map is created before the request, so if the request throws, the field still holds
		// this empty map.
		result = new LogicParameter();

		TelegramCheckVersion checkVersion = new TelegramCheckVersion(context, param);
		XRoot xRoot = telegramService.getXMLOverConnection(
				context, checkVersion);
		// An empty map, not null, reaches onPostExecuteLogic when there is no update data.
		if (xRoot == null || xRoot.versionup == null) {
			KLog.funcOut(TAG, "doInBackground");
			return result;
		}

		if (xRoot.versionup.url != null) {
			result.put(KEY_VERSIONUP_URL, xRoot.versionup.url);
		}

		if (xRoot.versionup.version != null) {
			result.put(KEY_VERSIONUP_VERSION, xRoot.versionup.version);
		}

		if (xRoot.versionup.dt != null) {
			result.put(KEY_VERSIONUP_DT, xRoot.versionup.dt);
		}

		KLog.funcOut(TAG, "doInBackground");
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		KLog.funcIn(TAG, "onPostExecute");
		// The map received here is the same object held in the result field.
		callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecute");

	}

	@Override
	protected void onCancelledLogic() {
		KLog.funcIn(TAG, "onCancelledLogic");

		KLog.funcOut(TAG, "onCancelledLogic");

	}

}
