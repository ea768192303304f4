/*
 * Posts the market authentication request through TelegramPostMarketAuth unless the static
 * TelegramService.needPostMarketAuth is false, and in both cases passes the caller's parameter
 * object unchanged to callTaskEnd. None of the public key constants is read in this class.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramPostMarketAuth;
import com.lanretix.market.logic.telegram.TelegramService;

/**
 * 認証処理ロジッククラスです。
 * (再)インストーラー、自動更新より認証処理及び、更新間隔を受け取ります。<br>
 *
 */
public class LogicPostMarketAuth extends LogicBase{

	/** （再）インストーラー及び自動更新に送信する更新間隔キー */
	public static final String KEY_UPDATE_INTERVAL = "KEY_UPDATE_INTERVAL";
	
	/** （再）インストーラー及び自動更新に送信するSYS_AUONE_IDキー */
	public static final String KEY_SYS_AUONE_ID = "KEY_SYS_AUONE_ID";

	/** 人気度更新処理関連ロジッククラス向け処理パラメータKey：マーケットデータ */
	public static final String KEY_MARKET = "KEY_MARKET";

	/** AUONEIDパラメータ名 */
	public static final String PARAM_AU_ONE_ID = "auoneid";
	
	/** AUONEトークンの保持*/
	public static final String KEY_AUONE_TOKEN = "KEY_AUONE_TOKEN";
	
	
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
		
		// 認証が不要な場合は何もしない
		if (!TelegramService.needPostMarketAuth) {
			// When the flag is false no request is made, and the caller sees the same result as
			// after a successful post.
			return param;
		}
		
		TelegramPostMarketAuth postAction = new TelegramPostMarketAuth(context, param);
		// The response is discarded; an AppException from the request propagates out of
		// doInBackgroundLogic.
		telegramService.getXMLOverConnection(context, postAction);
		
	
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result)
			throws AppException {
		
		callTaskEnd(result);
		
	}

	@Override
	protected void onCancelledLogic() {
	}
}
