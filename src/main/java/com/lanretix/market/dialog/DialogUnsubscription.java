/*
 * Shows a list of registered message accounts to remove, with a header message above it and OK and
 * Cancel buttons, and reports which button was pressed. Callers fill the nested parameter type,
 * whose setters use the private keys that showingDialog reads back. The OK button is disabled once
 * the dialog is created. The list's scroll listener enables it when the last row comes into view,
 * so the user must scroll to the end before confirming.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.ui.UnsubscribeListAdapter;

/**
 * DialogUnsubscription.java<br>
 * 登録済みメッセージアカウントを削除するリストと登録済みメッセージアカウントを削除する「ＯＫ」ボタンと削除しない「キャンセル」ボタンの追加
 */
public class DialogUnsubscription extends DialogBase implements DialogInterface.OnClickListener {

	/** タイトル文字列 */
	private static final String KEY_TITLE = "title";
	/** ダイアログのメッセージ文字列 */
	private static final String KEY_MESSAGE = "message";
	/** ＯＫボタン文字列 */
	private static final String KEY_YES_BUTTON = "yes";
	/** キャンセルボタン文字列 */
	private static final String KEY_NO_BUTTON = "no";
	/** リストアダプタ */
	private static final String LIST_ADAPTER = "listAdapter";

	/**
	 * ダイアログパラメータ
	 */
	public static class DialogUnsubscriptionMessageParameter extends DialogParameter {

		/**
		 * タイトル
		 * 
		 * @param title ダイアログのタイトル文字列
		 */
		public void setTitle(String title) {
			if(title == null) {
				remove(KEY_TITLE);
			}
			put(KEY_TITLE, title);
		}

		/**
		 * メッセージ
		 * 
		 * @param message ダイアログのメッセージ文字列
		 */
		public void setMessage(String message) {
			if(message == null) {
				remove("KEY_DIALOG_MESSAGE");
			}
			put(KEY_MESSAGE, message);
		}

		/**
		 * ＯＫボタン文字列
		 * 
		 * @param yesButton ＯＫボタン文字列
		 */
		public void setYesButton(String yesButton) {
			if(yesButton == null) {
				remove(KEY_YES_BUTTON);
			}
			put(KEY_YES_BUTTON, yesButton);
		}

		/**
		 * キャンセルボタン文字列
		 * 
		 * @param noButton キャンセルボタン文字列
		 */
		public void setNoButton(String noButton) {
			if(noButton == null) {
				remove(KEY_NO_BUTTON);
			}
			put(KEY_NO_BUTTON, noButton);
		}

		/**
		 * リストアダプタ
		 * 
		 * @param  adapter リストアダプタ
		 */
		public void setAdapter(UnsubscribeListAdapter adapter) {
			if(adapter == null) {
				remove(LIST_ADAPTER);
			}
			put(LIST_ADAPTER, adapter);
		}
	}

	/** ＯＫボタン */
	private Button mYesBtn = null;

	/**
	 * The title is optional, missing button labels fall back to string resources, and the adapter
	 * is used as given.
	 */
	@Override
	public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder builder) {
		this.param = param;

		// タイトル
		String title = (String)param.get(KEY_TITLE);
		// ダイアログのメッセージ
		String message = (String)param.get(KEY_MESSAGE);
		// ＯＫボタン文字列
		String yesBtn = (String)param.get(KEY_YES_BUTTON);
		// キャンセルボタン文字列
		String noBtn = (String)param.get(KEY_NO_BUTTON);

		UnsubscribeListAdapter adapter
		= (UnsubscribeListAdapter)param.get(LIST_ADAPTER);
		
		// The negative default is the cancel label, not the no label.
		if(yesBtn == null) yesBtn = activity.getString(R.string.dig_btn_yes);
		if(noBtn == null) noBtn = activity.getString(R.string.dig_btn_cancel);

		// With no title key the builder is left without a title.
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(yesBtn, this);
		builder.setNegativeButton(noBtn, this);

		LayoutInflater factory = LayoutInflater.from(activity);
		View layoutView = factory.inflate(R.layout.unsubscribe_list, null);
		ListView listView = (ListView)layoutView.findViewById(R.id.unsubscribe_list);
		
		// ヘッダ
		View headerView = factory.inflate(R.layout.unsubscribe_header_view, null);
		((TextView)headerView.findViewById(R.id.unsubscribe_message_tv)).setText(message);

		// The header is added before the adapter and is not selectable, so taps on it are not item
		// selections. It also counts toward totalItemCount in onScroll.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Enables OK once the last row is on screen. For example, with 12 items including the
			// header, a first visible position of 4 and 8 visible rows, 12 <= 12 enables the
			// button. Nothing here disables it again.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 最後までスクロールしたらＯＫボタンを有効化
				if(totalItemCount <= (firstVisibleItem + visibleItemCount)) {
					mYesBtn.setEnabled(true);
				}
			}
		});
		
		builder.setView(layoutView);
	}	// showingDialog

	/**
	 * Runs with the created dialog, once its buttons exist, and caches the positive button in
	 * mYesBtn for the scroll listener. A null dialog leaves mYesBtn unset.
	 */
	@Override
	protected void onCreateDialog(AlertDialog dialog) {
		if(dialog != null) {
			mYesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// 最後までスクロールしていないので無効化
			mYesBtn.setEnabled(false);
		}
	}	// onCreateDialog

	/*
	 * (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dlgInf, int which) {
		// OK sends a notice-OK event and Cancel sends a cancel event; any other button sends
		// nothing.
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NOTICE_OK, null);
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, null);
			break;
		}
	}	// onClick
}	// DialogUnsubscription
