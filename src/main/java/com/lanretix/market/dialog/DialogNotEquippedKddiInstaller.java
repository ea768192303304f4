/*
 * Shows an installation error with a single OK button whose listener reports DIALOG_URGE_FINISH.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * auマーケットインストーラー未搭載エラーダイアログ
 */
public class DialogNotEquippedKddiInstaller extends DialogBase {
    @Override
    public void showingDialog(final Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        builder.setTitle(R.string.dig_title_install_err);
        builder.setMessage(R.string.insmn_error_installer_not_equipped);
        builder.setPositiveButton(R.string.dig_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The handler ignores whichButton and reports FINISH for any click it receives.
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
            }
        });
    }
}
