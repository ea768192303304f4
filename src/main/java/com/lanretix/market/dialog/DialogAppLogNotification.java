/*
 * Yes/no dialog about app log notification, built on DialogWebBase. setDialog adds the title and
 * buttons, and onCreateDialog hooks key events and enables both buttons. The positive button, the
 * negative button and cancelling are reported as YES, NO and FINISH, each with no parameter.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * アプリログ通知ダイアログ
 *
 */
public class DialogAppLogNotification extends DialogWebBase {

    @Override
    protected void setDialog(android.app.AlertDialog.Builder dialog) {
        dialog.setTitle(R.string.dlg_title_app_log_notification);
        dialog.setPositiveButton(R.string.dlg_app_log_yes, this);
        dialog.setNegativeButton(R.string.dlg_app_log_no, this);
    }

    @Override
    protected void onCreateDialog(AlertDialog dlg) {
        // The buttons exist only once the dialog is created, so they are looked up here instead of
        // in setDialog, and each one is null-checked.
        if (dlg != null) {
            // キーイベントを拾うように設定
            dlg.setOnKeyListener(this);
            // ボタンを有効化
            positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setEnabled(true);
            }
            negativeButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onClickNegative() {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NO, null);
    }

    @Override
    public void onClickPositive() {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_YES, null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog is reported as FINISH, distinct from a NO answer.
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
    }
}
