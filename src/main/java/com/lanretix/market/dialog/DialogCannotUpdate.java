/*
 * Shows a one-button notice built from string resources. Pressing the button or cancelling both
 * dismiss the dialog and report a cancel urge with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogCannotUpdate extends DialogBase implements DialogInterface.OnClickListener{



	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {

		ad.setTitle(activity.getString(R.string.dig_title_cannot_update));
		ad.setMessage(activity.getString(R.string.dig_message_cannot_update));
		ad.setPositiveButton(activity.getString(R.string.dig_btn_ok), this);

	}

	@Override
	public void onClick(DialogInterface dialogInf, int which) {
		dialogInf.dismiss();

		dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
	}

	@Override
	public void onCancel(DialogInterface dialogInf) {
		// Cancel is routed through the button handler, so back-press and OK produce the same
		// dismiss and cancel event.
		onClick(dialogInf, DialogInterface.BUTTON1);
	}
}
