/*
 * Shows the send-progress dialog, sends the cancel-account check request, and returns
 * cancel_account_flg from the response, then hides the dialog and ends the task. A server result
 * code of 566 becomes a result holding KEY_BU_NOT_REGISTERED set to true instead of an error, and
 * every other TelegramException is rethrown. The dialog goes through DialogALMLManager when it has
 * an activity and through DialogManager otherwise. The hide step makes that same choice again.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetCancelAccount;
import com.lanretix.market.xml.XRoot;

/**
 * @file	LogicGetCancelAccount.java
 * @brief	電文を送信しそのレスポンスからパラメータを受け取るLogicクラス。
 * <br>
 */
public class LogicGetCancelAccount extends LogicBase {
	
	// =============================================================== //
	// 定数
	// =============================================================== //
	/** パラメータキー：BU未契約フラグ */
	public static final String KEY_BU_NOT_REGISTERED = "KEY_BU_NOT_REGISTERED";
	
	/** パラメータキー：契約解除アカウントチェックフラグ */
	public static final String KEY_CANCEL_ACCOUNT_FLG = "KEY_CANCEL_ACCOUNT_FLG";
	
	// =============================================================== //
	// LogicBase
	// =============================================================== //
	
	/**
	 * 事前処理が存在する場合オーバーライドする
	 */
	@Override
	protected void onPreExecuteLogic() {
		// ----------------------------------------------------------------
		// ダイアログを表示
		// ----------------------------------------------------------------
		DialogALMLManager dialogManager =
				DialogALMLManager.getInstance();

		// Because hasActivity is checked again on hide, show and hide use the same manager only if
		// this state does not change between the two calls.
		if (dialogManager.hasActivity()) {
			dialogManager.showDialog(DialogType.SEND_PROGRESS, null,
					null);
		} else {
			DialogManager.getInstance()
					.showDialog(DialogType.SEND_PROGRESS,
							null, null);
		}
	}

	/**
	 * シングルスレッドで非同期処理を行う。
	 * 
	 * @param request
	 *            このロジックで用いるリクエストクラスを渡す
	 * @return 結果クラス
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter request)
			throws AppException {
		LogicParameter param = request;

		TelegramBase telegram = new TelegramGetCancelAccount(context, param);
		XRoot xroot = null;
		
		try {
			xroot = ((XRoot) telegramService.getXMLOverConnection(context, telegram));
		} catch(TelegramException e) {
			// サーバ結果コード566はBU未契約として扱う
			if(566 ==  e.serverResultCode){
				// This result holds only KEY_BU_NOT_REGISTERED and never KEY_CANCEL_ACCOUNT_FLG,
				// so callers need to check the not-registered key first.
				LogicParameter res = new LogicParameter();
				res.put(KEY_BU_NOT_REGISTERED, true);
				return res;
			}else {
				// Any other server code reaches the caller through the framework's error path.
				throw e;
			}
		}

		LogicParameter res = new LogicParameter();

		// A missing cancel_account element yields an empty result with neither key set.
		if(xroot != null && xroot.cancel_account != null) {
			res.put(KEY_CANCEL_ACCOUNT_FLG, xroot.cancel_account.cancel_account_flg);
		}

		return res;
	}

	/**
	 * 事後処理が存在する場合オーバーライドする
	 * 
	 * @param result
	 *            処理結果が含まれたパラメータクラス
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		// ----------------------------------------------------------------
		// ダイアログを非表示
		// ----------------------------------------------------------------
		DialogALMLManager dialogManager =
				DialogALMLManager.getInstance();

		// The dialog is hidden before the end is signalled, so callers resume with it already
		// closed.
		if (dialogManager.hasActivity()) {
			dialogManager.finished(DialogType.SEND_PROGRESS);
		} else {
			DialogManager.getInstance()
					.finished(DialogType.SEND_PROGRESS);
		}

		// ----------------------------------------------------------------
		// 処理終了通知
		// ----------------------------------------------------------------
		callTaskEnd(result);
	}

	/**
	 * キャンセルされた際に呼ばれる
	 */
	@Override
	protected void onCancelledLogic() {
	}
}
