/*
 * Dialog subclass that shows the DISABLED_AST type without parameters. It has one outcome, so
 * every close reason maps to RESULT_OK (0).
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogType;

/*
 * ASTが無効状態であることを通知します。
 */
public class DialogDisableAst extends Dialog {

	/* 戻り値 */
	public final static int RESULT_OK = 0;
	
	/* コンストラクタ */
	public DialogDisableAst(Activity activity){
		super(activity);
	}
	
	/* 種別ID取得 */
	@Override
	protected DialogType getType() {
		return DialogType.DISABLED_AST;
	}

	/* コンテキストから返値取得 */
	@Override
	protected int getResultCode(DialogCallback.DIALOG_URGE urge) {
		return RESULT_OK;
	}
}
