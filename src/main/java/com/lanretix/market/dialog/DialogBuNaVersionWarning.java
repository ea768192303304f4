/*
 * Tells the user the OS version is not supported, with a single OK button handled by this object.
 * OK reports DIALOG_URGE_NOTICE_OK. No negative button is set, so the cancel branch is reached
 * only for other button ids. Back-key cancels go through DialogBase.onCancel instead.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 対応OSバージョンのお知らせダイアログ
 *
 */
public class DialogBuNaVersionWarning extends DialogBase implements DialogInterface.OnClickListener {

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		dlg.setTitle(R.string.dlg_bu_not_available_version_title);
		dlg.setMessage(R.string.dlg_bu_not_available_version_message);
		dlg.setPositiveButton(R.string.dig_btn_ok, this);
	}

	@Override
	public void onClick(DialogInterface dlgInterface, int whichButton) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		default:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			break;
		}
	}
}
