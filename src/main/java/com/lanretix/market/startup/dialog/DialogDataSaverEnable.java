/*
 * Dialog subclass for DATA_SAVER_ENABLE with no parameters: a close with DIALOG_URGE_CONTINUE
 * reports RESULT_SETTING, and any other urge reports RESULT_CLOSE.
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogType;

/*
 * データセーバーの設定状態を通知します。
 */
public class DialogDataSaverEnable extends Dialog {
	
	/* 戻り値 */
	/*! 閉じる */
	public final static int RESULT_CLOSE = 0;
	/*! 設定画面へ */
	public final static int RESULT_SETTING = 1;
	
	/* コンストラクタ */
	public DialogDataSaverEnable(Activity activity){
		super(activity);
	}
	
	/* 種別ID取得 */
	@Override
	protected DialogType getType() {
		return DialogType.DATA_SAVER_ENABLE;
	}

	/* コンテキストから返値取得 */
	@Override
	protected int getResultCode(DialogCallback.DIALOG_URGE urge) {
		// Example: DIALOG_URGE_CANCEL falls to the default branch and yields 0.
		switch(urge){
		case DIALOG_URGE_CONTINUE:
			return RESULT_SETTING;
		default:
			return RESULT_CLOSE;
		}
	}
}
