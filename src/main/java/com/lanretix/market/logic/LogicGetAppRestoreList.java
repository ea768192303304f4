/*
 * Fetches one page of the downloaded-apps list with TelegramGetAppRestoreList and converts each
 * application to ApplicationInfo. It returns the caller's own parameter with the page number, the
 * total and the list added.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetAppRestoreList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * DL完了アプリ取得処理
 */
public class LogicGetAppRestoreList extends LogicBase
{
	/** DL完了アプリ取得 - ページ取得キー */
	public static final String KEY_LOGIC_PAGE = "KEY_LOGIC_PAGE";
	/** DL完了アプリ取得 - 総数取得キー */
	public static final String KEY_LOGIC_TOTAL = "KEY_LOGIC_TOTAL";

	/** DL完了アプリ取得 - 出力値-アプリケーションの取得キー */
	public static final String KEY_APPLICATION_LIST = "KEY_APPLICATION_LIST";
	public static final String KEY_LOGIC_NUM = "KEY_LOGIC_NUM";
	
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(final LogicParameter parameter) throws AppException	{
		/** アプリケーションリスト */
		List<ApplicationInfo> list = new Vector<ApplicationInfo>();
		
	
		/***** TELEGRAM *****/
		TelegramGetAppRestoreList telegram = new TelegramGetAppRestoreList(context, parameter);
		/***** NETWORK *****/
		XRoot xmlRoot = telegramService.getXMLOverConnection(context, telegram);
		List<XApplication> applications = xmlRoot.applications.applications;

		// Null entries are skipped, so the list can be shorter than the reply; three entries with
		// one null give two items.
		for (int index = 0; index < applications.size(); index++) {
			XApplication application = applications.get(index);
			if (application != null) {
				ApplicationInfo item = ApplicationInfo.createFromXApplication(application);
				list.add(item);
			}
		}
	        
		// The input parameter is reused and returned, so the keys the caller put in stay next to
		// these three.
		parameter.put(KEY_LOGIC_PAGE, xmlRoot.list.page);
		parameter.put(KEY_LOGIC_TOTAL, xmlRoot.list.total);
		parameter.put(KEY_APPLICATION_LIST, list);
		return parameter;
	}
	
	@Override
	protected void onPostExecuteLogic(LogicParameter parameter) throws AppException
	{
		callTaskEnd(parameter);
	}

	@Override
	protected void onCancelledLogic()
	{
	}
}
