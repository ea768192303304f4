/*
 * Shows an agreement dialog whose title and body come from a DialogParameterForBuAgreement. The
 * body is the explanation and the message joined by a blank line. Agree reports
 * DIALOG_URGE_MASH_UP and any other button reports DIALOG_URGE_CANCEL. Both hand back the same
 * parameter object, so values this dialog never displays, such as mode, transaction id and entry
 * id, still reach the callback.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;

/**
 * 合意確認ダイアログ
 */
public class DialogBuAgreement extends DialogBase implements DialogInterface.OnClickListener {

	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg) {
		// Kept in the field so onClick can return these parameters, replacing the set passed to
		// initialize.
		this.param = param;

		String title = (String) param.get(DialogParameterForBuAgreement.DLG_BU_AG_TITLE);
		String explanation = (String) param.get(DialogParameterForBuAgreement.DLG_BU_AG_EXPLANATION);
		String message = (String) param.get(DialogParameterForBuAgreement.DLG_BU_AG_MESSAGE);

		dlg.setTitle(title);

		StringBuilder sb = new StringBuilder();
		// With explanation "Terms" and message "Read them", the body is "Terms", a blank line,
		// then "Read them". A null value is appended as the text "null", since that is how
		// StringBuilder.append writes null.
		sb.append(explanation);
		sb.append("\n\n");
		sb.append(message);
		dlg.setPositiveButton(activity.getString(R.string.dig_btn_agreement), this);
		dlg.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
		dlg.setMessage(sb.toString());
	}

	@Override
	public void onClick(DialogInterface dialog, int position) {
		dialog.dismiss();

		// Only the Agree button leads to DIALOG_URGE_MASH_UP. Every other button id falls to the
		// cancel branch, still carrying the parameters.
		if (DialogInterface.BUTTON_POSITIVE == position) { //同意を選択した場合
			dialogEvent(DIALOG_URGE.DIALOG_URGE_MASH_UP, param);
		} else {
			dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, param);
		}
	}

	/**
	 * 合意確認ダイアログクラスに渡すParameter
	 */
	public static class DialogParameterForBuAgreement extends DialogParameter {
		/** タイトル */
		public static final String DLG_BU_AG_TITLE = "title";
		/** 説明 */
		public static final String DLG_BU_AG_EXPLANATION = "explanation";
		/** メッセージ */
		public static final String DLG_BU_AG_MESSAGE = "message";
		/** 合意文言 */
		public static final String DLG_BU_AG_AGREEMENT = "agreement";
		/** mode */
		public static final String DLG_BU_AG_MODE = "mode";
		/** tranzaction_id */
		public static final String DLG_BU_AG_TRANSACTION_ID = "tranzaction_id";
		/** bu_entry_id */
		public static final String DLG_BU_AG_BU_ENTRY_ID = "bu_entry_id";

		/**
		 * タイトルを設定
		 * @param title　タイトル
		 */
		public void setTitle(String title) {
			// Every setter here ignores null, so an earlier value for that key stays in place, and
			// a key never set stays absent rather than holding null.
			if (title == null) {
				return;
			}

			put(DLG_BU_AG_TITLE, title);
		}

		/**
		 * 説明を設定
		 * @param explanation 説明
		 */
		public void setExplanation(String explanation) {
			if (explanation == null) {
				return;
			}

			put(DLG_BU_AG_EXPLANATION, explanation);
		}

		/**
		 * メッセージを設定
		 * @param message メッセージ
		 */
		public void setMessage(String message) {
			if (message == null) {
				return;
			}

			put(DLG_BU_AG_MESSAGE, message);
		}

		/**
		 * 確認文言を設定
		 * @param agreement 確認文言
		 */
		public void setAgreement(String agreement) {
			if (agreement == null) {
				return;
			}

			put(DLG_BU_AG_AGREEMENT, agreement);
		}

		/**
		 * modeを設定
		 * @param mode mode
		 */
		public void setMode(String mode) {
			if (mode == null) {
				return;
			}

			put(DLG_BU_AG_MODE, mode);
		}

		/**
		 * トランザクションIDを設定
		 * @param tranzactionID トランザクションID
		 */
		public void setTransactionId(String tranzactionID) {
			if (tranzactionID == null) {
				return;
			}

			put(DLG_BU_AG_TRANSACTION_ID, tranzactionID);
		}

		/**
		 * ID
		 * @param buEntryID ID
		 */
		public void setBuEntryId(String buEntryID) {
			if (buEntryID == null) {
				return;
			}

			put(DLG_BU_AG_BU_ENTRY_ID, buEntryID);
		}
	}
}
