/*
 * Shows an error alert for exceeding the device registration limit. Its single OK button reports a
 * finish urge with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

public class DialogIdLimitOver extends DialogBase {
	
	@Override
	public void showingDialog(
			Activity activity,
			DialogParameter param,
			Builder builder) {
		
		builder.setTitle(R.string.dig_title_err);
		builder.setMessage(R.string.dig_id_limit_over_message);
		// The listener field is set up when the object is constructed, so it already exists when
		// this method runs.
		builder.setPositiveButton(R.string.dig_btn_ok, mOnClickListener);
	}
	
	/**
	 * 端末登録上限数超過ダイアログのOKボタン押下時のリスナー
	 */
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button reports finish; other which values are ignored.
			if (which == DialogInterface.BUTTON1) {
				dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
			}
		}
	};
}
