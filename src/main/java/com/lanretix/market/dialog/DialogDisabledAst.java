/*
 * Shows a notice that AST is disabled, with one OK button. Pressing OK opens the AST settings
 * screen built by KPackageManager, if an activity was captured, and then reports
 * DIALOG_URGE_FINISH to the dialog callback.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanretix.market.R;
import com.lanretix.market.util.KPackageManager;

/**
 * ASTが無効になっていることを通知するダイアログ
 *
 */
public class DialogDisabledAst extends DialogBase implements
		DialogInterface.OnClickListener {

	/**
	 * Set in showingDialog and read in onClick. If it is still null, the settings screen is
	 * skipped and only the finish event is sent.
	 */
	private Activity mActivity = null;

	@Override
	public void showingDialog(Activity activity, DialogParameter param,
			AlertDialog.Builder ad) {
		mActivity = activity;
		ad.setTitle(R.string.dlg_ast_disabled_title);
		ad.setMessage(R.string.dlg_ast_disabled_message);
		ad.setPositiveButton(R.string.dig_btn_ok, this);
	}

	public void onClick(DialogInterface dlgInterface, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (mActivity != null) {
				Intent intent = KPackageManager.createAstSettingIntent();
				mActivity.startActivity(intent);
			}

			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
		}
	}
}
