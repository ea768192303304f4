/*
 * Configures the web-based terms dialog with a title made of a fixed prefix plus a resource
 * string, and with no buttons. Cancelling reports DIALOG_URGE_FINISH instead of the usual cancel.
 * The positive and negative hooks do nothing.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 利用規約確認ダイアログ
 *
 */
public class DialogBuTermsCondition extends DialogWebBase {

	@Override
	protected void setDialog(AlertDialog.Builder dlg) {
		dlg.setTitle("Ponta\u30d1\u30b9" + activity.getString(R.string.dialog_term_condition_title));
	}

	@Override
	public void onCancel(DialogInterface dlgInterface) {
		dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
	}

	@Override
	public void onClickPositive() {
	}

	@Override
	public void onClickNegative() {
	}
}
