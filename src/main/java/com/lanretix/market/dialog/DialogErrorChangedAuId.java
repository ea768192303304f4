/*
 * Shows a fixed error dialog reporting that the AuId has changed. Its single OK button reports
 * DIALOG_URGE_FINISH so the caller can end the flow.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * AUIDが変わった場合に表示するダイアログ
 *
 */
public class DialogErrorChangedAuId extends DialogBase {

	/**
	 * Ignores which button was pressed and always sends DIALOG_URGE_FINISH with no parameter.
	 */
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
		}
	};

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {

		ad.setTitle(R.string.dlg_changed_auid_error_title);
		ad.setMessage(R.string.dig_changed_auid_error_messeage);
		ad.setPositiveButton(R.string.dig_btn_ok, mOnClickListener);
	}
}
