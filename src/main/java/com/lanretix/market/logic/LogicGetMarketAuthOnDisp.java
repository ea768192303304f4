/*
 * Runs the same authentication as its parent, but shows a progress dialog before the request and
 * dismisses it afterwards. Both steps use the ALML dialog manager when it has an activity and the
 * general DialogManager otherwise.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;

/**
 * マーケット認証処理用ロジッククラス
 */
public class LogicGetMarketAuthOnDisp extends LogicGetMarketAuth {

	private static final String TAG = "LogicGetMarketAuthOnDisp";


	/**
	 * 処理の実行前にコールバック
	 */
	@Override
	protected void onPreExecuteLogic() {
		DialogALMLManager dialogAlml = DialogALMLManager.getInstance();
		// The same check decides where the dialog is dismissed, so show and dismiss go through the
		// same manager.
		if(dialogAlml.hasActivity()){
			dialogAlml.showDialog(DialogType.TELEGRAM_PROGRESS, null, null);
		}else{
			DialogManager.getInstance().showDialog(DialogType.TELEGRAM_PROGRESS, null, null);
		}
		super.onPreExecuteLogic();
	}

	/**
	 * 認証処理をおこないます
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)throws AppException {
		return super.doInBackgroundLogic(param);
	}

	/**
	 * 処理のキャンセル時のコールバック
	 */
	@Override
	protected void onCancelledLogic() {
		super.onCancelledLogic();
	}

	/**
	 * 処理の終了時にコールバック
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)throws AppException {
		KLog.funcIn(TAG, "onPostExecute");
		DialogALMLManager dialogAlml = DialogALMLManager.getInstance();
		if(dialogAlml.hasActivity()){
			dialogAlml.finished(DialogType.TELEGRAM_PROGRESS);
		}else{
			DialogManager.getInstance().finished(DialogType.TELEGRAM_PROGRESS);
		}
		// Calls callTaskEnd directly instead of the parent's onPostExecuteLogic, so the parent's
		// endProcess logging does not run here.
		super.callTaskEnd(result);
		KLog.funcOut(TAG, "onPostExecute");
	}

}
