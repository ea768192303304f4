/*
 * Sends the user's life-log consent to the server behind a progress dialog. The input goes to
 * TelegramSetLifeLogAgreemnt, the reply is ignored, and null is passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSetLifeLogAgreemnt;
import com.lanretix.market.util.KLog;

/**
 *
 * ライフログ送信同意
 * 
 */
public class LogicSetLifeLogAgreemnt extends LogicBase {

	private static final String TAG = "LOGIC_SET_LIFE_LOG_AGREEMNT";

	/** ライフログの送信フラグ */
	public static final String KEY_LIFELOG_FLG = "lifelog_flg";

	@Override
	protected void onPreExecuteLogic() {
		// DialogALMLManager shows the dialog when it has an activity; otherwise DialogManager
		// does.
		DialogALMLManager dialog = DialogALMLManager.getInstance();
		if(dialog.hasActivity()){
			dialog.showDialog(DialogType.SEND_PROGRESS, null, null);
		}else {
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		TelegramSetLifeLogAgreemnt telegram = new TelegramSetLifeLogAgreemnt(context, input);
		telegramService.getXMLOverConnection(context, telegram);
		// The caller gets null whether or not the server accepted the setting, since the reply is
		// not read.
		return null;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		DialogALMLManager dialog = DialogALMLManager.getInstance();
		// Uses the same activity check as onPreExecuteLogic, so the dismissal goes through the
		// manager that has an activity now.
		if(dialog.hasActivity()){
			dialog.finished(DialogType.SEND_PROGRESS);
		}else {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
		callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecuteLogic");
	}

	@Override
	protected void onCancelledLogic() {
	}
}
