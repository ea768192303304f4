/*
 * Fetches the BU contract status, returns its fields in a new parameter, and spreads them across
 * app state. That state covers DataManager flags, a local table of user access times, the log send
 * cycle, SaveData fields and grace-period dates. SaveData fields are saved only when they change:
 * through per-field methods while DataManager reports the startup setting flow, and through a full
 * file save otherwise. Grace dates go to DataManager during startup and to the KSF map otherwise.
 * A null response returns null and touches no state, while every other response stamps and saves
 * the BU auth time.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.log.LogUser;
import com.lanretix.market.log.LogUserTable;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetBuContractStatus;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.xml.XRoot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * @file   LogicGetBuContractStatus.java
 * @brief  BU契約ステータス取得ロジッククラス
 */
public class LogicGetBuContractStatus extends LogicBase {

	//デバッグ用タグ
	private static final String TAG = LogicGetBuContractStatus.class.getSimpleName();
	
	//キー定義
	public static final String KEY_BU_FLG                = "bu_flg";
	/**
	 * KEY_IS_PREMIUM holds a Boolean, while the other keys hold the response's values as they
	 * come.
	 */
	public static final String KEY_IS_PREMIUM      = "is_premium";
	public static final String KEY_LIFE_LOG_FLG          = "life_log_flg";
	public static final String KEY_APP_LOG_FLG           = "app_log_flg";
	public static final String KEY_BU_CONTRACT_DATE 		 = "bu_contract_date";
	public static final String KEY_BU_CANCEL_DATE 		 = "bu_cancel_date";
	public static final String KEY_ACCESS_TIME 			 = "access_time";
	public static final String KEY_IMPORTANT_INF_DISP_FLG = "important_inf_disp_flg";
	public static final String KEY_APP_LOG_DISP_FLG = "KEY_APP_LOG_DISP_FLG";

