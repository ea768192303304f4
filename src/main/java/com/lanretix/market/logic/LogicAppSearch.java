/*
 * Runs an application search. The caller's parameter, after any "page" value is copied to
 * KEY_LOGIC_PAGE, builds a TelegramSearch request, and each non-null application in the response
 * becomes an ApplicationInfo. For each result, KPackageManager looks up the version code for its
 * package name, and that value is stored on the ApplicationInfo as its local version code. The
 * page, total and application list from the response are written back into the same parameter
 * object, which is returned and then passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSearch;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * アプリ検索ロジッククラス。
 */
public class LogicAppSearch extends LogicBase {

	public static final String KEY_LOGIC_APPLICATION = "KEY_LOGIC_APPLICATION";
	public static final String KEY_LOGIC_TOTAL = "KEY_LOGIC_TOTAL";
	private static final String TAG = "LogicAppSearch";
	public static final String KEY_LOGIC_PAGE = "KEY_LOGIC_PAGE";
	public static final String KEY_LOGIC_SORT = "KEY_LOGIC_SORT";
	public static final String KEY_LOGIC_KEYWORD = "KEY_LOGIC_KEYWORD";
	public static final String KEY_LOGIC_CATEGORYLIST = "KEY_LOGIC_CATEGORYLIST";
	public static final String KEY_LOGIC_BU_FLG = "KEY_LOGIC_BU_FLG";
	public static final String KEY_LOGIC_ORDER = "KEY_LOGIC_ORDER";
	public static final String KEY_LOGIC_PROVIDE_TARGET = "provide_target";

	/**
	 * アプリ検索処理
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter logicParam)
			throws AppException {
		KLog.funcIn(TAG, "doInBackgroundLogic");
		KPackageManager kpm = new KPackageManager(context);
		// "page" で渡されたページ番号を KEY_LOGIC_PAGE に移す
		String page_str = (String) logicParam.get("page");
		// Copying "page" before the request is built puts it in the parameter TelegramSearch
		// receives; a missing value leaves any existing KEY_LOGIC_PAGE as it was, and the cast
		// throws ClassCastException if "page" holds a non-String.
		if (page_str != null) {
			logicParam.put(KEY_LOGIC_PAGE, page_str);
		}
		// アプリ一覧画面通信の作成
		TelegramSearch tgwk = new TelegramSearch(context, logicParam);

		// 通信を行います。
		XRoot xroot = telegramService.getXMLOverConnection(context, tgwk);

		List<ApplicationInfo> resultList = new Vector<ApplicationInfo>();

		// XMLからアプリ情報を作成
		List<XApplication> xapps = xroot.applications.applications;
		for (int i = 0; i < xapps.size(); i++) {
			XApplication xapp = xapps.get(i);
			if (xapp != null) {
				ApplicationInfo appinfo = ApplicationInfo
						.createFromXApplication(xapp);

				// The lookup runs once per result, keyed by the package name taken from the XML.
				int versionCode = kpm.getVersionCodeWithStub(appinfo
						.getPackageName());
				appinfo.setLocalVersionCode(versionCode);
				resultList.add(appinfo);
			}
		}

		// KEY_LOGIC_PAGE is overwritten here with the page the server reports, replacing the value
		// copied from "page" earlier.
		logicParam.put(KEY_LOGIC_PAGE, xroot.list.page);
		logicParam.put(KEY_LOGIC_TOTAL, xroot.list.total);
		logicParam.put(KEY_LOGIC_APPLICATION, resultList);

		KLog.funcOut(TAG, "doInBackgroundLogic");
		return logicParam;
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
