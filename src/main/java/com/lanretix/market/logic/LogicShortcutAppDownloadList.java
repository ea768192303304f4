/*
 * Fetches the recommended, previously used apps for the launcher shortcut screen and converts them
 * for display. Each application in the reply becomes an ApplicationInfo. The converted list and
 * the server's total count are added to the input, which is then returned.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramShortcutAppDownloadList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * KDDIかんたんダウンロード起動ランチャーショートカット画面　おすすめアプリ（過去アプリ）取得
 *
 */
public class LogicShortcutAppDownloadList extends LogicBase {

	/** アプリリスト */
	public static final String KEY_APPLICATION_LIST = "KEY_APPLICATION_LIST";
	public static final String KEY_LOGIC_TOTAL = "KEY_LOGIC_TOTAL";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {

		List<ApplicationInfo> infoItems = new Vector<ApplicationInfo>();
		TelegramShortcutAppDownloadList telegram = new TelegramShortcutAppDownloadList(context, input);
		XRoot root = telegramService.getXMLOverConnection(context, telegram);

		// 取得データをセット
		List<XApplication> applications = root.applications.applications;
		// Null entries are skipped, so for a reply of three entries with one null, the list holds
		// two items.
		for (int i = 0; i < applications.size(); i++) {
			XApplication xApp = applications.get(i);
			if (xApp != null) {
				ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(xApp);
				infoItems.add(appInfo);
			}
		}

		// The total comes from the reply's list block, so it can differ from the size of the
		// converted list when entries were skipped.
		input.put(KEY_LOGIC_TOTAL, root.list.total);
		input.put(KEY_APPLICATION_LIST, infoItems);

		return input;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
