/*
 * Shows a one-button alert saying the flow cannot continue, and reports an error urge with no
 * parameter when OK is pressed.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

public class DialogErrorForChangeAuoneId extends DialogBase
	implements OnClickListener {

	@Override
	public void showingDialog(
			Activity activity,
			DialogParameter param,
			Builder builder) {

		builder.setTitle(R.string.wallet_cannnot_continue_title);
		builder.setMessage(R.string.wallet_cannnot_continue_message);
		builder.setPositiveButton(R.string.dig_btn_ok,this);
	}

	public void onClick(DialogInterface dialog, int which) {
		// OK is the only button set, so any other which value sends nothing to the callback.
		if(which == DialogInterface.BUTTON1){
			dialogEvent(DIALOG_URGE.DIALOG_URGE_ERROR, null);
		}
	}

}
