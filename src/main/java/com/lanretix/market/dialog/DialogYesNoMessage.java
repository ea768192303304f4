/*
 * Shows a two-button dialog whose title, message and button labels come from a
 * DialogParameterForYesNoMessage. Missing labels fall back to the app's yes and no strings. The
 * positive button reports CONTINUE and the negative one CANCEL, both with a null parameter. The
 * nested parameter class fills the keys that showingDialog reads.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * ダイアログの共通処理.(AlertDialogをActivity環境で起動するためのFW)
 * ・ＹＥＳ
 * ・ＮＯ
 * ・もどる
 * だけを登録できるダイアログ
 */
public class DialogYesNoMessage extends DialogBase implements DialogInterface.OnClickListener {

    /** 表示するタイトル */
    private static final String KEY_TITLE = "title";
    /** 表示するメッセージ */
    private static final String KEY_MESSAGE = "message";
    /** はいボタンテキスト */
    private static final String KEY_YES_BUTTON = "yes";
    /** いいえボタンテキスト */
    private static final String KEY_NO_BUTTON = "no";

    /* (非 Javadoc)
     * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
     */
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        this.param = param;

        String title = (String) param.get(KEY_TITLE);
        String message = (String) param.get(KEY_MESSAGE);
        String buttonYes= (String) param.get(KEY_YES_BUTTON);
        String buttonNo = (String) param.get(KEY_NO_BUTTON);

        // Only the button labels have defaults; without a title, the builder's title is left as it
        // is.
        if (null == buttonYes) {
            buttonYes = activity.getString(R.string.dig_btn_yes);
        }
        if (null == buttonNo) {
            buttonNo = activity.getString(R.string.dig_btn_no);
        }

        if (null != title) {
            builder.setTitle(title);
        }
        if (null != message) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(buttonYes, this);
        builder.setNegativeButton(buttonNo, this);
        builder.setMessage(message);
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dlgInf, int which) {
        // Button values other than positive and negative send no event.
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
            break;
        case DialogInterface.BUTTON_POSITIVE:
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
            break;
        }
    }

    /**
     * パラメーター
     */
    public static class DialogParameterForYesNoMessage extends DialogParameter {

        /**
         * タイトルの設定<BR>
         * タイトルは隠すことができないため、nullをセットするとデフォルトに戻る
         * @param title タイトル
         */
        public void setTitle(String title) {
            // showingDialog sets a title only when the stored value is non-null.
            if (null == title) {
                remove(KEY_TITLE);
            }
            put(KEY_TITLE, title);
        }
        /**
         * 表示するメッセージをセットする
         * @param message メッセージ
         */
        public void setMessage(String message) {
            if (null == message) {
                remove("KEY_DIALOG_MESSAGE");
            }
            put(KEY_MESSAGE, message);
        }
        /**
         * 「はい」ボタン名の設定
         * @param button ボタン名
         */
        public void setYesButton(String button) {
            // A label set here replaces the default yes string; showingDialog uses the default
            // only when the stored label is null.
            if (null == button) {
                remove(KEY_YES_BUTTON);
            }
            put(KEY_YES_BUTTON, button);
        }
        /**
         * 「いいえ」ボタン名の設定
         * @param button ボタン名
         */
        public void setNoButton(String button) {
            // The same rule applies to the no label and its default string.
            if (null == button) {
                remove(KEY_NO_BUTTON);
            }
            put(KEY_NO_BUTTON, button);
        }
    }
}
