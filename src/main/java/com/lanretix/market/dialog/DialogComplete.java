/*
 * Shows a one-button completion dialog. Title, message and button text come from the parameter
 * when supplied, and from string resources otherwise. Pressing the button or cancelling both
 * dismiss the dialog and report finish with a null parameter.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogComplete extends DialogBase implements DialogInterface.OnClickListener {

    /**
     * Each setter ignores null, so an omitted value keeps the resource default in showingDialog.
     */
    public static class DialogParameterForComplete extends DialogParameter {

        /**
         * Private, but the enclosing dialog class can still read it because the parameter class is
         * nested.
         */
        private static final String KEY_TITLE = "KEY_DIALOG_TITLE";
        public void setTitle(String title) {
            if(title != null){ put(KEY_TITLE, title); }
        }
        private static final String KEY_MESSAGE = "KEY_DIALOG_MESSAGE";
        public void setMessage(String message) {
            if(message != null){ put(KEY_MESSAGE, message); }
        }

        private static final String KEY_POSITIVE_BUTTON = "KEY_DIALOG_POSITIVE_BUTTON";
        public void setPositiveButtonText(String message) {
            if(message != null){ put(KEY_POSITIVE_BUTTON, message); }
        }
    }

    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {

        // param must not be null, since get is called on it directly. Values are cast to String,
        // so other stored types would fail here.
        String title = (String)param.get(DialogParameterForComplete.KEY_TITLE);
        if (title != null) {
            ad.setTitle(title);
        }
        else {
            ad.setTitle(activity.getString(R.string.dig_title_complete));
        }

        Object message = (String)param.get(DialogParameterForComplete.KEY_MESSAGE);
        if (message != null) {
            ad.setMessage(message.toString());
        }
        else {
            ad.setMessage(activity.getString(R.string.dig_message_complete));
        }

        // The message variable is reused for the button label. With no label set, the button falls
        // back to the OK text.
        message = (String)param.get(DialogParameterForComplete.KEY_POSITIVE_BUTTON);
        ad.setPositiveButton(message != null ? message.toString():activity.getString(R.string.dig_btn_ok), this);
    }

    @Override
    public void onClick(DialogInterface dialogInf, int which) {
        dialogInf.dismiss();

        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_FINISH, null);
    }

    @Override
    public void onCancel(DialogInterface dialogInf) {
        // Cancel is routed through the button handler, so back-press also dismisses and reports
        // finish.
        onClick(dialogInf, DialogInterface.BUTTON1);
    }

}
