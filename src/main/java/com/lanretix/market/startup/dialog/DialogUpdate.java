/*
 * Dialog subclass that shows the UPDATE type, passing whether the update is mandatory and the
 * version string, and turns the close reason into one of three results.
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogType;

/*
 * マーケットアプリの更新ダイアログを表示します。
 */
public class DialogUpdate extends Dialog {
	
	/* 戻り値 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_CANCEL = 1;
	public final static int RESULT_ABORT = 2;
	
	/* コンストラクタ */
	public DialogUpdate(Activity activity,boolean must, String version) {
		super(activity);
		putParam("KEY_UPDATE_ISMUST", must);
		putParam("KEY_UPDATE_VERSION", version);
	}
	
	/* 種別ID取得 */
	@Override
	protected DialogType getType() {
		return DialogType.UPDATE;
	}

	/* コンテキストから返値取得 */
	@Override
	protected int getResultCode(DialogCallback.DIALOG_URGE urge) {
		
		// DOWNLOAD gives RESULT_OK (0), CANCEL gives RESULT_ABORT (2), and any other urge gives
		// RESULT_CANCEL (1). A null version is not stored as a parameter.
		switch(urge){
		case DIALOG_URGE_DOWNLOAD:
			return RESULT_OK;
		case DIALOG_URGE_CANCEL:
			return RESULT_ABORT;
		default:
			return RESULT_CANCEL;
		}
	}
}
