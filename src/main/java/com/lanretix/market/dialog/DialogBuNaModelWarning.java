/*
 * Tells the user the device model is not supported, with a single OK button handled by this
 * object. OK reports DIALOG_URGE_CANCEL without parameters, and onClick ignores other button ids.
 * Cancelling goes through DialogBase.onCancel, which also reports a cancel.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 対応機種のお知らせダイアログ
 *
 */
public class DialogBuNaModelWarning extends DialogBase implements DialogInterface.OnClickListener {

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		dlg.setTitle(R.string.dlg_bu_not_available_model_title);
		dlg.setMessage(R.string.dlg_bu_not_available_model_message);
		dlg.setPositiveButton(R.string.dig_btn_ok, this);
	}

	@Override
	public void onClick(DialogInterface dlgInterface, int whichButton) {
		if(whichButton == DialogInterface.BUTTON_POSITIVE) {
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
		}
	}
}
