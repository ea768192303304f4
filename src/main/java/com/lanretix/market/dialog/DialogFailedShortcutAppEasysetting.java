/*
 * Shows a caution alert for when the app-screen-shortcut-only easy setting cannot reach the
 * settings screen. Its single OK button reports a finish urge with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * アプリ画面ショートカットのみの
 * かんたん設定操作で設定画面へ移動できなくなった場合、メッセージ表示ダイアログ
 *
 */
public class DialogFailedShortcutAppEasysetting extends DialogBase
		implements OnClickListener {

	@Override
	public void showingDialog(
			Activity activity,
			DialogParameter param,
			Builder builder) {
		
		builder.setTitle(R.string.dlg_title_caution);
		builder.setMessage(R.string.dlg_failed_easy_shortcut_app_setting_message);
		builder.setPositiveButton(R.string.dig_btn_ok,this);
	}
	
	public void onClick(DialogInterface dlgInterface, int which) {
		// Only the positive button reports; any other which value is ignored.
		if(which == DialogInterface.BUTTON1){
			dialogEvent(DIALOG_URGE.DIALOG_URGE_FINISH, null);
		}
	}

}
