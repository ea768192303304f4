/*
 * Gives the shared web dialog base a title and a single OK button, and reports
 * DIALOG_URGE_NOTICE_OK when OK is pressed.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;

import com.lanretix.market.R;

/**
 * 利用時注意通知ダイアログ
 */
public class DialogNoticeForUse extends DialogWebBase {

    @Override
    protected void setDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.dlg_title_notice);
        builder.setPositiveButton(R.string.dig_btn_ok, this);
    }

    @Override
    public void onClickNegative() {
        // ネガティブボタンは表示しないため処理なし
    }

    @Override
    public void onClickPositive() {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
    }
}
