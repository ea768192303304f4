/*
 * Creates a fragment-based dialog whose title, message and button label travel in the fragment
 * arguments. newInstance fills those arguments through GrantPrepareBuilder and stores the Activity
 * on the new fragment. onCreateDialog reads the values back under ARG_TITLE, ARG_MESSAGE and
 * ARG_POSITIVE_LABEL, builds an AlertDialog and hands it to createDialog. Pressing the button
 * calls sendPositive and then dismisses.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class DialogPermissionGrantPrepare extends DialogCommonBase {

    public static DialogPermissionGrantPrepare newInstance(FragmentActivity activity,
                                                           String title, String message, String positiveLabel) {
        GrantPrepareBuilder builder = new GrantPrepareBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveLabel(positiveLabel);

        DialogPermissionGrantPrepare dialog = builder.create();
        // mActivity is set directly on this instance and is not part of the arguments Bundle.
        dialog.mActivity = activity;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match the ones the inherited builder setters write into the arguments.
        String title = getArguments().getString("ARG_TITLE");
        String message = getArguments().getString("ARG_MESSAGE");
        String positiveLabel = getArguments().getString("ARG_POSITIVE_LABEL");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive result is sent first, and only then is the dialog dismissed.
                sendPositive();
                dismiss();
            }
        });

        return createDialog(builder);
    }

    public static class GrantPrepareBuilder extends DialogCommonBase.Builder {

        public DialogPermissionGrantPrepare create() {
            DialogPermissionGrantPrepare fragment = new DialogPermissionGrantPrepare();
            // mArgs is the Bundle filled by the inherited setters. Attaching it as arguments is
            // how onCreateDialog gets the values.
            fragment.setArguments(mArgs);

            return fragment;
        }
    }

}
