/*
 * Warns that the data saver feature is on. The settings button reports CONTINUE and close reports
 * CANCEL through dialogEvent; the caller decides what each outcome does.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/*
 * データセーバー機能が有効時の警告メッセージ画面を表示するクラス
 */
public class DialogDataSaverEnable extends DialogBase implements DialogInterface.OnClickListener {

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        ad.setTitle(activity.getString(R.string.dlg_title_data_saver_enable));
        ad.setMessage(activity.getString(R.string.dlg_message_data_saver_enable));
        ad.setPositiveButton(activity.getString(R.string.dig_btn_data_saver_setting), this);
        ad.setNegativeButton(activity.getString(R.string.dig_btn_data_saver_close), this);
    }

    @Override
    public void onClick(DialogInterface dialogInf, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
            // Neutral and any other value also report CANCEL, so only the positive button
            // continues.
            default:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
        }
    }
}
