/*
 * Asks a yes/no close confirmation. Yes reports the mash-up urge and no reports cancel, and both
 * pass the parameter stored when the dialog was built.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogCloseConfirm extends  DialogBase implements DialogInterface.OnClickListener{


    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
    	// Kept so onClick can forward the caller's parameter with either answer.
    	this.param = param;
        String title = activity.getString(R.string.dig_title_close_confirm);
        String message = activity.getString(R.string.dig_message_close_confirm);

        ad.setTitle(title);
        ad.setPositiveButton(activity.getString(R.string.dig_btn_yes), this);
        ad.setNegativeButton(activity.getString(R.string.dig_btn_no), this);

        ad.setMessage(message);
    }

    @Override
    public void onClick(DialogInterface dlgInf, int which) {
        // Only the two known button codes send an event; any other code is ignored.
        switch (which) {
        case DialogInterface.BUTTON1:
        	dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP, param);
            break;
        case DialogInterface.BUTTON2:
        	dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
           break;
        }
    }

}
