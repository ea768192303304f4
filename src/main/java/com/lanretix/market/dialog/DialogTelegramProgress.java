/*
 * Shows the communication progress layout as the sole dialog content, with no buttons and no
 * parameters read.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanretix.market.R;

/**
 * DialogTelegramProgress.java<br>
 * 通信中に表示されるプログレスダイアログ
 */
public class DialogTelegramProgress extends DialogBase {
	
	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param,AlertDialog.Builder builder) {
		
		// Unlike the communicating dialog, this class leaves back-key handling to the base class.
		builder.setView(activity.getLayoutInflater().inflate(R.layout.telegram_progress, null) );
	}	// showingDialog
}
