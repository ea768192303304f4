/*
 * Requests the bu application list through its telegram and turns each returned XApplication into
 * an ApplicationInfo, stored under KEY_APP_LIST. doInBackgroundLogic performs the request and the
 * conversion, and onPostExecuteLogic passes the result to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramDeleteBuAppList;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XApplications;
import com.lanretix.market.xml.XRoot;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 卸アプリ一覧削除ロジック.
 * 
 */
public class LogicDeleteBuAppList extends LogicBase{
	public static final String KEY_APP_LIST = "KEY_APP_LIST";
	private static final String TAG_SELF = "LOGIC_DELETE_BU_APP_LIST";
	
	/**
	 * 処理中処理です。<br>
	 * テレグラムを使用して通信を行い、取得情報を返します。<br>
	 * 
	 * @param parameter パラメータ
	 * @return ロジックの結果
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter parameter)
			throws com.lanretix.market.exception.AppException {
		
		TelegramDeleteBuAppList telegram = new TelegramDeleteBuAppList(context, parameter);
		XRoot xml;
		
		try{
			xml = telegramService.getXMLOverConnection(context, telegram);
		}catch(TelegramException e){
			// HTTP 404 is treated as an empty list rather than an error. In this case KEY_APP_LIST
			// always holds an empty list, and every other TelegramException is rethrown.
			if(e.serverResultCode == HttpURLConnection.HTTP_NOT_FOUND){
				// 卸アプリに関しては、404の場合、エラーとはしない
				LogicParameter result = new LogicParameter();
				result.put(KEY_APP_LIST, new ArrayList<ApplicationInfo>());
				return result;
			}else{
				throw e;
			}
		}
		
		// A null response yields a null result, not an empty parameter.
		if(xml == null) return null;
		
		LogicParameter result = new LogicParameter();
		
		// parse
		List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
		XApplications xApplications;
		
		if(xml.applications != null && xml.applications.applications != null){
			xApplications = xml.applications;
		}else{
			// With no applications element the result carries no KEY_APP_LIST at all, unlike the
			// 404 case, so readers must handle the key being absent.
			return result;
		}
		
		// An empty application list also returns without setting KEY_APP_LIST.
		if(xApplications.applications.size() <= 0) return result;
		
		ApplicationInfo appInfo;
		XApplication xApp;
		
		// リストにする
		Iterator<?> iter = xApplications.applications.iterator();
		while(iter.hasNext()){
			// The raw iterator needs this cast, and input order is kept in appInfoList.
			xApp = (XApplication)iter.next();
			appInfo = ApplicationInfo.createFromXApplication(xApp);
			appInfoList.add(appInfo);
		}
		
		// The list is stored only when at least one application was converted.
		result.put(KEY_APP_LIST, appInfoList);
		return result;
	}

	/**
	 * 後処理です。<br>
	 * 取得結果を返します。<br>
	 * 
	 * @param result 処理中処理からの取得情報
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws com.lanretix.market.exception.AppException {
		callTaskEnd(result);
		KLog.funcOut(TAG_SELF, "onPostExecuteLogic");
	}

	/**
	 * 処理中断処理です。<br>
	 * 処理中断時、処理を終了します。<br>
	 */
	@Override
	protected void onCancelledLogic() {
	}
	
	/**
	 * 事前処理です。<br>
	 * 処理前に何もしません。<br>
	 */
	protected void onPreExecuteLogic(){
	}
}
