/*
 * Sends the TelegramCancelContBu request in the background while a send-progress dialog is shown,
 * and returns the server result code in a new LogicParameter. onPreExecuteLogic opens the dialog
 * through DialogALMLManager when it has an activity, else through DialogManager.
 * onPostExecuteLogic closes it by the same check before calling callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramCancelContBu;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

public class LogicCancelContBu extends LogicBase{
	/** クラスを識別するID */
	private static final String TAG_SELF = "LOGIC_CANCEL_CONT_BU";

	/**
	 * "transaction_id" and "password_info" are the same strings as LogicBuyItem's
	 * DL_TRANSACTION_ID and the key it stores password info under.
	 */
	public final static String KEY_BU_TRANSACTION_ID	= "transaction_id";
	public final static String KEY_BU_CANCEL_CODE		= "code";
	public final static String KEY_BU_PASSWORD_INFO		= "password_info";

	@Override
	protected void onPreExecuteLogic() {
		DialogALMLManager dbm = DialogALMLManager.getInstance();
		if (dbm.hasActivity()) {
			dbm.showDialog(DialogType.SEND_PROGRESS, null, null);
		}
		else {
			DialogManager.getInstance().showDialog(
					DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter pParam) throws AppException {

		TelegramCancelContBu bean = new TelegramCancelContBu(context, pParam);

		LogicParameter dParam = new LogicParameter();
		try {
			XRoot root = telegramService.getXMLOverConnection(context, bean);
			if (root == null) {
				// A null root returns null, which onPostExecuteLogic passes to callTaskEnd instead
				// of a parameter.
				return null;
			}
			dParam.setResultCode(root.result.code);
		} catch (TelegramException pTe) {

			// A TelegramException with server code 520 becomes the result code; any other code is
			// rethrown unchanged.
			if (pTe.serverResultCode == 520) {
				// 520エラーは例外にせず結果コードとして返す
				dParam.setResultCode(pTe.serverResultCode);
			} else {
				throw pTe;
			}
		}

		return dParam;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter lParam)
			throws AppException {
		final DialogALMLManager dbm = DialogALMLManager.getInstance();
		if (dbm.hasActivity()) {
			dbm.finished(DialogType.SEND_PROGRESS);
		}
		else {
			DialogManager.getInstance()
					.finished(DialogType.SEND_PROGRESS);
		}
		callTaskEnd(lParam);

		KLog.funcOut(TAG_SELF, "onPostExecuteLogic");
	}

	@Override
	protected void onCancelledLogic() {
	}

}
