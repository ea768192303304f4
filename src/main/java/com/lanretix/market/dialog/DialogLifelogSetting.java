/*
 * Builds a web-based confirmation dialog with a title and two buttons, and turns the user's choice
 * into a dialog event. The positive button sends YES, while the negative button and cancelling
 * both send NO.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogLifelogSetting extends DialogWebBase {
    @Override
    protected void setDialog(AlertDialog.Builder builder) {

        builder.setTitle(R.string.dlg_lifelog_setting_title);

        builder.setPositiveButton(R.string.dlg_lifelog_setting_positive_btn, this);
        builder.setNegativeButton(R.string.dlg_lifelog_setting_negative_btn, this);

    }

    /**
     * Runs once the AlertDialog exists, because getButton only returns buttons at that point. It
     * registers this object as the key listener and enables both buttons, storing them in fields
     * this class inherits.
     */
    @Override
    protected void onCreateDialog(AlertDialog dialog) {
        // ボタンの制御
        if (dialog != null) {
            dialog.setOnKeyListener(this);

            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setEnabled(true);
            }

            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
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

    /**
     * Cancelling is reported the same way as the negative button, so the callback only ever sees
     * YES or NO from this dialog.
     */
    @Override
    public void onCancel(DialogInterface dlgInterface) {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NO, null);
    }
}
