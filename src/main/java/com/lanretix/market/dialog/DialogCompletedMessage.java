/*
 * Shows a single-button notice whose title, message and button label come from the parameter, with
 * the button label falling back to OK. Pressing the button reports a notice-ok urge with no
 * parameter. The nested parameter class writes the same keys that showingDialog reads.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

public class DialogCompletedMessage extends DialogBase implements DialogInterface.OnClickListener{

    /**
     * These keys are shared by the nested parameter setters and showingDialog.
     */
    static private final String KEY_MESSAGE = "message";
    static private final String KEY_TITLE = "title";
    static private final String KEY_YES_BUTTON = "yes";
	
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        // Stored on the instance, though onClick here passes null rather than this parameter.
        this.param = param;

        String title = (String)param.get(KEY_TITLE);
        String message = (String)param.get(KEY_MESSAGE);
        String yesButton = (String)param.get(KEY_YES_BUTTON);
        if(yesButton == null){
            yesButton = activity.getString(R.string.dig_btn_ok);
        }

        // A missing title leaves the builder's title unset, not replaced by a default.
        if(title != null) ad.setTitle(title);
        if(message != null) ad.setMessage(message);
        ad.setPositiveButton(yesButton, this);


        ad.setMessage(message);
    }
    
    @Override
    public void onClick(DialogInterface dlgInf, int which) {
        // Only the positive button sends an event, since it is the only button this dialog adds.
        switch (which) {
        case DialogInterface.BUTTON1:
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
            break;
        }
    }

    /**
     * Each setter stores its value under the key showingDialog reads for that field. Passing null
     * stores null, which showingDialog treats as absent.
     */
    static public class DialogUnsubscriptionCompletedMessageParameter extends DialogParameter{
        public void setTitle(String message){
            if(message == null) remove(KEY_TITLE);
            put(KEY_TITLE, message);
        }
        public void setMessage(String message){
            if(message == null) remove("KEY_DIALOG_MESSAGE");
            put(KEY_MESSAGE, message);
        }
        public void setYesButton(String message){
            if(message == null) remove(KEY_YES_BUTTON);
            put(KEY_YES_BUTTON, message);
        }
    }

}
