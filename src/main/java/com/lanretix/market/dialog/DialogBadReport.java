/*
 * Asks the user to confirm a bad-behaviour report, with Yes and No buttons both routed to this
 * object's onClick. Yes reports DIALOG_URGE_CONTINUE. No, and any other button id, reports
 * DIALOG_URGE_CANCEL. Neither sends parameters, and the incoming param is never read.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 悪質報告の確認ダイアログ
 */
public class DialogBadReport extends DialogBase implements DialogInterface.OnClickListener {

	/** （NAME）ListenerのKEY */
	public static final String KEY_DIALOG_LISTNER = "KEY_DIALOG_LISTNER";

	@Override
	public void showingDialog(final Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		dlg.setTitle(R.string.badreport_title);
		dlg.setMessage(R.string.dig_message_confirm_badreport);
		dlg.setPositiveButton(R.string.dig_btn_yes, this);
		dlg.setNegativeButton(R.string.dig_btn_no, this);
	}

	@Override
	public void onClick(DialogInterface dlgInterface, int whichButton) {
		switch (whichButton) {

		case DialogInterface.BUTTON_POSITIVE:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
		// The negative case falls through to default, so any button other than Yes is treated as a
		// cancel.
		default:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			break;
		}
	}
}
