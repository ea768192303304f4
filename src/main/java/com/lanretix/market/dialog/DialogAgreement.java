/*
 * Shows a terms-agreement dialog whose title, explanation and message come from a
 * DialogParameterForAgreement. Its agree and cancel buttons both dismiss it and report MASH_UP or
 * CANCEL through dialogEvent, carrying the same parameter. The nested parameter class stores
 * strings under fixed keys and skips null values, so unset keys stay as they were.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;

/**
 * このクラスは規約同意を行います。
 *
 */
public class DialogAgreement extends DialogBase implements DialogInterface.OnClickListener {

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
		// Kept in the field so onClick can hand this same parameter back with the event.
		this.param = param;
		String title = (String) param.get(DialogParameterForAgreement.DLG_AG_TITLE);
		String explanation = (String) param.get(DialogParameterForAgreement.DLG_AG_EXPLANATION);
		String message = (String) param.get(DialogParameterForAgreement.DLG_AG_MESSAGE);

		ad.setTitle(title);
		ad.setPositiveButton(activity.getString(R.string.dig_btn_agreement), this);
		ad.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
		// Joins the explanation and the message with a blank line between them; a key that was
		// never set reads as null and is concatenated as the text "null".
		ad.setMessage(explanation + "\n\n" + message);
	}

	@Override
	public void onClick(DialogInterface dialogInf, int which) {
		dialogInf.dismiss();
		if (DialogInterface.BUTTON_POSITIVE == which) {
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP, param);
		} else {
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
		}
	}

	/**
	 * 規約同意用パラメータクラス
	 *
	 */
	public static class DialogParameterForAgreement extends DialogParameter {
		public static final String DLG_AG_TITLE = "title";
		public static final String DLG_AG_EXPLANATION = "explanation";
		public static final String DLG_AG_MESSAGE = "message";
		public static final String DLG_AG_AGREEMENT = "agreement";
		public static final String DLG_AG_TRANZACTION_ID = "tranzaction_id";

		public static final String DLG_AG_MODE = "mode";

		public void setTitle(String mTitle) {
			// A null argument returns before put, leaving any earlier value for this key
			// unchanged; the other setters follow the same rule.
			if (mTitle == null) return;
			put(DLG_AG_TITLE, mTitle);
		}

		public void setExplanation(String mExplanation) {
			if (mExplanation == null) return;
			put(DLG_AG_EXPLANATION, mExplanation);
		}

		public void setMessage(String mMessage) {
			if (mMessage == null) return;
			put(DLG_AG_MESSAGE, mMessage);
		}

		public void setAgreement(String mAgreement) {
			if (mAgreement == null) return;
			put(DLG_AG_AGREEMENT, mAgreement);
		}

		public void setMode(String mMode) {
			if (mMode == null) return;
			put(DLG_AG_MODE, mMode);
		}

		public void setTransactionId(String mTranzactionID) {
			if (mTranzactionID == null) return;
			put(DLG_AG_TRANZACTION_ID, mTranzactionID);
		}

	}

}
