/*
 * Shows the confirmation dialog for downloading recommended apps in bulk. The caller fills a
 * DialogSupportedAppParameter with a title, button labels, a prepared View and an empty flag.
 * showingDialog reads these and falls back to the standard Yes/No strings when a label is missing.
 * When the empty flag is set, only a fixed empty message and the positive button are shown;
 * otherwise the supplied view and a negative button are added. Positive reports
 * DIALOG_URGE_NOTICE_OK and negative reports DIALOG_URGE_CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.ui.DRSupportedListAdapter;
import com.lanretix.market.ui.DRUnsupportedListAdapter;

/**
 * KDDI系 おすすめ一括DLの確認ダイアログを表示
 *
 */
public class DialogDownloadRecommended extends DialogBase implements DialogInterface.OnClickListener {
	
	/**
	 * The key constants are private, so callers can fill these entries only through the setters of
	 * this nested class.
	 */
	public static class DialogSupportedAppParameter extends DialogParameter {
		public void setTitle(String title) {
			if (title == null) {
				remove(KEY_TITLE);
			}
			put(KEY_TITLE, title);
		}
		
		/**
		 * A null message removes KEY_MESSAGE and returns, leaving the key absent.
		 */
		public void setMessage(String message) {
			if (message == null) {
				remove(KEY_MESSAGE);
				return;
			}
			put(KEY_MESSAGE, message);
		}
		
		public void setYesButton(String yesButton) {
			if (yesButton == null) {
				remove(KEY_YES_BUTTON);
			}
			put(KEY_YES_BUTTON, yesButton);
		}
		
		public void setNoButton(String noButton) {
			if (noButton == null) {
				remove(KEY_NO_BUTTON);
			}
			put(KEY_NO_BUTTON, noButton);
		}

		public void setSupportedAdapter(DRSupportedListAdapter supportedAdapter) {
			if (supportedAdapter == null) {
				remove(SUPPORTED_ADAPTER);
			}
			put(SUPPORTED_ADAPTER, supportedAdapter);
		}

		public void setUnSupportedAdapter(DRUnsupportedListAdapter unsupportedAdapter) {
			if (unsupportedAdapter == null) {
				remove(UNSUPPORTED_ADAPTER);
			}
			put(UNSUPPORTED_ADAPTER, unsupportedAdapter);
		}

		public void setUnSupportedTitle(String unSupportedAppTitle) {
			if (unSupportedAppTitle == null) {
				remove(UNSUPPORTED_APP_TITLE);
			}
			put(UNSUPPORTED_APP_TITLE, unSupportedAppTitle);
		}

		public void setSupportedTitle(String supportedAppTitle) {
			if (supportedAppTitle == null) {
				remove(SUPPORTED_APP_TITLE);
			}
			put(SUPPORTED_APP_TITLE, supportedAppTitle);
		}

		/**
		 * showingDialog casts this entry to View, so the argument must be a View even though the
		 * type is Object.
		 */
		public void setView(Object view) {
			if (view == null) {
				remove(KEY_VIEW);
			}
			put(KEY_VIEW, view);
		}

		public void setEmpty(Object object) {
			if (object == null) {
				remove(KEY_EMPTY);
			}
			put(KEY_EMPTY, object);
		}
	}

	// Parameter keys
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_YES_BUTTON = "yes";
	private static final String KEY_NO_BUTTON = "no";
	private static final String SUPPORTED_ADAPTER = "supportedAppList";
	private static final String UNSUPPORTED_ADAPTER = "upSupportedAppList";
	private static final String UNSUPPORTED_APP_TITLE = "unsupportedTitle";
	private static final String SUPPORTED_APP_TITLE = "supportedTitle";
	private static final String KEY_VIEW = "view";
	private static final String KEY_EMPTY = "empty";

	/*
	 * おすすめ一括ダウンロードの確認ダイアログ作成 (non-Javadoc)
	 * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
		
		this.param = param;
		
		String title		= (String)param.get(KEY_TITLE);
		String yesButton	= (String)param.get(KEY_YES_BUTTON);
		String noButton		= (String)param.get(KEY_NO_BUTTON);
		View view			= (View)param.get(KEY_VIEW);
		// Unboxed directly, so KEY_EMPTY must hold a Boolean set through setEmpty. A missing entry
		// throws NullPointerException.
		boolean empty		= (Boolean)param.get(KEY_EMPTY);

		// Only null labels fall back to the resource strings; an empty string is kept as given.
		if (yesButton == null) {
			yesButton = activity.getString(R.string.dig_btn_yes);
		}
		if (noButton == null) {
			noButton = activity.getString(R.string.dig_btn_no);
		}

		// Sets title of dialog
		if (title != null) {
			// With no title supplied, the dialog is left untitled.
			ad.setTitle(title);
		}
		ad.setPositiveButton(yesButton, this);

		// when there is no applications for download recommend, display empty message.
		if (empty) {
			// In the empty case no view and no negative button are added, so the only way out is
			// the positive button, which reports NOTICE_OK.
			ad.setMessage(activity.getString(R.string.dialog_recommended_empty_message));
		} else {
			// sets view
			ad.setView(view);
			ad.setNegativeButton(noButton, this);
		}
	}

	/*
	 * Handles clicks on the dialog buttons
	 */
	public void onClick(DialogInterface dlgInf, int which) {
		// Only the two buttons this dialog adds are mapped; any other value sends no event.
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
				break;
			default:
				break;
		}
	}
}
