/*
 * A DialogFragment base that forwards dialog results to an optional listener. The nested Builder
 * collects title, message and button labels into a Bundle under the ARG_ keys, though this class
 * never reads them itself. Cancel notifies the listener and then dismisses, and every dismissal
 * notifies the listener afterwards.
 */
package com.lanretix.market.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class DialogCommonBase extends DialogFragment {
    public static final String TAG = "dialog";

    public interface OnResultListener {
        void onPositive();

        void onNegative();

        void onCancel();

        void onDismiss();
    }

    public static class Builder {
        /**
         * Public and filled by the setters. Nothing here attaches it to a fragment as arguments.
         */
        public Bundle mArgs = new Bundle();

        public Builder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveLabel(String label) {
            mArgs.putString(ARG_POSITIVE_LABEL, label);
            return this;
        }

        public Builder setNegativeLabel(String label) {
            mArgs.putString(ARG_NEGATIVE_LABEL, label);
            return this;
        }
    }

    protected static final String ARG_TITLE          = "ARG_TITLE";
    protected static final String ARG_MESSAGE        = "ARG_MESSAGE";
    protected static final String ARG_POSITIVE_LABEL = "ARG_POSITIVE_LABEL";
    protected static final String ARG_NEGATIVE_LABEL = "ARG_NEGATIVE_LABEL";

    /**
     * Optional. Each send helper checks for null, so results are silently dropped when no listener
     * is set.
     */
    private OnResultListener mResultListener = null;
    /**
     * Never assigned in this class, so it must be set before show() or that call fails on null.
     */
    protected FragmentActivity mActivity = null;

    public DialogCommonBase() {
        super();
    }

    public void setResultListener(OnResultListener listener) {
        mResultListener = listener;
    }

    public Dialog createDialog(AlertDialog.Builder builder) {
        Dialog dlg = builder.create();
        // Touching outside does not close the dialog; only a button or back-press can.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    public void show() {
        show(mActivity.getSupportFragmentManager(), TAG);
    }

    protected void sendPositive() {
        if (mResultListener != null) {
            mResultListener.onPositive();
        }
    }
    protected void sendNegative() {
        if (mResultListener != null) {
            mResultListener.onNegative();
        }
    }
    protected void sendCancel() {
        if (mResultListener != null) {
            mResultListener.onCancel();
        }
    }
    protected void sendDismiss() {
        if (mResultListener != null) {
            mResultListener.onDismiss();
        }
    }

    /**
     * Cancelling reports to the listener first, then dismisses. The dismissal then reaches
     * onDismiss, so a listener typically sees onCancel followed by onDismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        sendCancel();
        dismiss();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The superclass runs first so fragment cleanup is done before the listener hears of the
        // dismissal.
        super.onDismiss(dialog);
        sendDismiss();
    }

}
