/*
 * Sends a TelegramCheckBuAppList request in the background and converts the returned applications
 * into ApplicationInfo objects stored under KEY_APPLICATION_LIST. A server result code of 566
 * comes back as a result code instead of an exception, and a non-empty referer_id from the input
 * is passed through to the result. onPostExecuteLogic hands the result to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramCheckBuAppList;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * BU一覧のチェックを行うロジック
 */
public class LogicCheckBuAppList extends LogicBase {
	private static final String TAG_SELF = "LOGIC_CHECK_BU_APP_LIST";
	
	public static final String KEY_APPLICATION_LIST = "KEY_APPLICATION_LIST";
	public static final String KEY_APPLICATION_ID = "application_id";
	
	@Override
	public void initialize(Context context, LogicManager logicManager, LogicType type, LogicCallback listener) {
		super.initialize(context, logicManager, type, listener);
	}
	
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		TelegramCheckBuAppList telegram = new TelegramCheckBuAppList(context, param);
		
		XRoot xml = null;
		LogicParameter resultParam = new LogicParameter();
		try {
			xml = telegramService.getXMLOverConnection(context, telegram);
		} catch (AppException e) {
			// Only a TelegramException with server result code 566 is absorbed, and the returned
			// parameter then carries that code and no list. Any other code or exception type is
			// rethrown.
			if (e instanceof TelegramException) {
				TelegramException telegramException = (TelegramException) e;
				switch (telegramException.serverResultCode) {
				case 566:
					resultParam.setResultCode(telegramException.serverResultCode);
					return resultParam;
				}
			}
			throw e;
		}
			
		// A null response returns null instead of an empty parameter.
		if (xml == null) {
			return null;
		}
		
		List<ApplicationInfo> applicationList = new ArrayList<ApplicationInfo>();
		ApplicationInfo info = null;
		
		// The list is stored only when at least one application arrives; an empty or missing list
		// leaves KEY_APPLICATION_LIST absent rather than empty.
		if (xml.applications != null && xml.applications.applications != null && xml.applications.applications.size() > 0) {
			for (XApplication xApplication : xml.applications.applications) {
				info = ApplicationInfo.createFromXApplication(xApplication);
				applicationList.add(info);
			}
			resultParam.put(KEY_APPLICATION_LIST, applicationList);
		}
		String referrer = (String)param.get("referer_id");
		if(!TextUtils.isEmpty(referrer)){
			resultParam.put("referer_id",referrer);
		}
		return resultParam;
	}

	@Override
	protected void onPreExecuteLogic() {

	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);

		KLog.funcOut(TAG_SELF, "onPostExecuteLogic");
	}

	@Override
	protected void onCancelledLogic() {

	}

}
