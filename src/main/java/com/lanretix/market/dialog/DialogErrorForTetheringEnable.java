/*
 * Shows a system error alert about tethering with one OK button that reports a finish urge with no
 * parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

public class DialogErrorForTetheringEnable extends DialogBase {
	

	@Override
	public void showingDialog(final Activity activity,
			DialogParameter param,
			final Builder builder) {
		
		builder.setTitle(R.string.dig_title_system_err);
		builder.setMessage(R.string.dig_message_err_tethering);
		builder.setPositiveButton(R.string.dig_btn_ok, new OnClickListener() {
			
			// Reports finish for any which value, since this listener is attached only to the OK
			// button.
			public void onClick(DialogInterface dialog, int which){
				dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
			}
		});
	}
}
