/*
 * Shows an alert for an environment where KSL cannot run, with a single OK button that reports a
 * finish urge with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * DialogKslUnavailable<br>
 *
 * 概要：<br>
 *      KSLが動作しない環境の場合表示するダイアログ<br>
 */
public class DialogKslUnavailable extends DialogBase
implements OnClickListener {

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity,
	 * com.lanretix.market.dialog.DialogParameter,
	 * android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param, Builder builder) {
		String title = activity.getString(R.string.dlg_ksl_unavailable_title);
		String message = activity.getString(R.string.dlg_ksl_unavailable_message);
		String ok = activity.getString(R.string.dig_btn_ok);
		builder.setTitle(title);
		builder.setMessage(message);

		// This object is the listener, so the press is handled in onClick below.
		builder.setPositiveButton(ok, this);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.
	 * content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dlgInf, int which) {
		// Reports finish for any which value, since OK is the only button.
		dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
	}

}
