/*
 * Shows a single-button notice built from string resources, with this object as the button
 * listener.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * ログ取得キャンセル通知ダイアログ
 */
public class DialogLogCancelNotification extends DialogBase implements DialogInterface.OnClickListener {

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        builder.setTitle(R.string.dialog_log_cancel_title);
        builder.setMessage(R.string.dialog_log_cancel_message);
        builder.setPositiveButton(R.string.dialog_log_cancel_ok_button, this);
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        switch (which) {
            //「OK」ボタン
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_LACQUISITION_OK, null);
                break;
            // Any other button value reports DIALOG_URGE_CANCEL, since the switch has a default.
            // Only the positive button is added in showingDialog, and every click still produces
            // an event.
            default:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
        }
    }

}
