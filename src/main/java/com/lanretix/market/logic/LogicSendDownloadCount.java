/*
 * Sends download-count information without any dialog. The input keys listed below are passed
 * whole to TelegramSendDownloadCount, which is sent through telegramService. The reply is ignored,
 * and the input is returned unchanged to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSendDownloadCount;

/**
 * DL数情報
 *
 */
public class LogicSendDownloadCount extends LogicBase {

	/** auOne ID */
	public static final String KEY_SAVE_AUONEID = "KEY_SAVE_AUONEID";
	/** auOne PW */
	public static final String KEY_SAVE_AUONEPW = "KEY_SAVE_AUONEPW";
	/** 送り先 */
	public static final String KEY_SAVE_PROVIDE_TARGET = "KEY_SAVE_PROVIDE_TARGET";
	/** DL時間 */
	public static final String KEY_SAVE_TIME = "KEY_SAVE_TIME";
	/** 送り元のUrl のID */
	public static final String KEY_SAVE_REFERERID = "KEY_SAVE_REFERERID";
	/** 自分のアプリID */
	public static final String KEY_SAVE_APPID = "KEY_SAVE_APPID";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		// 送信
		TelegramSendDownloadCount telegram = new TelegramSendDownloadCount(context, input);
		// Nothing from the parsed reply is kept, so the caller cannot tell success from the result
		// parameter.
		telegramService.getXMLOverConnection(context, telegram);
		return input;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
