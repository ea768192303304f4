/*
 * Sends a BU contract request, copies the response fields into a result parameter and persists the
 * returned flags. A progress dialog is shown before the request and dismissed afterwards through
 * whichever dialog manager has an activity. In the background step the flags go to DataManager,
 * the access time creates or updates a LogUserTable record for the current ID, and SaveData is
 * written only for values that changed. The result is then passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.log.LogUser;
import com.lanretix.market.log.LogUserTable;
import com.lanretix.market.logic.telegram.TelegramContractBu;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * BU契約を行うロジック
 */
public class LogicContractBu extends LogicBase {
	private static final String TAG_SELF = "LOGIC_CONTRACT_BU";
	
	public static final String KEY_BU_FLG = "bu_flg";
	public static final String KEY_APP_LOG_FLG = "app_log_flg";
	public static final String KEY_BU_TRANSACTION_ID = "transaction_id";
	public static final String KEY_BU_REGISTRATION_MODE = "mode";
	public static final String KEY_BU_ENTRY_ID = "bu_entry_id";
	public static final String KEY_BU_CONTRACT_CODE = "code";
	public static final String KEY_PASSWORD_INFO = "password_info";
	public static final String KEY_BU_AGREEMENT_TITLE = "title";
	public static final String KEY_BU_AGREEMENT_EXPLANATION = "explanation";
	public static final String KEY_BU_AGREEMENT_BODY = "body";
	public static final String KEY_REDIRECT_URL = "redirect_url";
	public static final String KEY_ACCESS_TIME = "access_time";
	
	@Override
	protected void onPreExecuteLogic() {
		// The progress dialog goes through DialogALMLManager when it has an activity and otherwise
		// through DialogManager. onPostExecuteLogic makes the same check to dismiss it, so both
		// methods must pick the same manager.
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if (manager.hasActivity()){
			manager.showDialog(DialogType.SEND_PROGRESS, null, null);
		} else {
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		TelegramContractBu telegram = new TelegramContractBu(context, param);
		// Connection exceptions are not caught here and propagate out of the method; a null
		// response returns null instead of a parameter.
		XRoot xml = telegramService.getXMLOverConnection(context, telegram);
			
		if (xml == null) {
			return null;
		}
		LogicParameter resultParam = new LogicParameter();
		
		resultParam.put(KEY_BU_CONTRACT_CODE, xml.result.code);
		resultParam.put(KEY_BU_FLG, xml.bu_contract.bu_flg);
		resultParam.put(KEY_APP_LOG_FLG, xml.bu_contract.app_log_flg);
		resultParam.put(KEY_ACCESS_TIME, xml.bu_contract.access_time);
		
		// Purchase fields, including the agreement text and the redirect URL, are added only when
		// the response has a purchase block.
		if (xml.purchase != null) {
			resultParam.put(KEY_BU_REGISTRATION_MODE, xml.purchase.mode);
			resultParam.put(KEY_BU_TRANSACTION_ID, xml.purchase.transaction_id);
			resultParam.put(KEY_BU_ENTRY_ID, xml.purchase.bu_entry_id);
			if (xml.purchase.agreement_contents != null) {
				resultParam.put(KEY_BU_AGREEMENT_TITLE, xml.purchase.agreement_contents.title);
				resultParam.put(KEY_BU_AGREEMENT_EXPLANATION, xml.purchase.agreement_contents.explanation);
				resultParam.put(KEY_BU_AGREEMENT_BODY, xml.purchase.agreement_contents.body);
			}
			resultParam.put(KEY_REDIRECT_URL, xml.purchase.redirect_url);
		}
		
		if (xml.password_info != null) {
			resultParam.put(KEY_PASSWORD_INFO, xml.password_info);
		}
		//BUフラグ保存
		//---------------------------------------
		DataManager manager = DataManager.getInstance();
		manager.setBuFlag(xml.bu_contract.bu_flg);
		manager.setAppLogFlag(xml.bu_contract.app_log_flg);
		String access_time = xml.bu_contract.access_time;
		
		// An empty access time skips the log-user step. Otherwise a missing user record is created
		// with that time, and an existing record is updated only when its stored time differs.
		if (!TextUtils.isEmpty(access_time)) {
			LogUserTable logUserTable = new LogUserTable(context);
			LogUser user = logUserTable.getUser(manager.getAuOneId());
			if (user == null) {
				//ユーザデータ作成
				logUserTable.createUser(manager.getAuOneId(), access_time);
			} else {
				if (!user.getAccessTime().equals(access_time)) {
					//ユーザデータ更新
					user.setAccessTime(access_time);
					logUserTable.update(user);
				}
			}
		}
		SaveData saveData = SaveData.getInstance();
		//AppLogFlg
		if (xml.bu_contract.app_log_flg != null) {
			if (!xml.bu_contract.app_log_flg.equals(saveData.applog_flag)) {
				saveData.applog_flag = xml.bu_contract.app_log_flg;
				SaveData.saveDatasToFile(context);
			}
		}
		//BuFlg
		if (!xml.bu_contract.bu_flg.equals(saveData.bu_flag)) {
			saveData.bu_flag = xml.bu_contract.bu_flg;
			if (DataManager.getInstance().isStartupSetting()) {
				SaveData.getInstance().saveBuFlag(context);
			} else {
				SaveData.saveDatasToFile(context);
			}
		}
		//IsPremium
		if (!saveData.isPremium) {
			saveData.isPremium = true;
			if (DataManager.getInstance().isStartupSetting()) {
				SaveData.getInstance().saveIsPremium(context);
			} else {
				SaveData.saveDatasToFile(context);
			}
		}
		//---------------------------------------
		return resultParam;
	}

	@Override
	protected void onCancelledLogic() {

	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if (manager.hasActivity()){
			manager.finished(DialogType.SEND_PROGRESS);
		} else {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}

		callTaskEnd(result);

		KLog.funcOut(TAG_SELF, "onPostExecuteLogic");
	}

}
