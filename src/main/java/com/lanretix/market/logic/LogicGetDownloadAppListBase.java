/*
 * Base for logic that fetches an app list, where each subclass supplies only the request through
 * getTelegram. The background step sends the request and converts each application in the response
 * into an ApplicationInfo carrying its locally installed version code. It stores the list in the
 * caller's parameter under KEY_APP_LIST, and the post step hands that same parameter to
 * callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * @file LogicGetDownloadAppListBase.java
 * @brief アプリ一覧取得用ベースクラス<br>
 */
public abstract class LogicGetDownloadAppListBase extends LogicBase {

	// ================================================================
	/**
	 * アプリ一覧リスト
	 */
	public static final String KEY_APP_LIST = "KEY_APP_LIST";
	
	/**
	 * リファラ
	 */
	public static final String KEY_REFERER = "KEY_REFERER";

	// ================================================================
	//
	// ================================================================

	// -------------------------------------
	// implements LogicBase
	// -------------------------------------

	@Override
	protected void onPreExecuteLogic() {
	}
	
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		TelegramBase telegram = getTelegram(param);

		XRoot root = telegramService.getXMLOverConnection(context,
				telegram);

		KPackageManager packageManager = new KPackageManager(context);
		List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
		// Both root and its applications element are dereferenced with no null checks.
		List<XApplication> xapps = root.applications.applications;
		for (int i = 0; i < xapps.size(); i++) {
			XApplication xapp = xapps.get(i);
			// Null entries are skipped, so the result list can be shorter than the response.
			if (xapp != null) {
				ApplicationInfo appinfo = ApplicationInfo
						.createFromXApplication(xapp);
				// The local version code is looked up by package name, which lets callers compare
				// it with the server's version.
				appinfo.setLocalVersionCode(packageManager.getVersionCodeWithStub(appinfo.getPackageName()));
				list.add(appinfo);
			}
		}
		// The list is written into the input parameter, which is then returned, so the request
		// values stay alongside it.
		param.put(KEY_APP_LIST, list);

		return param;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}

	// -------------------------------------
	abstract TelegramBase getTelegram(LogicParameter param);
}