	// ////////////////////////////////////////////////
	// Logicフレームワーク
	// ////////////////////////////////////////////////
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {

		TelegramBase logic = new TelegramGetBuContractStatus(context,param);
		XRoot root = (XRoot) telegramService.getXMLOverConnection(context,logic);
		
		if(root == null) {			
			// Callers get null here rather than an empty parameter, and onPostExecuteLogic passes
			// that null on to callTaskEnd.
			return null;
		}
		
		LogicParameter res = new LogicParameter();

		// Both values are derived from the same raw bu_flg, and buFlg must be non-null because
		// equals is called on it further down.
		String buFlg     = getSaveBuStatus(root.bu_contract.bu_flg);
		boolean isPremium = getIsPremium(root.bu_contract.bu_flg);

		res.put(KEY_BU_FLG, buFlg);
		res.put(KEY_IS_PREMIUM, isPremium);
		res.put(KEY_LIFE_LOG_FLG, root.bu_contract.life_log_flg);
		res.put(KEY_APP_LOG_FLG, root.bu_contract.app_log_flg);
		res.put(KEY_BU_CONTRACT_DATE, root.bu_contract.bu_contract_date);
		res.put(KEY_BU_CANCEL_DATE, root.bu_contract.bu_cancel_date);
		res.put(KEY_ACCESS_TIME, root.bu_contract.access_time);
		res.put(KEY_IMPORTANT_INF_DISP_FLG, root.bu_contract.important_inf_disp_flg);
		res.put(KEY_APP_LOG_DISP_FLG, root.bu_contract.app_log_disp_flg);

		if(root != null && root.result != null){
			// The result code is copied only when the response carries a result element.
			res.setResultCode(root.result.code);
		}

		DataManager dm = DataManager.getInstance();
		
		//BUステータス等をまとめてDataManagerにセット
		dm.setBuFlag(buFlg);
		dm.setPremiumFlag(isPremium);

		dm.setAppLogFlag(root.bu_contract.app_log_flg);
		dm.setImportantInfDispFlg(root.bu_contract.important_inf_disp_flg);
		dm.setAppLogDispFlg(root.bu_contract.app_log_disp_flg);

		dm.setInterimRegistFlg(root.bu_contract.interim_regist_flg);
		dm.setBundleFlg(root.bu_contract.bundle_flg);

		//御預かりしたライフログ設定を保存
		dm.setLifelogSetting(root.bu_contract.life_log_flg);
		
		String accessTime = root.bu_contract.access_time;
	    //アクセスタイム関連のデータをローカルのデータベースに保持する
		//アクセスタイムが更新された場合は、ログの送信周期を更新する。
		LogUserTable table = new LogUserTable(context);
		boolean isLogCycleUpdate = false;
		// The user row is keyed by the au ID already held in DataManager, so that ID should be set
		// before this runs.
		LogUser user = table.getUser(dm.getAuOneId());
		// A new row is created only when the server sent an access time, and an existing row is
		// updated only when the time differs. Either change marks the log cycle for reset; for
		// example, a stored "10:00" and a received "11:00" set isLogCycleUpdate.
		if (user == null) {
			if (!TextUtils.isEmpty(accessTime)) {
				table.createUser(dm.getAuOneId(), accessTime);
				isLogCycleUpdate = true;
			}
		} else {
			// The stored access time must be non-null here, while a null accessTime from the
			// server simply counts as a change.
			if (!user.getAccessTime().equals(accessTime)) {
				user.setAccessTime(accessTime);
				table.update(user);
				isLogCycleUpdate = true;
			}
		}
		
		//任意のタイミングでアラームを設定するするかの有無を取得し、
		//フラグ次第でログ送信サイクルをリセットする。
		boolean settingAlarm = false; 
		// Only the BU-contract parameter subtype can switch the alarm off; any other parameter
		// type always allows the reset.
		if(param instanceof TelegramGetBuContractStatus.LogicParameterForBUContract){
			TelegramGetBuContractStatus.LogicParameterForBUContract buparam = (TelegramGetBuContractStatus.LogicParameterForBUContract)param;
			settingAlarm = buparam.isSettingAlarmForLog();
		}else {
			settingAlarm = true;  
		}
		if (settingAlarm == true && isLogCycleUpdate == true) {
			LogUtils.resetLogCycle(context, dm.getAuOneId());
		}
		
		SaveData sd = SaveData.getInstance();

		// If sd.bu_flag is still null, equals returns false, so the flag is saved on the first
		// run.
		if(!buFlg.equals(sd.bu_flag)){
			//フラグに変化があったときだけファイルに保存
			sd.bu_flag = buFlg;
			
			if(DataManager.getInstance().isStartupSetting()) {
				sd.saveBuFlag(this.context);
			} else {
				sd.saveDatasToFile(this.context);
			}
		}
		
		// This parses as (!isPremium)==sd.isPremium, which is true exactly when the two values
		// differ, so the flag is saved only on a change.
		if(!isPremium==sd.isPremium ){
			sd.isPremium = isPremium;
			if(DataManager.getInstance().isStartupSetting()) {
				sd.saveIsPremium(this.context);
			} else {
				sd.saveDatasToFile(this.context);
			}
		}

		sd = SaveData.getInstance();
		// A null app_log_flg from the server leaves the saved flag untouched.
		if(root.bu_contract.app_log_flg != null && !(root.bu_contract.app_log_flg.equals(sd.applog_flag))) {
			sd.applog_flag=root.bu_contract.app_log_flg;

			if(DataManager.getInstance().isStartupSetting()) {
				sd.saveAppLogFlag(context);
			} else {
				sd.saveDatasToFile(this.context);
			}
		}

		// Grace-period dates are handled only when the response has a passday_info section.
		if(root != null && root.passday_info !=null) {
			if(DataManager.getInstance().isStartupSetting()) {
				DataManager.getInstance().setPassdayStart(root.passday_info.passday_start);
				DataManager.getInstance().setPassdayEnd(root.passday_info.passday_end);
			} else {
				KSLUtil util = new KSLUtil(context);
				/* 猶予期間 */
				try {
					// KSF write errors are logged and dropped, so the method still returns its
					// result and stamps the auth time.
					util.writeToKsfHashMapSimple("KEY_PASSDAY_START",root.passday_info.passday_start);
					util.writeToKsfHashMapSimple("KEY_PASSDAY_END",root.passday_info.passday_end);

				} catch (FileNotFoundException e) {
					KLog.d(TAG, e.toString());
				} catch (OutOfMemoryError e) {
					KLog.d(TAG, e.toString());
				} catch (InsufficientStorageException e) {
					KLog.d(TAG, e.toString());
				} catch (IOException e) {
					KLog.d(TAG, e.toString());
				}
			}
		}
		//BU契約情報をかくにんしたときに日時も記録しておく
		sd.buAuthTime = LocationUtil.changeJapanTime(new Date());
		// This runs for every non-null response, whatever happened above, and records in Japan
		// time when the BU status was last confirmed.
		sd.saveBuAuthTime(context);

		return res;
	}

	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		callTaskEnd(result);
	}

}
