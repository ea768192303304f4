/*
 * Shows a license authentication error with a button that opens the app and a Cancel button. The
 * first reports a continue urge and Cancel reports a cancel urge. Neither report carries a
 * parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * ライセンス認証エラー時のダイアログ<br>
 * 
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   (なし)<br>
 * output>
 *   なし<br>
 */
public class DialogLicenseAuthError extends DialogBase
implements OnClickListener{

	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder builder){
		
		String title = activity.getString(R.string.dlg_title_license_auth_error);
		String message = activity.getString(R.string.dlg_license_auth_error_message);
		
		builder.setTitle(title);
		builder.setMessage(message);
		// The open-app button takes the positive slot, so it arrives in onClick as BUTTON1.
		builder.setPositiveButton(activity.getString(R.string.dlg_btn_open_atatch_app_license_auth_error), this);
		builder.setNegativeButton(activity.getString(R.string.dig_btn_cancel),this);
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dlgInf, int which) {
		// Positive (open app) reports continue and negative reports cancel; any other which value
		// sends nothing.
		switch(which){
		case DialogInterface.BUTTON1:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
			break;
		case DialogInterface.BUTTON2:
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			break;
		}
	}
}
