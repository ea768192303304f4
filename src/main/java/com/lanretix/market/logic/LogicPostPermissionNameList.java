/*
 * Fetches permission names for the applications given by the caller and returns them keyed by
 * application id, together with the caller's ApplicationInfo list. The request goes through
 * TelegramPostPermissionNameList. Each returned application that has permission names gets an
 * entry, and then every certified application gets an empty list, replacing any list the server
 * returned. KEY_NOTIFY_EXCEPTION decides whether a TelegramException is rethrown or turned into a
 * result carrying the server result code.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.NoParameterException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPostPermissionNameList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * パーミッション名一覧を取得するロジッククラスです
 * 
 *
 */
public class LogicPostPermissionNameList extends LogicBase {
	
	/** 処理実行時に引数で渡すパラメータKey：ApplicationInfo一覧*/
	public static final String KEY_APP_INFO_LIST 			= "KEY_APP_INFO_LIST";
	/** 処理実行時に引数で渡すパラメータKey：パーミッションリスト一覧*/
	public static final String KEY_PERMISSION_LISTS 		= "KEY_PERMISSION_LISTS";
	/** 処理実行時に引数で渡すパラメータKey：例外通知有無（未指定時は通知する）*/
	public static final String KEY_NOTIFY_EXCEPTION			= "KEY_NOTIFY_EXCEPTION";

	@Override
	protected void onCancelledLogic() {

	}

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		/* リターンパラメータ初期化 */
		LogicParameter result = new LogicParameter();
		
		HashMap<String, List<String>> permissionLists = new HashMap<String, List<String>>();
		
		// パラメータ取得
		Boolean isNotifyException = null;
		if (param != null && param.containsKey(KEY_NOTIFY_EXCEPTION)) {
			isNotifyException = (Boolean) param.get(KEY_NOTIFY_EXCEPTION);
			
			// The flag is removed before param is handed to the request.
			param.remove(KEY_NOTIFY_EXCEPTION);
		}
		
		TelegramPostPermissionNameList postAction = new TelegramPostPermissionNameList(context,param);
		XRoot xRoot = null;
		try {
			// A NoParameterException leaves xRoot null, so the result holds only the certified
			// applications' empty lists, with code 0.
			xRoot =  telegramService.getXMLOverConnection(context, postAction);
		} catch (NoParameterException e){
			
		} catch (TelegramException e) {
			// If the flag is absent or true, the exception is rethrown; only an explicit false
			// returns the app list with an empty permission map and e.serverResultCode.
			if (isNotifyException == null || isNotifyException) {
				throw e;
			}
			
			List<ApplicationInfo> appInfos = (List<ApplicationInfo>) param.get(KEY_APP_INFO_LIST);
			
			result.put(KEY_APP_INFO_LIST, appInfos);
			result.put(KEY_PERMISSION_LISTS, permissionLists);
			result.setResultCode(e.serverResultCode);
			
			return result;
		}
		
		if (xRoot != null) {
			List<XApplication> applications = xRoot.applications.applications;
			for (int i = 0; i < applications.size(); i++) {
				XApplication application = applications.get(i);
				// Applications whose permission_names is null get no entry.
				if (application != null && application.permissions.permission_names != null) {
					permissionLists.put(application.application_id, application.permissions.permission_names);
				}
			}
		}
		
		
		List<ApplicationInfo> infos = (List<ApplicationInfo>) param.get(KEY_APP_INFO_LIST);
		for (ApplicationInfo info : infos) {
			// The check ignores case, so "TRUE" also counts.
			if ("true".equalsIgnoreCase(info.getCertified())) {
				permissionLists.put(info.getApplicationId(), new ArrayList<String>());
			}
		}
		
		result.put(KEY_APP_INFO_LIST, infos);
		result.put(KEY_PERMISSION_LISTS, permissionLists);
		
		result.setResultCode(0);
		
        return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);

	}

}
