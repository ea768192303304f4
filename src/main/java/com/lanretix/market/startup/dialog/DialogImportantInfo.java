/*
 * Dialog subclass that shows the IMPORTANTO_INFO type and reports RESULT_OK for every close
 * reason.
 */
package com.lanretix.market.startup.dialog;

import android.app.Activity;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;

import java.util.Set;

/*
 * 重要なお知らせをWebViewで表示します。
 */
public class DialogImportantInfo extends Dialog {
	
	/* 戻り値 */
	public final static int RESULT_OK = 0;
	
	/* コンストラクタ */
	public DialogImportantInfo(Activity activity,String url){
		super(activity);
		
		// Webパラメータをセット
		DialogWebBase.DialogParameterForWeb parameterForWeb = new DialogWebBase.DialogParameterForWeb(url);
		Set<String> keys = parameterForWeb.keySet();
		// Copies each entry that DialogParameterForWeb builds from the url into this dialog's
		// parameters; entries with null values are dropped by putParam rather than stored.
		for(String key : keys){
			putParam(key, parameterForWeb.get(key));
		}
	}
	
	/* 種別ID取得 */
	@Override
	protected DialogType getType() {
		return DialogType.IMPORTANTO_INFO;
	}

	/* コンテキストから返値取得 */
	@Override
	protected int getResultCode(DialogCallback.DIALOG_URGE urge) {
		return RESULT_OK;
	}

}
