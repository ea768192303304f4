/*
 * Sends the user's app-log consent to the server and stores the flag the server returns. The
 * progress dialog is shown and dismissed only when the launch type is not DOWNLOAD. From the
 * reply, the consent flag and access time are returned to the caller. The flag is also set in
 * DataManager and written to the SaveData file when it has changed.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSetAppLogAgreemnt;
import com.lanretix.market.startup.LaunchType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XAppLogUser;
import com.lanretix.market.xml.XRoot;

/**
 *
 * アプリのログ送信同意
 *
 */
public class LogicSetAppLogAgreemnt extends LogicBase {

	private static final String TAG = "LOGIC_SET_APP_LOG_AGREEMNT";

	/** アプリの送信フラグ */
	public static final String KEY_APPLOG_FLG = "applog_flg";
	/** アクセス時間 */
	public static final String KEY_APPLOG_ACCESS_TIME = "access_time";

	@Override
	protected void onPreExecuteLogic() {
		// The same launch-type check in onPostExecuteLogic mirrors this one, so a dismissal is
		// only attempted when a dialog was shown here.
		if(!DataManager.getInstance().getLaunchType().equals(LaunchType.DOWNLOAD)){
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		TelegramSetAppLogAgreemnt telegram = new TelegramSetAppLogAgreemnt(context, input);
		XRoot root = telegramService.getXMLOverConnection(context, telegram);

		if (root == null || root.applog_user == null) {
			// A null reply, or one without the app log user, gives a null result and leaves the stored flags untouched.
			return null;
		}

		XAppLogUser xAppLogUser = root.applog_user;

		// The result is a new parameter holding only the two reply values, not the original input.
		TelegramSetAppLogAgreemnt.LogicParameterSetAppLogAgreemnt inputData = new TelegramSetAppLogAgreemnt.LogicParameterSetAppLogAgreemnt();

		inputData.put(LogicSetAppLogAgreemnt.KEY_APPLOG_FLG, xAppLogUser.applog_flg);
		inputData.put(LogicSetAppLogAgreemnt.KEY_APPLOG_ACCESS_TIME, xAppLogUser.access_time);

		//----设定取得到的内容-----------------------------------------------
		DataManager.getInstance().setAppLogFlag(xAppLogUser.applog_flg);

		SaveData saveData = SaveData.getInstance();
		// The file is rewritten only for a non-null flag that differs from the saved one. For
		// example, a saved "0" and a reply of "1" triggers a save, while a second reply of "1"
		// writes nothing. A null flag still reaches DataManager above but leaves the file alone.
		if (null != xAppLogUser.applog_flg
				&& !xAppLogUser.applog_flg.equals(saveData.applog_flag)) {
			saveData.applog_flag = xAppLogUser.applog_flg;
			SaveData.saveDatasToFile(context);
		}
		return inputData;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {

		if(!DataManager.getInstance().getLaunchType().equals(LaunchType.DOWNLOAD)){
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
		callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecuteLogic");
	}

	@Override
	protected void onCancelledLogic() {
	}

}
