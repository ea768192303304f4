/*
 * Shows one of two layouts, depending on whether ProtectedDataManager reports that the safety box
 * is used for this Activity: a two-button authentication prompt or a one-button notice. The choice
 * is kept in mHasAst so the shared click listener knows which layout is showing. Every click adds
 * this dialog's class name to param before reporting the event.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.device.ProtectedDataManager;

/**
 * 端末のID未登録時のダイアログ
 */
public class DialogNoPcRelation extends DialogBase {

    /**
     * Written by showingDialog and read by the listener. It is reset to false first, so a reused
     * instance does not keep an earlier result.
     */
    private boolean mHasAst = false;

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
        mHasAst = false;
        if (ProtectedDataManager.getInstance().usesSafetyBox(activity)) {
            // ASTを使う場合
            mHasAst = true;
            builder.setTitle(R.string.dig_title_auone_id_setting_auth_error);
            builder.setMessage(R.string.dig_message_no_pc_relation_ast);
            builder.setPositiveButton(R.string.dig_btn_certification, mOnClickListener);
            builder.setNegativeButton(R.string.dig_btn_cancel, mOnClickListener);
        } else {
            // ASTを使わない場合
            builder.setTitle(R.string.dig_title_auone_id_setting);
            builder.setMessage(R.string.dig_message_no_pc_relation_not_ast);
            builder.setPositiveButton(R.string.dig_btn_ok, mOnClickListener);
        }
    }

    /**
     * ボタン押下時のリスナー
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {

            // param is the field this class inherits. It is created here when absent, so every
            // event from this dialog carries a parameter map.
            if (param == null) param = new DialogParameter();
            // The outer dialog's class name is what receivers get.
            param.put(DialogParameter.KEY_DIALOG_CLASS_NAME, DialogNoPcRelation.this.getClass().getName());

            // In the two-button layout, the positive button sends CONTINUE and anything else sends
            // CANCEL. In the one-button layout, the OK button also sends CANCEL.
            if (mHasAst) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //  「認証」ボタン選択時の処理。
                        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, param);
                        break;

                    default:
                        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
                        break;
                }
            } else {
                // 「OK」ボタン選択時の処理。
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
            }
        }
    };

}
