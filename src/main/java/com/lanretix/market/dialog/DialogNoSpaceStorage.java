/*
 * Shows a storage error with a single OK button whose listener reports DIALOG_URGE_CONTINUE.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * ストレージ容量エラーダイアログ
 */
public class DialogNoSpaceStorage extends DialogBase {
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        builder.setTitle(R.string.dlg_title_no_space_storage);
        builder.setMessage(R.string.dlg_message_no_space_storage);
        builder.setPositiveButton(R.string.dig_btn_ok, mOnClickListener);
    }

    /**
     * ボタン押下時のリスナー
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        // Button values other than positive send no event. Only the positive button is added in
        // showingDialog.
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            //「OK」ボタン選択時の処理。
            if (DialogInterface.BUTTON_POSITIVE == whichButton) {
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
            }

        }
    };
}
