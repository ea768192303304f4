/*
 * Shows a communicating-in-progress layout with no buttons, and stops the back key from acting on
 * the dialog so the user cannot close it that way.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.lanretix.market.R;

/**
 * DialogTelegramCommunicating.java<br>
 * 通信中に表示されるダイアログ（戻るキーでは閉じない）
 */
public class DialogTelegramCommunicating extends DialogBase {
	
	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
		
		builder.setView(activity.getLayoutInflater().inflate(R.layout.telegram_communicating, null) );
	}	// showingDialog
	
	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		boolean ret ;
		
		// Returning true marks the back key as handled, so the dialog's default back handling does
		// not run; every other key goes to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ret = true;
			break;
		default:
			ret = super.onKey(dialog, keyCode, event);
		}

		return ret;
	}	// onKey
}
