/*
 * Shows a caution alert when easy setting cannot move to the settings location. Its single OK
 * button reports a finish urge with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * かんたん設定で利用する設定場所へ移動できなくなった場合のダイアログクラス
 *
 */
public class DialogFailedEasysetting extends DialogBase
implements OnClickListener {

	@Override
	public void showingDialog(
			Activity activity,
			DialogParameter param,
			Builder builder) {

		builder.setTitle(R.string.dlg_title_caution);
		builder.setMessage(R.string.dlg_failed_easy_setting_message);
		builder.setPositiveButton(R.string.dig_btn_ok,this);
	}

	public void onClick(DialogInterface dlgInterface, int which) {
		// OK is the only button, so only BUTTON1 is acted on; other which values send nothing.
		if(which == DialogInterface.BUTTON1){
			dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
		}
	}
}
