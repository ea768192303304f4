/*
 * Shows an alert that the file being moved no longer exists, with a single return button. Pressing
 * it reports a cancel urge with no parameter. It shares its title resource with the download error
 * dialog.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 「移動させようとしていたファイルは存在しません」ダイアログ<br>
 *
 * 依存関係：なし<br>
 * データ：<br>
 * input>
 *   なし<br>
 * output>
 *   なし<br>
 */
public class DialogErrorForMove extends DialogBase
implements OnClickListener {

	/* (非 Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity,
			DialogParameter param,
			Builder builder) {
		builder.setTitle(R.string.dig_title_error_url);
		builder.setMessage(R.string.dig_message_error_move);
		// The return button is placed in the positive slot so that onClick sees it as BUTTON1.
		builder.setPositiveButton(R.string.dig_btn_return, this);
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public void onClick(DialogInterface dlgInterface, int which) {
		// Only the positive button reports; other which values leave the callback uncalled.
		if(which == DialogInterface.BUTTON1){
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
		}
	}
}
