/*
 * Variant of LogicCheckBuAppList that sends TelegramCheckBuAppListSingle. It keeps the same 566
 * handling and referer_id pass-through, and it inherits the parent's post-execute behaviour.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramCheckBuAppListSingle;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

public class LogicCheckBuAppListSingle extends LogicCheckBuAppList {
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		TelegramCheckBuAppListSingle telegram = new TelegramCheckBuAppListSingle(context, param);
		
		XRoot xml = null;
		LogicParameter resultParam = new LogicParameter();
		try {
			xml = telegramService.getXMLOverConnection(context, telegram);
		} catch (AppException e) {
			// Server result code 566 returns a parameter that carries only that code; every other
			// failure is rethrown.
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
		
		if (xml == null) {
			return null;
		}
		
		ApplicationInfo info = null;
		List<ApplicationInfo> applicationList = new ArrayList<ApplicationInfo>();
		// Accepts exactly one application. With zero, or with two or more, KEY_APPLICATION_LIST is
		// not set at all, so callers see no list rather than a partial one.
		if (xml.applications != null && xml.applications.applications != null && xml.applications.applications.size() == 1) {
			info = ApplicationInfo.createFromXApplication(xml.applications.applications.get(0));
			applicationList.add(info);
			resultParam.put(KEY_APPLICATION_LIST, applicationList);
		}
		// A non-empty referer_id from the input is copied into the result unchanged.
		String referrer = (String)param.get("referer_id");
		if(!TextUtils.isEmpty(referrer)){
			resultParam.put("referer_id",referrer);
		}
		return resultParam;
	}
}
