/*
 * Base activity for screens managed by a KMTabObserver. The host injects itself through
 * setObserver. Subclasses override the empty hooks to receive a result intent and to restore or
 * save state through bundles.
 */
package com.lanretix.market.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;

/**
 * KMTabObserverの管理下で動作するActivity
 */
public class KMTabSubjectActivity extends FragmentActivity {

	protected KMTabObserver observer = null;
	/**
	 * Holds "-" until setActivityTitle is called.
	 */
	String activityTitle = "-";

	/**
	 * Empty by default; subclasses override it to react to a result intent.
	 */
	protected void onActivityResult(Intent result) {
	}

	/**
	 * 保存されたアクティビティの状態を復元.
	 *
	 * @param savedBundle アクティビティの状態情報.
	 */
	public void onReturningSavedBundle(Bundle savedBundle) {
	}

	/**
	 * アクティビティの状態を保存.
	 *
	 * @param bundle アクティビティの状態情報.
	 */
	public void onSettingSavingBundle(Bundle bundle) {
	}

	public KMTabObserver getObserver() {
		return observer;
	}

	public void setObserver(KMTabObserver observer) {
		this.observer = observer;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	public void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}

	/**
	 * Calls the framework startActivity directly, so the intent starts as a separate activity
	 * instead of going through the observer as a tab.
	 */
	public void callOuterActivity(Intent intent) {
		super.startActivity(intent);
	}

	/**
	 * エラーダイアログを表示
	 *
	 * @param exception 例外
	 */
	private void callErrorDialog(Throwable exception) {
		// The exception is passed under the key KEY_EXCEPTION, which is where the error dialog
		// receives it; the parent argument is null.
		DialogParameter param = new DialogParameter();
		param.put("KEY_EXCEPTION", exception);

		// エラーダイアログを表示
		DialogManager.getInstance().showDialog(DialogType.ERROR, null, param);
	}
}
