/*
 * Gives the shared web dialog base a title plus OK and Cancel buttons, with this object as
 * listener. OK reports CONTINUE and Cancel reports CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;

import com.lanretix.market.R;

/**
 * バージョンアップ通知ダイアログ
 */
public class DialogNoticeForVersionUp extends DialogWebBase {

    @Override
    protected void setDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.dlg_title_notice_for_verup);
        builder.setPositiveButton(R.string.dig_btn_ok, this);
        builder.setNegativeButton(R.string.dig_btn_cancel, this);
    }

    @Override
    public void onClickPositive() {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
    }

    @Override
    public void onClickNegative() {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
    }

}
