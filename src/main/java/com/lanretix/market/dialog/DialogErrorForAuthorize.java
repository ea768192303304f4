/*
 * Builds the OK/Cancel alert for a password-locked authentication failure from string resources.
 * Both buttons share one click handler. OK reports a finish urge and Cancel reports a cancel urge,
 * and each hands back the parameter the dialog was shown with.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 認証エラー用のダイアログ(パスワードロックの時だけ使う専用)<br>
 *
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   なし<br>
 * output>
 *   なし<br>
 */
public class DialogErrorForAuthorize extends DialogBase
implements OnClickListener {

	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder ad) {
        // Keeps the caller's parameter so onClick can pass the same object back with either
        // result.
        this.param = param;

		ad.setMessage(activity.getString(R.string.dlg_message_auth_error_password_lock));

		ad.setTitle(activity.getString(R.string.dlg_title_auth_error_password_lock));

		ad.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);
	}


	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dialogInf, int which) {
	    // Dismisses explicitly before reporting, so the dialog is already closed when the callback
	    // runs.
	    dialogInf.dismiss();
	    // BUTTON1 is the positive (OK) button; the negative Cancel button and any other which
	    // value fall to the else branch and report cancel.
	    if(DialogInterface.BUTTON1 == which){
	        dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, param);
	    }else{
	        dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
	    }
	}

}
