/*
 * Shows a notice with one OK button that this object's onClick handles.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * 最新版のため、更新不可通知ダイアログ
 */
public class DialogNotUpdate extends DialogBase implements DialogInterface.OnClickListener {

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        builder.setTitle(R.string.dig_title_update);
        builder.setMessage(R.string.dig_message_not_update);
        builder.setPositiveButton(R.string.dig_btn_ok, this);
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        switch (which) {
            //「OK」ボタン
            case DialogInterface.BUTTON_POSITIVE:
                // OK reports CANCEL, not a confirmation event. Other button values send nothing,
                // because the switch has no default.
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
        }
    }
}
