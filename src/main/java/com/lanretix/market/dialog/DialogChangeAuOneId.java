/*
 * Builds a dialog for entering, or confirming, an ID and password. showingDialog picks an editable
 * or read-only layout, fills the fields from the parameter, and picks change or register wording
 * depending on whether a stored ID already exists. onCreateDialog works on the created dialog: it
 * swaps the positive button's listener so validate() can keep the dialog open, then writes the
 * typed values into param and reports continue. The negative button and cancel report cancel
 * instead. The two field views captured in showingDialog are shared state that the later button
 * handler and validate() read.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.util.ApiDifferencesUtil;

public class DialogChangeAuOneId extends DialogBase implements DialogInterface.OnClickListener {

    private TextView mIdView = null;

    private TextView mPwView = null;

    /**
     * Set true once a non-empty stored ID is found and never reset in this class. It selects the
     * "changing" title and message over the "registering" ones.
     */
    private boolean isIdChanging = false;

    public static class DialogParameterForChangeAuOneId extends DialogParameter {

        public static final String PARAM_AU_ONE_ID = "auoneid";

        public static final String PARAM_PASSWORD = "password";

        public static final String PARAM_EDITABLE = "edditable";

        public void setEditable(boolean editable) {
            put(PARAM_EDITABLE, editable);
        }

        /**
         * A flag that was never set counts as editable, so a bare parameter shows the edit layout.
         */
        public boolean editable() {
            Boolean bool = (Boolean)get(PARAM_EDITABLE);
            if (bool == null) {
                return true;
            }
            return bool;
        }

        public void setAuOneId(String auoneid) {
            // A null ID is ignored, so any value already stored under the key stays in place.
            if (auoneid != null) { put(PARAM_AU_ONE_ID, auoneid); }
        }

        public String getAuOneId() {
            // toString() is used because onCreateDialog stores the view's CharSequence under this
            // key, not a String.
            Object auOneId = get(PARAM_AU_ONE_ID);
            return (auOneId != null) ? auOneId.toString() : null;
        }

        public void setAuOnePassword(String password) {
            if (password != null) { put(PARAM_PASSWORD, password); }
        }

        public String getAuOnePassword() {
            Object password = get(PARAM_PASSWORD);
            return (password != null) ? password.toString() : null;
        }
    }

    @Override
    public void showingDialog(
            final Activity      activity
            ,final DialogParameter                  param
            ,final AlertDialog.Builder                 builder)
    {
        // Any other parameter type leaves the builder untouched, with no title, view or buttons.
        if (param instanceof DialogParameterForChangeAuOneId) {
            final DialogParameterForChangeAuOneId p = (DialogParameterForChangeAuOneId)param;

            LayoutInflater inflater = activity.getLayoutInflater();
            View alertView = null;

            String auoneid = ProtectedDataManager.getInstance().getAuOneId();
            // An empty stored ID counts the same as none, so the dialog treats it as a first
            // registration.
            if (auoneid != null && auoneid.length() > 0) {
                isIdChanging = true;
            }
            if (p.editable()) {
                alertView = inflater.inflate(R.layout.dlg_au_one_id_edit, null);
            }
            else {
                alertView = inflater.inflate(R.layout.dlg_au_one_id, null);

                // Only the read-only layout carries the confirmation message. It reuses the
                // change/register decision made above.
                TextView decMsg = (TextView)alertView.findViewById(R.id.dlg_auone_message);

                if (isIdChanging) {
                    decMsg.setText(activity.getString(R.string.dig_message_confirm_change_au_one_id));
                } else {
                    decMsg.setText(activity.getString(R.string.dig_message_confirm_register_au_one_id));
                }
            }

            // Each lookup is null-checked because either layout may lack the field. A missing
            // value shows as empty text, not as "null".
            mIdView = (TextView)alertView.findViewById(R.id.dlg_auone_id);
            if (mIdView != null) {
                String id = p.getAuOneId();
                if (id != null) {
                    mIdView.setText(id);
                }
                else {
                    mIdView.setText("");
                }
            }

            mPwView = (TextView)alertView.findViewById(R.id.dlg_auone_pw);
            if (mPwView != null) {
                String password = p.getAuOnePassword();
                if (password != null) {
                    mPwView.setText(password);
                }
                else {
                    mPwView.setText("");
                }
            }

            if (isIdChanging) {
            	builder.setTitle(R.string.dig_title_auone_id_changing);
            } else {
            	builder.setTitle(R.string.dig_title_auone_id_registering);
            }


            builder.setView(alertView);

            builder.setPositiveButton(R.string.dig_btn_ok, this);
            builder.setNegativeButton(R.string.dig_btn_cancel, this);

            CheckBox dialogCheck = (CheckBox)alertView.findViewById(R.id.dlg_auone_chk);
            // The listener uses mPwView without a check, so any layout that has this checkbox must
            // also have the password field. Checked shows the password in plain text; unchecked
            // masks it again.
            if(dialogCheck != null) dialogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        mPwView.setTransformationMethod(null);
                    } else {
                        mPwView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });
        }
    }

    @Override
    protected void onCreateDialog(final AlertDialog dialog) {
        // Replace the positive button handler so the dialog stays open while input is invalid
        dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On invalid input the handler returns before dismissing, so the dialog stays up
                // with the error markers shown.
                if(!validate()) {
                    return;
                }
                // The CharSequence from each view is stored as-is; the parameter's getters turn it
                // into a String.
                param.put(DialogParameterForChangeAuOneId.PARAM_AU_ONE_ID, mIdView.getText());
                param.put(DialogParameterForChangeAuOneId.PARAM_PASSWORD, mPwView.getText());
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CONTINUE, param);
                // Dismissal comes after the event, so the callback runs while the dialog is still
                // showing.
                dialog.dismiss();
            }
        });

        TextView mAuIdLink = (TextView)dialog.findViewById(R.id.dlg_text_get_auoneid);
        if(mAuIdLink != null) {
            // The URL and label are wrapped in an HTML anchor. LinkMovementMethod makes the anchor
            // respond to taps.
            mAuIdLink.setText(ApiDifferencesUtil.htmlFromHtml("<a href=\"" + DataManager.getInstance().getAuoneIdLink() + "\">" + activity.getString(R.string.dlg_text_get_auoneid) + "</a>"));
            mAuIdLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView mLoginHelp = (TextView)dialog.findViewById(R.id.dlg_text_get_login_help_url);
        if(mLoginHelp != null) {
        	mLoginHelp.setText(ApiDifferencesUtil.htmlFromHtml("<a href=\"" + DataManager.getInstance().getLoginHelpUrl() + "\">" + activity.getString(R.string.dlg_text_get_login_help_url) + "</a>"));
        	mLoginHelp.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Both ID and password must be 1 to 256 characters inclusive. Both are checked so both errors
     * can show at once, and focus moves to the password only when the ID passed. Example: ID "a"
     * and password "" gives a password error, focus on the password, and false. ID "" and password
     * "" marks both fields, leaves focus alone, and returns false.
     */
    private boolean validate() {

        boolean isValid = true;

        String id = mIdView.getText().toString();
        isValid &= (id.length() >= 1);
        isValid &= (id.length() <= 256);
        if(!isValid ){
            mIdView.setError(activity.getString(R.string.dig_error_id_invalid));
        }

        boolean isValidPw;
        String pw = mPwView.getText().toString();
        isValidPw  = (pw.length() >= 1);
        isValidPw &= (pw.length() <= 256);
        if(!isValidPw ){
            mPwView.setError(activity.getString(R.string.dig_error_pw_invalid));
            if(isValid){
                mPwView.requestFocus();
            }
        }
        isValid &= isValidPw;

        return isValid;
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int which) {
        // The class name is recorded in the parameter on every button press. Only the negative
        // button sends an event here, because the positive button's listener is replaced in
        // onCreateDialog.
        if(param == null){ param = new DialogParameter(); }
        param.put("KEY_DIALOG_CLASS_NAME", this.getClass().getName());
        if (which == DialogInterface.BUTTON2) {
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
        }
    }

    @Override
    public void onCancel(DialogInterface dlgInterface) {
        dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
    }

}
