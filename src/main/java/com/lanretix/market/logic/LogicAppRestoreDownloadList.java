/*
 * Downloads the list of applications offered for re-fetch, using a TelegramAppRestoreDownloadList
 * request built from the caller's parameter. Each non-null XApplication in the response is
 * converted with ApplicationInfo.createFromXApplication and collected in response order. The list
 * and the server's total are then added to the same parameter object that came in, which is
 * returned and passed to callTaskEnd in onPostExecuteLogic.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramAppRestoreDownloadList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

public class LogicAppRestoreDownloadList extends LogicBase {

	/** パラメータキー */
	public static final String KEY_APPLICATION_LIST = "KEY_APPLICATION_LIST";
	/**
	 * Holds list.total exactly as the response gives it, kept apart from the application list
	 * itself.
	 */
	public static final String KEY_LOGIC_TOTAL = "KEY_LOGIC_TOTAL";

	/*
	 * パッケージ再取得画面からダウンロード通信 (非 Javadoc)
	 *
	 * @see com.lanretix.market.logic.LogicBase#doInBackgroundLogic(com.lanretix.market
	 * .logic.LogicParameter)
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {

		List<ApplicationInfo> aliInfoList = new Vector<ApplicationInfo>();

		// 通信作成
		TelegramAppRestoreDownloadList tgwk = new TelegramAppRestoreDownloadList(context, param);
		// 通信
		XRoot xRoot = telegramService.getXMLOverConnection(context, tgwk);

		List<XApplication> xapps = xRoot.applications.applications;
		for (int i = 0; i < xapps.size(); i++) {
			XApplication xapp = xapps.get(i);
			// Null entries are skipped, so the returned list can be shorter than the response
			// list.
			if (xapp != null) {
				ApplicationInfo aliInfo = ApplicationInfo
						.createFromXApplication(xapp);
				aliInfoList.add(aliInfo);
			}
		}

		// Writing into the incoming param means the request keys stay alongside the results in
		// what callTaskEnd receives.
		param.put(KEY_LOGIC_TOTAL, xRoot.list.total);

		param.put(KEY_APPLICATION_LIST, aliInfoList);

		return param;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.lanretix.market.logic.LogicBase#onPreExecuteLogic()
	 */
	@Override
	protected void onPreExecuteLogic() {
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * com.lanretix.market.logic.LogicBase#onPostExecuteLogic(com.lanretix.market.logic
	 * .LogicParameter)
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.lanretix.market.logic.LogicBase#onCancelledLogic()
	 */
	@Override
	protected void onCancelledLogic() {
	}

}
