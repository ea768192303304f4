/*
 * Shows an input error alert with one return button. The title and message come from the parameter
 * when present and otherwise from default resources. A button press reports a none urge, while
 * cancelling the dialog reports a cancel urge. Neither report carries a parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 入力ミス用のダイアログ<br>
 *
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   なし<br>
 * output>
 *   なし<br>
 */
public class DialogInputMiss extends DialogBase
implements OnClickListener {

	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param, Builder ad) {
		// A null param uses both defaults; otherwise title and message fall back separately, so a
		// param with only a message still gets the default error title.
		if(param != null) {
			String title = (String)param.get("KEY_DIALOG_TITLE");
			if(title != null) {
				ad.setTitle(title);
			} else {
				ad.setTitle(activity.getString(R.string.dig_title_err));
			}
			String message = (String)param.get("KEY_DIALOG_MESSAGE");
			if(message != null) {
				ad.setMessage(message);
			} else {
				ad.setMessage(activity.getString(R.string.dig_message_err_input));
			}
		} else {
			ad.setTitle(activity.getString(R.string.dig_title_err));
			ad.setMessage(activity.getString(R.string.dig_message_err_input));
		}
		ad.setPositiveButton(activity.getString(R.string.dig_btn_return), this);
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialogInf, int which) {
        // Any button press, not only BUTTON1, dismisses the dialog and reports NONE.
        dialogInf.dismiss();
        dialogEvent(DIALOG_URGE.DIALOG_URGE_NONE, null);
	}

	@Override
	public void onCancel(DialogInterface dialogInf) {
        // Cancelling instead of pressing the button reports cancel, so callers can tell the two
        // cases apart.
        dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
	}
}
