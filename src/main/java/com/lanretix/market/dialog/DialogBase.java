/*
 * Common base for the app's alert dialogs. initialize stores the activity, type, callback,
 * parameters and manager. showDialog then builds an AlertDialog.Builder, lets the subclass fill it
 * in showingDialog, creates the dialog, and either shows it or keeps it hidden for reOpenDialog.
 * Subclass button handlers call dialogEvent, which notifies the callback, finishes a tab activity
 * on DIALOG_URGE_POP, and then tells the manager this dialog type is done. The created dialog is
 * kept in ad and backs the close, reopen and button helpers.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.lanretix.market.core.KMTabSubjectActivity;
import com.lanretix.market.dialog.DialogCallback.DIALOG_URGE;
import com.lanretix.market.util.KLog;

/**
 * 共通ダイアログクラス<br>
 * このクラスを継承し、内容を実装してください。<br>
 *
 */
public abstract class DialogBase implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
	private static final String TAG = "DialogBase";
	/** このダイアログを生成したActivity */
	public Activity activity = null;
	/** ユーザーのボタン選択によって通知するコールバック */
	public DialogCallback callback = null;
	/** このダイアログが何の用途であるのかを指定 */
	public DialogType type = null;
	/** 事前に保存するパラメータ群 */
	public DialogParameter param = null;
	/** 生成元の AppDialogManager */
	public DialogManagerBase manager = null;

	/** AlertDialog */
	private AlertDialog ad = null;

	public boolean continuable = false;
	/**
	 * 共通の初期化処理<br>
	 * ダイアログ生成時に実行されます<br>
	 *
	 * @param activity			このダイアログを生成したActivity
	 * @param type				ダイアログが何の用途であるのかを指定
	 * @param callback			ユーザーのボタン選択によって通知するコールバック
	 * @param param				事前に保存するパラメータ群
	 * @param manager			生成元の AppDialogManager
	 */
	public void initialize(
			Activity activity,
			DialogType type,
			DialogCallback callback,
			DialogParameter param,
			DialogManagerBase manager) {
		this.activity = activity;
		this.type = type;
		this.callback = callback;
		this.param = param;
		this.manager = manager;
	}

	/***********************************************************
	 * 表示
	 **********************************************************/
	public void showDialog(Activity activity, DialogParameter param, boolean isSuspendNow) {
		// For a missing or finishing activity nothing is built, and ad keeps its previous value,
		// which is null on first use.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// サブクラスでダイアログの設定を継承
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setOnKeyListener(this);
		showingDialog(activity, param, dlg);

		ad = dlg.create();
		ad.setCanceledOnTouchOutside(false);
		// ダイアログを中断するのであれば、表示しない
		if (isSuspendNow) {
			// When suspended, the dialog is created but not shown, and onCreateDialog is not
			// called. reOpenDialog can show it later.
			KLog.i(TAG, "showDialog SuspendNow...");
		} else {
			ad.show();
			// Called only after show(), because AlertDialog.getButton returns null before the
			// dialog has been shown.
			onCreateDialog(ad);
		}

		// Registered after create, so it takes the place of any cancel listener a subclass set on
		// the builder. Every cancel therefore reaches onCancel, which subclasses may override.
		ad.setOnCancelListener(this);
	}

	public void closeDialog() {
		if (ad != null) {
			if (ad.isShowing()) {
				ad.dismiss();
			}
		}
	}

	/**
	 * ダイアログが閉じていたら開く
	 */
	public void reOpenDialog() {
		// Shows the dialog only if it exists, is hidden, and belongs to a live activity. The
		// activity checked is the one from initialize, not the one passed to showDialog.
		if (ad != null && !ad.isShowing() && activity != null && !activity.isFinishing()) {
			ad.show();
		}
	}

	@Override
	public void onCancel(DialogInterface dlgInterface) {
		KLog.funcIn(TAG, "onCalcel");
		dialogEvent(DIALOG_URGE.DIALOG_URGE_CANCEL, null);
		KLog.funcOut(TAG, "onCalcel");
	}

	/***********************************************************
	 * サブクラス内実装部
	 **********************************************************/

	/**
	 * ダイアログ内ボタン押下イベント生成
	 *
	 * @param pressed ダイアログ内ボタン押下による動作指示を通知する列挙子
	 * @param param 事前に保存するパラメータ群
	 */
	protected void dialogEvent(DialogCallback.DIALOG_URGE pressed, DialogParameter param) {
		// Without a callback nothing is reported, but the manager is still told below that this
		// type has finished. With a callback, the callback runs before any activity is finished.
		if (callback != null) {
			callback.dialogEvent(pressed, param);

			if (DIALOG_URGE.DIALOG_URGE_POP == pressed) {
				Activity activity = manager.getActivity();
				if (activity != null && activity instanceof KMTabSubjectActivity) {
					((KMTabSubjectActivity)activity).finish();
				}
			}
		}
		// ダイアログの終了をマネージャーに通知する
		manager.finished(type);
	}

	/***********************************************************
	 * Subclass interface
	 **********************************************************/

	/**
	 * ダイアログの表示定義をおこなう
	 *
	 * （サブクラスにて実装。タイプ毎に中身が変化するため）
	 *
	 * @param activity    ダイアログを出す Activity
	 * @param param        事前に保存するパラメータ群
	 * @param dlg          設定対象のダイアログ形成クラス
	 */
	public abstract void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder dlg);

	/**
	 * ダイアログ表示直後に呼ばれる
	 * （必要に応じてサブクラスにて実装）
	 *
	 * @param dialog    表示したダイアログ
	 */
	protected void onCreateDialog(AlertDialog dialog) {
	}

	/**
	 * ダイアログ表示時の処理
	 * （必要に応じてサブクラスにて実装）
	 *
	 * @param dialog    対象のダイアログ
	 */
	protected void onShowDialog(AlertDialog dialog) {
	}

	/***********************************************************
	 * ユーティリティ
	 **********************************************************/

	/** ダイアログのタイトルを書き換える */
	protected void updateTitle(String title) {
		ad.setTitle(title);
	}

	/** ダイアログのボタンを書き換える */
	protected void updateButton(int whichButton, String label, DialogInterface.OnClickListener listener) {
		// setButton alone stores the new label and listener. The setText call updates the button
		// view that already exists once the dialog is shown.
		ad.setButton(whichButton, label, listener);
		ad.getButton(whichButton).setText(label);
	}

	/** ボタンの有効・無効を設定する */
	protected void enabledButton(int whichButton, boolean enabled) {
		ad.getButton(whichButton).setEnabled(enabled);
	}

	/** ボタンの表示・非表示を設定する */
	protected void setButtonVisibility(int whichButton, int visibility) {
		ad.getButton(whichButton).setVisibility(visibility);
	}

	/** PositiveButton のイベントを横取りする */
	protected void setPositiveButton(CharSequence text, View.OnClickListener listener) {
		// Replacing the button's view listener bypasses AlertDialog's own click handling, so
		// pressing the button no longer dismisses the dialog.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
	}

	/** NegativeButton のイベントを横取りする */
	protected void setNegativeButton(CharSequence text, View.OnClickListener listener) {
		ad.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
	}

	/** ダイアログを取得する */
	public AlertDialog getAd() {
		return ad;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH ) {
			//	検索or メニューキーは無視します。
			return true;
		}
		return false;
	}


}
