/*
 * Requests the data needed to open the secure-password web page, behind a progress dialog. The
 * input goes to TelegramStartSecPwConfirm. The artifact in the reply supplies the page URL, mode,
 * request URI and redirect URL, which are returned to the caller.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramStartSecPwConfirm;
import com.lanretix.market.xml.XRoot;

/**
 * セキュアパスワード確認処理
 * 
 */
public class LogicStartSecPwConfirm extends LogicBase {

	/** セキュアパスワードwebページへ */
	public static final String KEY_URL = "KEY_URL";
	/** セキュアパスワードにアクセスする際のモード(modify:変更,register:登録),SPVでタイトルを設定 */
	public static final String KEY_MODE = "KEY_MODE";
	/** タイトル Artatypeで定義されているradefineのname属性でタイトルを保持しているので日本語ではない */
	public static final String KEY_REQUEST_URI = "KEY_REQUEST_URI";
	/** auIDとの連携が完了した後にセキュアパスワード設定画面で使用するリダイレクトURL */
	public static final String KEY_REDIRECT_URL = "KEY_REDIRECT_URL";

	@Override
	protected void onPreExecuteLogic() {
		// DialogALMLManager shows the dialog when it has an activity; otherwise DialogManager
		// does.
		DialogALMLManager dalm = DialogALMLManager.getInstance();
		if(dalm.hasActivity()){
			dalm.showDialog(DialogType.SEND_PROGRESS, null, null);
		}else {
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {
		TelegramStartSecPwConfirm items = new TelegramStartSecPwConfirm(context, input);
		XRoot root = telegramService.getXMLOverConnection(context, items);
		LogicParameter lp = new LogicParameter();

		// Without an artifact in the reply, the result is an empty, non-null parameter, so callers
		// must treat each of the four keys as possibly missing.
		if ((root != null) && (root.artifact != null)) {
			lp.put(KEY_URL, root.artifact.url);
			lp.put(KEY_MODE, root.artifact.mode);
			lp.put(KEY_REQUEST_URI, root.artifact.request_uri);
			// The reply field redirect_uri is stored under KEY_REDIRECT_URL.
			lp.put(KEY_REDIRECT_URL, root.artifact.redirect_uri);
		}

		return lp;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		DialogALMLManager dalm = DialogALMLManager.getInstance();
		// Repeats the activity check so the dismissal goes through the manager that has an
		// activity at this point.
		if(dalm.hasActivity()){
			dalm.finished(DialogType.SEND_PROGRESS);
		}else {
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
		callTaskEnd(result);
	}

	@Override
	protected void onCancelledLogic() {
	}
}
