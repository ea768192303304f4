/*
 * Sends the delete-account-uncomplete-lock request in the background, discards the response, and
 * reports an empty parameter to the screen once the request has completed.
 */
package com.lanretix.market.logic;

import com.lanretix.market.logic.telegram.TelegramDeleteAccountUnCompleteLock;

/**
 * アカウント削除未完了ロックロジック.
 * 
 */
public class LogicDeleteAccountUnCompleteLock extends LogicBase {

	/**
	 * 処理中処理です。<br>
	 * テレグラムを使用して通信を行います。<br>
	 * 
	 * @param parameter パラメータ
	 */
	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter parameter)
			throws com.lanretix.market.exception.AppException {
		
		TelegramDeleteAccountUnCompleteLock telegram = new TelegramDeleteAccountUnCompleteLock(context, parameter);
		// The parsed response is ignored; only the call completing without an exception matters
		// here.
		telegramService.getXMLOverConnection(context, telegram);
		// A fresh, empty parameter is returned because this logic has no data to report.
		return new LogicParameter();
	}

	/**
	 * 後処理です。<br>
	 * 画面へ処理完了を通知します。<br>
	 * 
	 * @param result 処理中処理からの通知
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws com.lanretix.market.exception.AppException {
		// The empty parameter is passed to callTaskEnd to signal completion.
		callTaskEnd(result);
	}

	/**
	 * 処理中断処理です。<br>
	 * 処理中断時、処理を終了します。<br>
	 */
	@Override
	protected void onCancelledLogic() {
	}
	
	protected void onPreExecuteLogic(){
	}
}
