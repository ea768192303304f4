/*
 * Builds a yes/no confirmation shown when profile retrieval succeeds. It supplies its own title
 * and message and leaves building the alert to DialogYesNoMessage.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;

import com.lanretix.market.R;

/**
 * プロファイル取得成功時の確認ダイアログクラス<br>
 *
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   なし<br>
 * output>
 *   なし<br>
 */
public class DialogGetEzNumber extends DialogYesNoMessage {

	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogYesNoMessage#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param,
			Builder builder) {
		// A fresh parameter is built here, so the caller's param is not passed on; the parent
		// dialog builds the alert from this one instead.
		DialogParameterForYesNoMessage	dpfyn = new DialogParameterForYesNoMessage();
		String	title;
		String	message;

		title = activity.getString(R.string.dig_title_get_eznumber);
		message = activity.getString(R.string.dig_message_get_eznumber);

		dpfyn.setTitle(title);
		dpfyn.setMessage(message);

		super.showingDialog(activity, dpfyn, builder);
	}
}
