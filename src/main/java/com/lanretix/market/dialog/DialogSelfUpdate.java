/*
 * Shows a single-button notice that this app cannot update itself, and on OK closes the dialog and
 * reports a finish event.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * DialogSelfUpdate.java<br>
 * 自アプリケーションの更新不可の通知表示
 */
public class DialogSelfUpdate extends DialogBase implements DialogInterface.OnClickListener {
	
	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
		
		this.param = param;
		
		ad.setMessage(activity.getString(R.string.dig_message_self_version_up));
		ad.setTitle(activity.getString(R.string.dig_title_ip_error));
		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);
	}	// showingDialog

	@Override
	public void onClick(DialogInterface dialogInf, int which) {
		
		// The dialog is dismissed before the finish event is sent, so the handler runs after the
		// dismiss call.
		dialogInf.dismiss();
		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
	}	// onClick
}	// DialogSelfUpdate
