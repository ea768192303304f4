/*
 * Shows the yes/no confirmation for automatic app updates. It builds a fresh yes/no parameter with
 * a title and message from resources and hands it to the parent's showingDialog, ignoring the
 * incoming param. It then sets a cancel listener that reports DIALOG_URGE_CANCEL with no
 * parameters.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 「アプリの自動更新」の確認ダイアログ
 *
 */
public class DialogAutoUpdateConfirm extends DialogYesNoMessage {

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		DialogParameterForYesNoMessage pm = new DialogParameterForYesNoMessage();
		pm.setTitle(activity.getString(R.string.dlg_title_auto_update_setting));
		pm.setMessage(activity.getString(R.string.dig_message_auto_update_confirm));
		super.showingDialog(activity, pm, dlg);

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			}
		});

	}
}
