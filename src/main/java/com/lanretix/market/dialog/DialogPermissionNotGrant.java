/*
 * Builds a two-button alert dialog fragment whose title, message and button labels travel through
 * the fragment's arguments bundle. newInstance fills a NotGrantBuilder, and create attaches that
 * builder's bundle to a new instance. onCreateDialog later reads the strings back and wires each
 * button to report its choice, then dismiss.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 未許可ダイアログ
 *
 */
public class DialogPermissionNotGrant extends DialogCommonBase {
    /**
     * コンストラクター
     */
    public DialogPermissionNotGrant() {
        super();
    }

    /**
     * インスタンス生成
     * @param activity アクティビティ
     * @param title タイトル
     * @param message メッセージ
     * @param positive_label ポジティブ文言
     * @param negative_label ネガティブ文言
     * @return ダイアログ
     */
    public static DialogPermissionNotGrant newInstance(FragmentActivity activity, String title, String message, String positive_label, String negative_label) {
        NotGrantBuilder builder = new NotGrantBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveLabel(positive_label);
        builder.setNegativeLabel(negative_label);
        DialogPermissionNotGrant dialog = builder.create();
        // The activity is kept as a field, not in the arguments bundle like the strings.
        dialog.mActivity = activity;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on create having attached the arguments bundle; getString returns null for any
        // key that was never stored.
        String title = getArguments().getString("ARG_TITLE");
        String message = getArguments().getString("ARG_MESSAGE");
        String positive_label = getArguments().getString("ARG_POSITIVE_LABEL");
        String negative_label = getArguments().getString("ARG_NEGATIVE_LABEL");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener is notified first, then the dialog closes; the negative button
                // follows the same order.
                sendPositive();
                dismiss();
            }
        });
        builder.setNegativeButton(negative_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendNegative();
                dismiss();
            }
        });

        // The base class finishes building the dialog from the configured builder.
        return createDialog(builder);
    }

    /**
     * Builder
     */
    public static class NotGrantBuilder extends Builder {
        /**
         * ダイアログ生成
         * @return ダイアログ
         */
        public DialogPermissionNotGrant create() {
            DialogPermissionNotGrant dialog = new DialogPermissionNotGrant();
            // Attaches the builder's argument bundle, which carries the values set in newInstance
            // to onCreateDialog.
            dialog.setArguments(mArgs);
            return dialog;
        }
    }
}
