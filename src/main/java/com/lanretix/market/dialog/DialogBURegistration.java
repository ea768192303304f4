/*
 * Configures the web-based registration dialog from DialogWebBase. setDialog builds the title from
 * a fixed prefix plus a resource string and adds both buttons with this object as listener.
 * Positive reports DIALOG_URGE_NOTICE_OK and negative reports DIALOG_URGE_CANCEL, both without
 * parameters.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * お得プログラムの登録ダイアログ表示用のクラス
 *
 */
public class DialogBURegistration extends DialogWebBase {

	@Override
	protected void setDialog(AlertDialog.Builder dlg) {
		dlg.setTitle("Ponta\u30d1\u30b9" + activity.getString(R.string.dialog_registration_title));
		dlg.setPositiveButton(R.string.dialog_bu_registration_positive_button, this);
		dlg.setNegativeButton(R.string.dialog_bu_registration_negetive_button, this);
	}

	@Override
	public void onClickPositive() {
		dialogEvent(DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
	}

	@Override
	public void onClickNegative() {
		dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
	}
}
