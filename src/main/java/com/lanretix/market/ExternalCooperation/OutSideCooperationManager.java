/*
 * Stores a caller's package and class name, read from two string extras of an incoming Intent. It
 * later writes them as the explicit target of an outgoing Intent. initReturnInfo must run before
 * the instance setReturnInfo; otherwise the fields stay null and the target is left unchanged.
 */
package com.lanretix.market.ExternalCooperation;

import android.content.Intent;
import android.text.TextUtils;

public class OutSideCooperationManager{
	//呼び出し元に関する情報取得
	protected String mReturnAppPackageName = null;
	protected String mReturnAppClsName = null;
	protected static final String KEY_PACKAGE = "KEY_PACKAGE";
	protected static final String KEY_CLASS_NAME = "KEY_CLASS_NAME";	
	
	/**
	 * Intentから呼び出し元に関する情報を得る
	 */
	public void initReturnInfo(Intent intent) {
		// A null intent keeps the earlier values, so passing null never clears them.
		if (intent != null) {
			mReturnAppPackageName = intent.getStringExtra(KEY_PACKAGE);
			mReturnAppClsName = intent.getStringExtra(KEY_CLASS_NAME);
		}
	}	
	
	/**
	 * 呼び出し元に関する情報をセットし、自身の遷移を行うようにする
	 */
	public void setReturnInfo(Intent intent) {
		if (!TextUtils.isEmpty(mReturnAppPackageName) && !TextUtils.isEmpty(mReturnAppClsName)) {
			intent.setClassName(mReturnAppPackageName, mReturnAppClsName);
		}
	}

	/**
	 * setReturnInfo
	 *
	 * @param intent intent
	 * @param ReturnAppPackageName ReturnAppPackageName
	 * @param ReturnAppClsName ReturnAppClsName
	 */
	protected static void setReturnInfo(Intent intent,
			String ReturnAppPackageName, String ReturnAppClsName) {
		// The static overload does the same check on names passed in, and touches no fields.
		if (!TextUtils.isEmpty(ReturnAppPackageName) && !TextUtils.isEmpty(ReturnAppClsName)) {
			intent.setClassName(ReturnAppPackageName, ReturnAppClsName);
		}
	}	
	
}
