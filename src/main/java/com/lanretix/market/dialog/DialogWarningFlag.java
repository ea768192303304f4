/*
 * Shows a yes/no confirmation whose body is the warning text supplied in the parameter. It reports
 * CONTINUE for yes and CANCEL for no, with no parameter attached. Callers fill a
 * DialogParameterForWarningFlag before showing it.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * 警告フラグの確認ダイアログ
 */
public class DialogWarningFlag extends DialogBase implements DialogInterface.OnClickListener {

    /** 確認ダイアログに表示するメッセージ */
    public static final String DLG_WARNING_MESSAGE = "warning_message";

    /* (非 Javadoc)
     * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
     */
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        // The parameter is kept in the field inherited from DialogBase.
        this.param = param;
        //メッセージの取得
        String title = (String) param.get(DLG_WARNING_MESSAGE);

        builder.setTitle(activity.getString(R.string.dig_title_warning_flag)); //タイトル名の表示
        builder.setPositiveButton(activity.getString(R.string.dig_btn_yes), this);
        builder.setNegativeButton(activity.getString(R.string.dig_btn_no), this);
        // Although the local variable is named title, the value under DLG_WARNING_MESSAGE becomes
        // the dialog body; the title always comes from resources.
        builder.setMessage(title); //表示するメッセージの設定
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dlgInf, int which) {
        // Button values other than positive and negative send no event.
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE: //キャンセルボタンが押された時の処理
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
            break;
        case DialogInterface.BUTTON_POSITIVE: //OKボタンが押された時の処理
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
            break;
        }
    }

    /**
     * 警告フラグダイアログのパラメータ
     */
    public static class DialogParameterForWarningFlag extends DialogParameter {

        /** ダイアログに表示するメッセージを設定する.
         * @param msg メッセージ
         */
        public void setWarningMessage(String msg) {
            // A null message is ignored, so any message stored earlier stays in place.
            if (null != msg) {
                put(DLG_WARNING_MESSAGE, msg);
            }
        }
    }
}
