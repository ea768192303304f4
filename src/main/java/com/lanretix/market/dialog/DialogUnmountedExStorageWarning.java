/*
 * Warns that external storage has been removed and, on OK, reports a continue event that carries
 * back the parameter the dialog was shown with.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * DialogUnmountedExStorageWarning.java<br>
 * 外部ストレージがデバイスから取り外されている場合の警告ダイアログ
 */
public class DialogUnmountedExStorageWarning extends DialogBase {
	
	@Override
	public void showingDialog(Activity activity, DialogParameter param,AlertDialog.Builder builder) {
		// Stored first because the OK listener later reads it through the outer instance.
		this.param = param;
		
		// キャンセル不可
		builder.setCancelable(false);
		
		// タイトル
		builder.setTitle(R.string.dlg_unmounted_ex_storage_warning_title);
		
		// メッセージ
		builder.setMessage(R.string.dlg_unmounted_ex_storage_warning_message);
		
		// OKボタン
		builder.setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the stored parameter so the handler gets the caller's data back.
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, DialogUnmountedExStorageWarning.this.param);
			}
		});
	}
}
