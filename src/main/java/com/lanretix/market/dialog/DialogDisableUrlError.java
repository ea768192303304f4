/*
 * Shows a fixed system-error message for a URL found to be invalid, with one close button that
 * reports FINISH through dialogEvent.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/*
 * URL無効化チェックにて無効URLと判断された場合に
 * エラーメッセージを表示するダイアログ
 */
public class DialogDisableUrlError extends DialogBase implements DialogInterface.OnClickListener {

    /**
     * ダイアログの表示処理
     */
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        String title = activity.getString(R.string.dig_title_system_err);
        String msg = activity.getString(R.string.dlg_disable_url_error_message);
        String btnOkTitle = activity.getString(R.string.dig_btn_close);

        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton(btnOkTitle, this);
    }

    @Override
    public void onClick(DialogInterface dlgInf, int which) {
        // The value of which is ignored, so any click reports FINISH, never CONTINUE or CANCEL.
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
    }
}
