/*
 * Runs the market authentication of LogicPostMarketAuth with a TELEGRAM_PROGRESS dialog on screen,
 * shown and closed through DialogALMLManager when it has an activity and through DialogManager
 * otherwise.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;

/**
 * 画面向けの認証処理です。
 */
public class LogicPostMarketAuthOnDisp extends LogicPostMarketAuth {

	
	@Override
	protected void onPreExecuteLogic() {
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if ( manager.hasActivity() ) {
			manager.showDialog(DialogType.TELEGRAM_PROGRESS, null, null);
		} else {
			DialogManager.getInstance().showDialog(DialogType.TELEGRAM_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException {
		super.doInBackgroundLogic(param);
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		// The activity check is made again here rather than remembered, so the dialog is closed
		// through whichever manager has an activity at this moment.
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if ( manager.hasActivity() ) {
			manager.finished(DialogType.TELEGRAM_PROGRESS);
		} else {
			DialogManager.getInstance().finished(DialogType.TELEGRAM_PROGRESS);
		}
		// The dialog is closed before the parent passes the result to callTaskEnd.
		super.onPostExecuteLogic(result);
	}

	@Override
	protected void onCancelledLogic() {
		// 中断させない
	}
	
	

}
