/*
 * Warning dialog shown before an ID setting is changed, with a custom view that holds a
 * monthly-amount button. OK and Cancel dismiss the dialog and report CONTINUE or CANCEL. The
 * in-view button reports MASH_UP and leaves the dialog open.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.lanretix.market.R;

/**
 * au IDの設定を変更しようとした時に表示するダイアログ
 *
 */
public class DialogAuIdWarning extends DialogBase implements DialogInterface.OnClickListener {
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {

        // The layout is expected to contain the dig_btn_monthlyamount button looked up below.
        View view = activity.getLayoutInflater().inflate(R.layout.dlg_au_one_warning, null);
        ad.setTitle(R.string.dig_title_au_one_id_change_warning);
        ad.setMessage(R.string.dig_message_warning_id);
        ad.setView(view);
        // PositiveButton => OK  Negative => キャンセル
        ad.setPositiveButton(R.string.dig_btn_ok, this);
        ad.setNegativeButton(R.string.dig_btn_cancel, this);

        // 月額詳細ボタン押下時にイベントを通知する
        Button btn =  (Button) view.findViewById(R.id.dig_btn_monthlyamount);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after this event; only OK and Cancel dismiss it.
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP, null);
            }
        });
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        dlgInterface.dismiss();
        // Any other button code closes the dialog without sending an event.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, null);
                break;
            default:
                break;
        }
    }
}
